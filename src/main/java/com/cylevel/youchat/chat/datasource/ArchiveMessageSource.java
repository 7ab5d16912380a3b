/*
 * Serves one conversation's archived messages from Realm to the pager as pages of LiveData.
 * loadLatest and loadBefore post their work to the shared Realm thread. There they look up the
 * Conversation by chatId and keep its visible messages that have an archive id, sorted by
 * longArchiveId ascending. They take the tail of that list and post detached copies. isExhausted
 * and getOldestTimestamp instead query at once on the caller's thread through App.getRealm(),
 * reading the conversation's archive-loaded flag and its smallest archive id.
 */
package com.cylevel.youchat.chat.datasource;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;

import com.cylevel.youchat.App;
import com.cylevel.youchat.message.Conversation;
import com.cylevel.youchat.message.ChatMessage;
import com.cylevel.youchat.realmthread.DefaultRealmThread;
import com.cylevel.youchat.realmthread.RealmConsumer;
import com.cylevel.youchat.messages.paging.MessagePager;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

public class ArchiveMessageSource implements MessagePager.PagedDataSource {

    private DefaultRealmThread realmProvider;

    /**
     * Matched against the Conversation's chatId field, not a field on the messages; the messages
     * come from that conversation's own list.
     */
    private String chatId;

    public ArchiveMessageSource(DefaultRealmThread realmProvider, String chatID) {
        this.chatId = chatID;
        this.realmProvider = realmProvider;
    }

    @Override
    public LiveData<List<ChatMessage>> loadLatest(final int count) {
        // Returned at once with no value; the list arrives later through postValue from the Realm
        // thread.
        final MutableLiveData<List<ChatMessage>> liveData = new MutableLiveData<>();
        // Work is posted to the same thread object RealmMessageSource uses.
        realmProvider.postAsync(new RealmConsumer() {
            @Override
            public void accept(Realm realm) {
                RealmQuery<Conversation> conversationRealmQuery = realm.where(Conversation.class);
                conversationRealmQuery.equalTo("chatId", chatId);
                Conversation conversation = conversationRealmQuery.findFirst();
                // A missing conversation yields an empty list rather than no value, so an observer
                // always receives a list.
                if (conversation == null) {
                    liveData.postValue(new ArrayList<ChatMessage>());
                    return;
                }
                RealmQuery<ChatMessage> query = conversation.getMessages().where();
                query.notEqualTo("hidden", true);
                query.isNotNull("archiveId");
                query.sort("longArchiveId", Sort.ASCENDING);
                RealmResults<ChatMessage> messages = query.findAll();
                // Takes the newest count entries of the ascending list, kept in ascending order:
                // with count 20 and 50 matches, qCount is 20 and i runs from 30 to 49; with 5
                // matches all 5 are taken. count must not be negative, or the list capacity below
                // would be negative.
                int qCount = Math.min(count, messages.size());
                ArrayList<ChatMessage> subList = new ArrayList<>(qCount);
                for (int i = messages.size() - qCount; i < messages.size(); i++) {
                    ChatMessage loadMessage = messages.get(i);
                    subList.add(loadMessage);
                }
                // copyFromRealm detaches the objects from the Realm instance, so observers can
                // read them on another thread.
                liveData.postValue(realm.copyFromRealm(subList));
            }
        });
        return liveData;
    }


    @Override
    public LiveData<List<ChatMessage>> loadBefore(final long timestampMs, final int pageSize) {
        final MutableLiveData<List<ChatMessage>> liveData = new MutableLiveData<>();
        realmProvider.postAsync(new RealmConsumer() {

            @Override
            public void accept(Realm realm) {
                RealmQuery<Conversation> conversationRealmQuery = realm.where(Conversation.class);
                conversationRealmQuery.equalTo("chatId", chatId);
                Conversation conversation = conversationRealmQuery.findFirst();
                if (conversation == null) {
                    liveData.postValue(new ArrayList<ChatMessage>());
                    return;
                }
                RealmQuery<ChatMessage> messageQuery = conversation.getMessages().where();
                messageQuery.notEqualTo("hidden", true);
                messageQuery.isNotNull("archiveId");
                // Pages are keyed by archive id: only ids strictly below the given value pass, so
                // the message holding exactly that id is not returned again.
                messageQuery.lessThan("longArchiveId", timestampMs);
                messageQuery.notEqualTo("hidden", true);
                messageQuery.sort("longArchiveId", Sort.ASCENDING);
                RealmResults<ChatMessage> archiveReuslt = messageQuery.findAll();
                // Same tail selection as loadLatest: with pageSize 30 and 10 older messages, all
                // 10 are returned; with 100, the 30 with the highest ids below the bound.
                int subCount = Math.min(pageSize, archiveReuslt.size());
                List<ChatMessage> messages = new ArrayList<>(subCount);
                for (int i = archiveReuslt.size() - subCount; i < archiveReuslt.size(); i++) {
                    ChatMessage chatMessage = archiveReuslt.get(i);
                    messages.add(chatMessage);
                }
                liveData.postValue(realm.copyFromRealm(messages));
            }
        });
        return liveData;
    }

    @Override
    public boolean isExhausted() {
        // Unlike the loaders, this runs synchronously on whatever thread calls it.
        Realm realm = App.getRealm();
        RealmQuery<Conversation> query = realm.where(Conversation.class);
        query.equalTo("chatId", chatId);
        Conversation conversation = query.findFirst();
        // With no conversation stored, the archive counts as exhausted.
        if (conversation == null) return true;
        return conversation.isArchiveLoaded();
    }

    @Override
    public long getOldestTimestamp() {
        Realm realm = App.getRealm();
        RealmQuery<Conversation> query = realm.where(Conversation.class);
        query.equalTo("chatId", chatId);
        Conversation conversation = query.findFirst();
        // With no conversation, returns the current time in milliseconds times 1000, the same
        // scale NetworkMessageSource.loadLatest uses for its starting timestamp.
        if (conversation == null)
            return System.currentTimeMillis() * 1000L;
        // The oldest stored message's archive id, 0 while none is stored.
        Number oldest = conversation.getMessages().where().notEqualTo("hidden", true).isNotNull("archiveId").min("longArchiveId");
        return oldest == null ? 0 : oldest.longValue();
    }
}
