/*
 * Hub between the chat session, the message store, the deletion schedulers and the registered
 * ChatListeners. Incoming messages get a bare-JID sender and a thread ID taken from the chatIds
 * map, are written through MessageStore, and the store's callback pushes them to the matching
 * listener, possibly raising a notification. Self-delete snapshots are built by messageFactory and
 * scheduled on sender, whose callback forwards them to listeners. chatIds is seeded from the store
 * and gives each new JID a random UUID chat ID. session stays null until setSession is called, so
 * observeLoading and getSession need that call first.
 */
package com.cylevel.youchat.chat;

import android.arch.lifecycle.LiveData;

import com.cylevel.youchat.App;
import com.cylevel.youchat.ServiceLocator;
import com.cylevel.youchat.api.ApiError;
import com.cylevel.youchat.api.http.ChatApiService;
import com.cylevel.youchat.api.http.ResponseCallback;
import com.cylevel.youchat.data.chat.CallMessage;
import com.cylevel.youchat.data.chat.ChatMessage;
import com.cylevel.youchat.data.chat.FileAttachment;
import com.cylevel.youchat.data.chat.HiddenChatMessage;
import com.cylevel.youchat.data.chat.MediaGroupMessage;
import com.cylevel.youchat.data.chat.MediaItem;
import com.cylevel.youchat.data.chat.MentionMessage;
import com.cylevel.youchat.data.chat.TextMessage;
import com.cylevel.youchat.realmthread.DefaultRealmThread;
import com.cylevel.youchat.realmthread.RealmFunction;
import com.cylevel.youchat.realmthread.RealmThreads;
import com.cylevel.youchat.dto.MessageSnapshot;
import com.cylevel.youchat.deletion.scheduler.DeleteScheduler;
import com.cylevel.youchat.messages.paging.WorkerProvider;
import com.cylevel.youchat.messenger.domain.workers.MessageStatusItem;
import com.cylevel.youchat.messenger.domain.workers.PipelineItem;
import com.cylevel.youchat.notifications.NotificationHelper;
import com.cylevel.youchat.roster.task.TaskHolder;
import com.cylevel.youchat.util.AppPreferences;
import com.cylevel.youchat.util.StringUtils;
import com.cylevel.youchat.util.analytics.AnalyticsTracker;
import com.cylevel.youchat.util.download.FileDownloader;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

import org.json.JSONException;

public class ChatRepository implements ChatRepository2 {

    /**
     * Every dispatcher copies listeners while holding this lock, so listeners can be added or
     * removed while a dispatch loop is running.
     */
    private final Object lock = new Object();
    /**
     * Registration order is not what dispatch uses: each dispatch copies into a plain HashSet.
     * When several listeners share a chat JID, which one counts as the first match is therefore
     * not tied to when it was added.
     */
    private final Set<ChatListener> listeners = Collections.synchronizedSet(new LinkedHashSet<>());
    /**
     * Thread IDs passed to subscribe and not yet to unsubscribe. A received message for one of
     * these threads raises no system notification.
     */
    private final Set<String> openChatIds = Collections.synchronizedSet(new LinkedHashSet<>());
    private MessageStore store;
    private ChatSession session;
    /**
     * Maps a bare JID (key) to its chat ID (value, a UUID string). resolveJid and updateMessageId
     * add entries. getDisplayName searches it in reverse.
     */
    private ConcurrentHashMap<String, String> chatIds = new ConcurrentHashMap<>();
    /**
     * Receives every snapshot scheduled here. renameChat also calls cancel on it.
     */
    private DeleteScheduler sender;
    /**
     * Builds MessageSnapshot objects from a message's ID, JID, time in millis and lifetime.
     */
    private com.cylevel.youchat.selfdelete.domain.worker.DeleteScheduler messageFactory;

    public ChatRepository(MessageStore messageStore, DeleteScheduler messageQueue, com.cylevel.youchat.selfdelete.domain.worker.DeleteScheduler messageFactory) {
        new FileDownloader();
        this.store = messageStore;
        this.sender = messageQueue;
        this.messageFactory = messageFactory;
        // Seeding from the store keeps existing chats on their stored chat IDs, so resolveJid does
        // not mint fresh UUIDs for them.
        chatIds.putAll(messageStore.getMessageIndex());

    }

    /**
     * Delivers to at most one listener: the first whose chat ID equals the thread ID. A
     * ChatPresenterImpl is skipped for messages where self is true.
     */
    private void notifyMessageReceived(final ChatMessage message, boolean self, final boolean sync) {
        Set<ChatListener> set;
        synchronized (lock) {
            set = new HashSet<>(listeners);
        }

        for (ChatListener listener : set) {
            String recipientId = listener.getChatJid();
            if (recipientId.equals(message.getThreadId())) {
                if (!(listener instanceof ChatPresenterImpl) || !self) {
                    listener.saveMessage(message);
                }
                break;
            }
        }
        // A notification needs all four: the message is not the user's own, it is not a sync
        // replay (saveCallMessage and updateMessageId pass sync=true), notifications are enabled,
        // and its thread is not open through subscribe.
        if (!self && !sync && AppPreferences.getInstance().isNotificationsEnabled() && !openChatIds.contains(message.getThreadId())) {
            // The store looks up the latest timestamp for the sender asynchronously and passes it
            // on to NotificationHelper together with the message.
            store.addTimestampListener(message.getSender(), new MessageStore.TimestampCallback<Long>() {
                @Override
                public void onResult(Long latest) {
                    NotificationHelper.notifyChatMessages(App.getAppContext(), message, latest);
                }
            });
        }
    }

    /**
     * Routes a scheduled self-delete snapshot to at most one listener.
     */
    private void dispatchSentMessage(final MessageSnapshot snapshot) {
        Set<ChatListener> set;
        synchronized (lock) {
            set = new HashSet<>(listeners);
        }

        for (ChatListener listener : set) {
            String recipientId = listener.getChatJid();
            // The snapshot text goes through resolveJid before the comparison. An unseen value
            // gets a new UUID entry in chatIds, so this lookup can grow the map.
            if (recipientId.equals(resolveJid(snapshot.getText()))) {
                listener.forwardEvent(snapshot);
                break;
            }
        }
    }

    /**
     * Broadcast with no chat filter: every listener gets the update and must check the JID itself.
     */
    private void dispatchProgress(String jid, int progress) {
        Set<ChatListener> set;
        synchronized (lock) {
            set = new HashSet<>(listeners);
        }

        for (ChatListener listener : set) {
            listener.forwardUpdate(jid, progress);
        }

    }

    /**
     * Same broadcast as dispatchProgress, with an extra total that updateProgress fills from its
     * inc argument.
     */
    private void dispatchSizedProgress(String jid, int progress, int total) {
        Set<ChatListener> set;
        synchronized (lock) {
            set = new HashSet<>(listeners);
        }

        for (ChatListener listener : set) {
            listener.forwardRange(jid, progress, total);
        }
    }

    // Timestamp in microseconds.
    private long nextTimestamp() {
        long timeMillis = System.currentTimeMillis();
        long nanos = System.nanoTime();
        long micros = timeMillis * 1000;
        long microsInNano = nanos % 1000;
        // Millis are scaled to micros, and the last three digits of nanoTime fill the
        // sub-millisecond part. With millis 5000 and nanoTime 123456789 this gives 5000000 + 789 =
        // 5000789.
        long timestamp = micros + microsInNano;
        return timestamp;
    }

    /**
     * Unlike notifyMessageReceived, there is no break: every listener whose chat JID equals the
     * thread ID gets sendMessage. A null message, which store callbacks can deliver, is dropped
     * here.
     */
    private void dispatchMessageChanged(final ChatMessage message) {
        if (message == null) return;
        Set<ChatListener> set;
        synchronized (lock) {
            set = new HashSet<>(listeners);
        }

        for (ChatListener listener : set) {
            String recipientId = listener.getChatJid();
            if (recipientId.equals(message.getThreadId())) {
                listener.sendMessage(message);
            }
        }
    }

    /**
     * Builds the local notice shown when the peer requires friend confirmation. UUID.fromString
     * throws IllegalArgumentException unless messageId is in UUID form, so sendFriendRequest's
     * rewritten ID must still parse. The thread ID comes from resolveJid(jid), which may add a new
     * chatIds entry.
     */
    private TextMessage createFriendConfirmationMessage(String messageId, String jid) {
        AppPreferences preferences = AppPreferences.getInstance();
        String content = "User enabled friend confirmation. Send a [friend request] to chat.";
        TextMessage confirmation = new TextMessage(
                UUID.fromString(messageId),
                resolveJid(jid),
                new Date(),
                preferences.getUserKey(),
                jid,
                content
        );

        // The archive ID string and the archive number come from one timestamp call, so the two
        // always agree.
        long nextTimestamp = nextTimestamp();
        confirmation.setArchiveId(String.valueOf(nextTimestamp));
        confirmation.setArchiveNumber(nextTimestamp);
        return confirmation;
    }

    /**
     * Used by markRead's onMessage callback. Every listener on the message's thread gets
     * sendNotification, not only the first.
     */
    private void dispatchMessageDeleted(ChatMessage message) {
        Set<ChatListener> set;
        synchronized (lock) {
            set = new HashSet<>(listeners);
        }

        for (ChatListener listener : set) {
            String recipientId = listener.getChatJid();
            if (recipientId.equals(message.getThreadId())) {
                listener.sendNotification(message);
            }
        }
    }

    /**
     * Only the first listener whose chat JID equals jid gets the title through forwardRequest.
     */
    private void dispatchTitleUpdate(String title, String jid) {
        Set<ChatListener> set;
        synchronized (lock) {
            set = new HashSet<>(listeners);
        }

        for (ChatListener listener : set) {
            String recipientId = listener.getChatJid();
            if (recipientId.equals(jid)) {
                listener.forwardRequest(title);
                break;
            }
        }

    }

    @Override
    public LiveData<Boolean> observeLoading() {
        // Throws NullPointerException if setSession has not run yet.
        return session.getConnectionState();
    }

    @Override
    synchronized public void setSession(ChatSession newSession) {
        this.session = newSession;
        this.session.setRepository(this);
    }

    @Override
    synchronized public void addListener(ChatListener listener) {
        // Taken under lock as well as the method monitor, so no dispatcher is copying the set
        // during the add.
        synchronized (lock) {
            listeners.add(listener);
        }
    }

    /**
     * Passed as a sync replay, so listeners get the stored call message but no notification is
     * raised.
     */
    @Override
    public void saveCallMessage(CallMessage message) {

        store.updateMessage(message, false, new MessageStore.MessageUpdateListener() {
            @Override
            public void onUpdated(ChatMessage result, boolean self) {
                notifyMessageReceived(result, self, true);
            }
        });
    }

    @Override
    synchronized public void storeMessage(final ChatMessage message, boolean listen) {
        // The sender is rewritten before the chat ID lookup, so the map key matches whatever XmppStringUtils.parseBareJid
        // returns.
        final String jid = org.jxmpp.util.XmppStringUtils.parseBareJid(message.getSender());
        message.setSender(jid);
        String chatId = resolveJid(jid);

        // The thread ID always comes from chatIds. A sender seen for the first time gets a newly
        // minted chat ID here.
        message.setThreadId(chatId);

        if (message instanceof MediaGroupMessage) {
            MediaGroupMessage group = (MediaGroupMessage) message;
            for (MediaItem media : group.getContent()) {
                // Attachments take the message's chat ID.
                media.setThumbnail(chatId);
            }
        }

        // sync=false here, so a message that is not the user's own can trigger a notification once
        // the store reports the update.
        store.updateMessage(message, false, new MessageStore.MessageUpdateListener() {
            @Override
            public void onUpdated(ChatMessage result, boolean self) {
                notifyMessageReceived(result, self, false);
            }
        });


        final String messageId = message.getId().toString();

        // Every stored message is scheduled for self-deletion. getDate must be non-null, and the
        // snapshot carries the bare JID and the date in millis.
        MessageSnapshot snapshot = messageFactory.createSnapshot(messageId, jid, message.getDate().getTime(), message.getLifetime());

        sender.schedule(snapshot, new DeleteScheduler.SnapshotCallback() {
            @Override
            public void onSnapshot(MessageSnapshot snapshot) {
                dispatchSentMessage(snapshot);
            }
        });

    }

    @Override
    public void onEventReceived(FileAttachment attachment) {

        String thumbnail = attachment.getThumbnail();
        // contains() checks the map's values, i.e. the known chat IDs.
        boolean isUnknownJid = StringUtils.isEmpty(thumbnail) || !org.jxmpp.util.XmppStringUtils.isBareJid(thumbnail) && !chatIds.contains(thumbnail);

        // With && binding tighter than ||, a thumbnail is replaced if it is empty, or if it is
        // neither a bare JID nor a known chat ID. For example, "a@x" is kept even when unmapped, a
        // known UUID is kept, and "a@x/res" with no map entry is replaced.
        if (isUnknownJid) {
            // Generate new chat ID for thumbnail from the description.
            thumbnail = resolveJid(attachment.getDescription());
            attachment.setThumbnail(thumbnail);
        }

        // The thread is saved before the listener is registered on the attachment's remote ID,
        // which reports later changes to matching chats.
        store.saveThread(attachment);

        store.addMessageListener(attachment.getRemoteId(), new MessageStore.MessageCallback() {
            @Override
            public void onMessage(ChatMessage message) {
                dispatchMessageChanged(message);
            }
        });
    }

    @Override
    synchronized public void addMediaItem(MediaItem media) {
        store.saveUser(media);
        store.addMessageListener(media.getSender(), new MessageStore.MessageCallback() {
            @Override
            public void onMessage(final ChatMessage message) {
                if (message == null) return;
                dispatchMessageChanged(message);
            }
        });
    }

    @Override
    public void sendMentionMessage(final MentionMessage message, final ResponseCallback<MentionMessage> callback, Language language) {
        ChatApiService apiService = ServiceLocator.getHttpRequestFactory();
        // Language.LOCALE maps to the device's language code. Any other value is sent as its
        // toString form.
        String targetLanguage = language.name().equals(Language.LOCALE.name())
                ? Locale.getDefault().getLanguage()
                : language.toString();

        apiService.new TranslationRequest(message.getResolvedText(), targetLanguage, new ResponseCallback<Map<String, String>>() {
            @Override
            public void onError(ApiError error) {
                callback.onError(error);
                AnalyticsTracker.getInstance(App.getAppContext()).trackTranslateMessageFailed();
            }

            @Override
            public void onSuccess(Map<String, String> result) {
                if (callback == null)
                    return;

                // The translation response map supplies the new text under "text" and the summary
                // under "to". A missing key yields null.
                message.setText(result.get("text"));
                message.setSummary(result.get("to"));
                // A JSONException thrown by the caller's callback is swallowed, so the translated
                // message is still saved and tracked below.
                try {
                    callback.onSuccess(message);
                } catch (JSONException ignore) {
                }

                // The save happens after the caller is notified. A null callback returns before
                // this point, so nothing is saved or tracked.
                store.saveTextMessage(message);
                AnalyticsTracker.getInstance(App.getAppContext()).trackTranslateMessage();
            }
        }).execute();
    }

    @Override
    public void enqueueMessage(MessageSnapshot snapshot) {
        sender.schedule(snapshot, new DeleteScheduler.SnapshotCallback() {
            @Override
            public void onSnapshot(MessageSnapshot snapshot) {
                dispatchSentMessage(snapshot);
            }
        });
    }

    @Override
    public void clearChat(final String recipientId) {
        DefaultRealmThread thread = RealmThreads.getMainThread();

        thread.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                store.deleteById(realm, recipientId);
            }
        });

        TaskHolder.getInstance().removeByJid(recipientId);
    }

    @Override
    public void updateUnread(String recipientId, int status) {
        long time = 0L;
        store.updateStatus(recipientId, time, status);
        dispatchProgress(recipientId, status);
    }

    @Override
    public void updateProgress(String recipientId, int progress, int inc) {
        long time = 0L;
        store.updateProgress(recipientId, time, progress, inc);
        dispatchSizedProgress(recipientId, progress, inc);
    }

    @Override
    public void setPresence(String recipientId, long timestamp) {
        // Status is pushed to listeners before the store write. updateUnread does it in the
        // opposite order.
        int status = 4;
        dispatchProgress(recipientId, status);
        store.updateStatus(recipientId, timestamp, status);
    }


    @Override
    public void setAlias(String recipientId, String avatar) {
        store.updateLocalPath(recipientId, avatar);
    }


    @Override
    public void saveChats(final List<ChatMessage> messages) {
        if (messages.isEmpty()) return;

        DefaultRealmThread realmThread = RealmThreads.getMainThread();
        realmThread.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                store.saveAll(realm, messages);
            }
        });
    }


    @Override
    public void storeRoomMessages(Map<ChatRoom, Set<ChatMessage>> rosterGroups) {
        Set<ChatListener> set;
        synchronized (lock) {
            set = new HashSet<>(listeners);
        }

        // A null map is not treated as "nothing to do": every listener still gets flush(null).
        if (rosterGroups == null) {
            for (ChatListener listener : set) {
                listener.flush(rosterGroups);
            }
            return;
        }

        Set<ChatRoom> chatRooms = rosterGroups.keySet();

        for (ChatListener listener : set) {
            for (ChatRoom chatRoom : chatRooms) {
                if (listener.getChatJid().equals(chatRoom.getName())) {
                    Set<ChatMessage> groupMessages = rosterGroups.get(chatRoom);
                    for (ChatMessage message : groupMessages) {
                        // Hidden messages are never shown through saveMessage. Only those with
                        // status 8 reach the listener, and then as their ID through
                        // forwardRequest.
                        if (message instanceof HiddenChatMessage) {
                            if (message.getStatus() == 8) {
                                listener.forwardRequest(message.getId().toString());
                            }
                            continue;
                        }

                        listener.saveMessage(message);
                    }
                }
            }
        }
    }

    @Override
    public ChatSession getSession() {
        return session;
    }

    @Override
    public List<ChatMessage> loadChats(final List<String> recipientIds) {
        List<ChatMessage> result = new ArrayList<>();

        if (recipientIds.isEmpty()) return result;

        DefaultRealmThread thread = RealmThreads.getMainThread();
        try {
            result = thread.execute(new RealmFunction<List<ChatMessage>>() {
                @Override
                public List<ChatMessage> apply(Realm realm) {
                    return store.findMessages(realm, recipientIds);
                }
            });
        } catch (ExecutionException e) {
            // On failure or interrupt the caller gets the empty list. The interrupt flag is
            // restored so the caller's thread can still see it.
            android.util.Log.w("ChatRepository", "loadChats failed", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }


        return result;
    }

    @Override
    synchronized public void removeListener(ChatListener listener) {
        synchronized (lock) {
            listeners.remove(listener);
        }
    }

    @Override
    public void saveMessage(ChatMessage message) {
        PipelineItem item = WorkerProvider.getAttachmentWorker().createContentItem(message);
        if (item == null) {
            return;
        }
        WorkerProvider.getMessageWorker().enqueue(item);
        store.updateMessage(message, false, null);
        TaskHolder.getInstance().submit(message.getThreadId(), message, 0);
    }

    @Override
    public synchronized void subscribe(String threadId) {
        openChatIds.add(threadId);
    }

    @Override
    public void updateDeliveryState(String recipientId, long timestamp) {
        int status = 3;
        dispatchProgress(recipientId, status);
        store.updateStatus(recipientId, timestamp, status);
    }

    @Override
    public void renameChat(String recipientId, String title) {
        String chatId = resolveJid(recipientId);
        store.setThumbnailPath(chatId, title);
        // The title value is also passed as the key to cancel on the deletion scheduler.
        sender.cancel(title);

        dispatchTitleUpdate(title, chatId);
    }

    @Override
    public void saveToStore(ChatMessage message) {
        PipelineItem item = WorkerProvider.getAttachmentWorker().createVideoItem(message);
        if (item == null) {
            return;
        }
        WorkerProvider.getMessageWorker().enqueue(item);
        store.updateMessage(message, false, null);
        TaskHolder.getInstance().submit(message.getThreadId(), message, 0);
    }

    @Override
    public void updateMessage(ChatMessage message) {
        store.updateMessage(message, false, null);
    }

    @Override
    synchronized public void unsubscribe(String threadId) {
        openChatIds.remove(threadId);
    }

    @Override
    synchronized public void setLastMessageTime(final String recipientId, final long timestamp) {
        DefaultRealmThread thread = RealmThreads.getMainThread();
        thread.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                store.findMessageId(realm, recipientId, timestamp);
            }
        });
    }

    @Override
    public void createChat(String chatId, String recipientStanza) {
        store.markAsRead(chatId, recipientStanza);
        store.addMessageListener(chatId, new MessageStore.MessageCallback() {
            @Override
            public void onMessage(ChatMessage message) {
                dispatchMessageChanged(message);
            }
        });
    }

    @Override
    public String getDisplayName(String chatId) {
        for (Map.Entry<String, String> entry : chatIds.entrySet()) {
            String id = entry.getValue();
            if (id.equals(chatId)) {
                return entry.getKey();
            }
        }

        return null;
    }

    @Override
    synchronized public void removeMessage(ChatMessage message) {
        PipelineItem item = WorkerProvider.getAttachmentWorker().createCompressItem(message);
        if (item == null) {
            return;
        }
        WorkerProvider.getMessageWorker().enqueue(item);
        store.updateMessage(message, false, null);
        TaskHolder.getInstance().submit(message.getThreadId(), message, 0);
    }

    @Override
    public void updateStatus(String messageId, String recipientId) {
        // The status item is built and queued on the socket client's executor, while the store
        // write below runs right away. Completion order between the two is not coordinated here.
        ServiceLocator.getSocketClient().execute(new Runnable() {
            @Override
            public void run() {
                PipelineItem item = MessageStatusItem.create(messageId, recipientId, 4);
                WorkerProvider.getMessageWorker().enqueue(item);
            }
        });

        // The store gets the same status 4 with time 0, independent of the queued item.
        store.updateStatus(recipientId, 0L, 4);
    }

    @Override
    synchronized public void addMessage(ChatMessage message) {
        storeMessage(message, true);
    }

    @Override
    public void markRead(String recipientId) {
        store.addListener(recipientId, new MessageStore.MessageListener() {
            @Override
            public void onMessage(ChatMessage message) {
                dispatchMessageDeleted(message);
            }

            @Override
            public void onDeleted(String id) {
            }

            @Override
            public void onUpdated(String avatar, String jid) {
                dispatchTitleUpdate(avatar, jid);
            }
        });
    }

    @Override
    public void setDraft(final String filepath, String chatId) {
        store.setFileUrl(filepath, chatId);
    }

    @Override
    synchronized public String resolveJid(String jid) {
        String chatId = chatIds.get(jid);

        if (chatId == null) {
            chatId = UUID.randomUUID().toString();
            chatIds.put(jid, chatId);
        }

        return chatId;
    }

    @Override
    public void updateMessageId(final ChatMessage message) {
        final String jid = org.jxmpp.util.XmppStringUtils.parseBareJid(message.getRecipient());
        message.setRecipient(jid);
        String id = chatIds.get(jid);
        if (id != null) {
            message.setThreadId(id);
            if (message instanceof MediaGroupMessage) {
                MediaGroupMessage group = (MediaGroupMessage) message;
                for (MediaItem media : group.getContent()) {
                    // Attachments take the message's chat ID.
                    media.setThumbnail(id);
                }
            }
            // Stored as a sync replay, so listeners update but no notification is raised.
            // Scheduling afterwards mirrors storeMessage.
            store.updateMessage(message, false, new MessageStore.MessageUpdateListener() {
                @Override
                public void onUpdated(ChatMessage result, boolean self) {
                    notifyMessageReceived(result, self, true);
                }
            });

            final String messageId = message.getId().toString();
            MessageSnapshot snapshot = messageFactory.createSnapshot(messageId, jid, message.getDate().getTime(), message.getLifetime());
            sender.schedule(snapshot, new DeleteScheduler.SnapshotCallback() {
                @Override
                public void onSnapshot(MessageSnapshot snapshot) {
                    dispatchSentMessage(snapshot);
                }
            });
        } else {
            // putIfAbsent keeps any ID another thread added first. The recursive call then finds
            // the entry and takes the branch above, so the recursion goes only one level deep.
            chatIds.putIfAbsent(jid, UUID.randomUUID().toString());
            updateMessageId(message);
        }
    }

    @Override
    synchronized public void showTypingIndicator(String uuid, String jid) {
        // Same status path as updateUnread, with fixed code 1000 and time 0.
        int status = 1000;
        long time = 0L;
        store.updateStatus(jid, time, status);
        dispatchProgress(jid, status);
    }

    @Override
    synchronized public void sendFriendRequest(final String jid, final String uuid) {
        // Derive the message ID by replacing the first character.
        String id = uuid.replaceFirst(String.valueOf(uuid.charAt(0)), "b");
        final TextMessage message = createFriendConfirmationMessage(id, jid);

        // Runs each command inline on the calling thread, so delivery happens directly inside the
        // store's update callback.
        final Executor executor = new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        };

        store.updateMessage(message, false, new MessageStore.MessageUpdateListener() {
            @Override
            public void onUpdated(ChatMessage result, boolean self) {
                // The listener delivery is skipped when the store reports the notice as the user's
                // own.
                if (self) return;

                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        Set<ChatListener> set;
                        synchronized (lock) {
                            set = new HashSet<>(listeners);
                        }

                        for (ChatListener listener : set) {
                            // Unlike the other dispatchers, this matches on the listener's owner
                            // JID, and only the first match gets the notice.
                            String recipientJid = listener.getOwnerJid();
                            if (recipientJid.equals(jid)) {
                                listener.saveMessage(message);
                                break;
                            }
                        }
                    }
                });
            }
        });
    }
}
