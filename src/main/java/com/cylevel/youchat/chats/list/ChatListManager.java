package com.cylevel.youchat.chats.list;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;

import com.cylevel.youchat.data.chat.ChatMessage;
import com.cylevel.youchat.message.Conversation;
import com.cylevel.youchat.realm.util.RealmUtil;
import com.cylevel.youchat.realmthread.RealmConsumer;
import com.cylevel.youchat.realmthread.RealmThreads;
import com.cylevel.youchat.roster.task.ChatTarget;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.subjects.PublishSubject;
import io.realm.Realm;
import io.realm.RealmChangeListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The chat list: one ConversationItem per stored conversation of the chat realm, newest first, and
 * a stream of ChatTarget changes for the screens that show it (key 0 changed, with its new index as
 * kind; 2 removed; 3 everything reloaded). The list is read again on the realm thread after every
 * write to the chat realm, so chats that receive messages move up by themselves.
 */
public class ChatListManager implements ConversationRepository {

    private final List<ConversationItem> items = new ArrayList<>();
    private final Map<String, String> drafts = new HashMap<>();
    private final PublishSubject<ChatTarget> events = PublishSubject.create();
    private boolean loaded;
    private RealmChangeListener<Realm> changeListener;

    /**
     * The items as last read, loading them on the first call.
     */
    @Override
    public List<ConversationItem> getItems() {
        synchronized (items) {
            if (!loaded) {
                Realm realm = RealmUtil.getChatRealm();
                try {
                    load(realm);
                } finally {
                    realm.close();
                }
                watch();
            }
            return new ArrayList<>(items);
        }
    }

    /**
     * Deletes the conversation of that chat id with its messages. True when there was one.
     */
    @Override
    public boolean hasConversation(Realm realm, String jid) {
        Conversation conversation = findLastMessage(realm, jid);
        if (conversation == null) {
            return false;
        }
        conversation.getMessages().deleteAllFromRealm();
        conversation.deleteFromRealm();
        removeByJid(jid);
        return true;
    }

    @Override
    public Conversation findLastMessage(Realm realm, String jid) {
        return realm.where(Conversation.class).equalTo("chatId", jid).findFirst();
    }

    @Override
    public void removeByJid(String jid) {
        ConversationItem removed = null;
        synchronized (items) {
            for (ConversationItem item : items) {
                if (item.getJid().equals(jid)) {
                    removed = item;
                }
            }
            if (removed == null) {
                return;
            }
            items.remove(removed);
        }
        events.onNext(new ChatTarget(2, removed));
    }

    @Override
    public void updateUnreadCount(String jid, int count) {
        ConversationItem item = getChatByJid(jid);
        if (item == null) {
            return;
        }
        item.setUnreadCount(count);
        changed(item);
    }

    /**
     * A chat got a new last message: the list is read again once the store has written it.
     */
    public void submit(String chatId, ChatMessage message, int unreadCount) {
        refresh();
    }

    public ConversationItem getChatByJid(String jid) {
        synchronized (items) {
            for (ConversationItem item : items) {
                if (item.getJid().equals(jid)) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * The typed, unsent text of a chat is shown as its status, and dates it.
     */
    public void updateLastMessage(String chatId, String text, Date date) {
        synchronized (items) {
            if (text == null || text.isEmpty()) {
                drafts.remove(chatId);
            } else {
                drafts.put(chatId, text);
            }
        }
        ConversationItem item = getChatByJid(chatId);
        if (item == null) {
            return;
        }
        item.setRawStatus(text);
        item.setLastActivity(date);
        changed(item);
    }

    public void setTaskMuted(String jid, boolean muted) {
        ConversationItem item = getChatByJid(jid);
        if (item != null) {
            changed(item);
        }
    }

    /**
     * A group was added or changed in the realm the caller writes: the list is read again.
     */
    public void scheduleRoomSync(Realm realm, String roomName) {
        refresh();
    }

    /**
     * Reads the list again on the realm thread, after the writes queued before.
     */
    public void refresh() {
        RealmThreads.getMainThread().postAsync(new RealmConsumer() {
            @Override
            public void accept(Realm realm) {
                synchronized (items) {
                    load(realm);
                }
                events.onNext(new ChatTarget(3));
            }
        });
    }

    /**
     * The chats whose name contains the query, ignoring case.
     */
    public LiveData<List<ConversationItem>> searchChats(String query) {
        String needle = query.toLowerCase(Locale.getDefault());
        List<ConversationItem> found = new ArrayList<>();
        for (ConversationItem item : getItems()) {
            String name = item.getDisplayName();
            if (name != null && name.toLowerCase(Locale.getDefault()).contains(needle)) {
                found.add(item);
            }
        }
        MutableLiveData<List<ConversationItem>> result = new MutableLiveData<>();
        result.postValue(found);
        return result;
    }

    public Flowable<ChatTarget> getEvents() {
        return events.toFlowable(BackpressureStrategy.BUFFER);
    }

    private void changed(ConversationItem item) {
        int index;
        synchronized (items) {
            items.remove(item);
            items.add(item);
            Collections.sort(items);
            index = items.indexOf(item);
        }
        events.onNext(new ChatTarget(0, item, index));
    }

    private void load(Realm realm) {
        List<ConversationItem> read = new ArrayList<>();
        for (Conversation conversation : realm.where(Conversation.class).findAll()) {
            ConversationItem item = ConversationItem.fromRecord(conversation);
            String draft = drafts.get(item.getJid());
            if (draft != null) {
                item.setRawStatus(draft);
            }
            read.add(item);
        }
        Collections.sort(read);
        items.clear();
        items.addAll(read);
        loaded = true;
    }

    /**
     * Follows the writes to the chat realm from the realm thread's own instance.
     */
    private void watch() {
        if (changeListener != null) {
            return;
        }
        changeListener = new RealmChangeListener<Realm>() {
            @Override
            public void onChange(Realm realm) {
                synchronized (items) {
                    load(realm);
                }
                events.onNext(new ChatTarget(3));
            }
        };
        RealmThreads.getMainThread().postAsync(new RealmConsumer() {
            @Override
            public void accept(Realm realm) {
                realm.addChangeListener(changeListener);
            }
        });
    }
}
