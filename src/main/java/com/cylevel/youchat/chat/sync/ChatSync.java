/*
 * Synchronises chat history from the server into the local Realm store, then hands the result to
 * the chat service, the group chat repository and notifications. A ChatSync comes from
 * ChatSyncBuilder. startSync takes one of two paths: with no latestStamp it loads recent threads;
 * otherwise it pages forward from latestStamp through SyncCallback, SyncTransaction and
 * MessageSyncTransaction, and each page calls fetchOlderChats again until its status marks it as
 * the last. All Realm writes go through the transactor, and both paths end in stopChatService on
 * success or API error. fetchChatHistory and fetchConferenceHistory each load one page of a single
 * chat for a caller.
 */
package com.cylevel.youchat.chat.sync;

import android.content.Context;
import android.content.Intent;

import com.cylevel.youchat.App;
import com.cylevel.youchat.ServiceLocator;
import com.cylevel.youchat.api.ApiError;
import com.cylevel.youchat.api.http.ResponseCallback;
import com.cylevel.youchat.callback.ResultCallback;
import com.cylevel.youchat.chat.ChatRoom;
import com.cylevel.youchat.chat.service.ChatService;
import com.cylevel.youchat.data.chat.ChatMessage;
import com.cylevel.youchat.data.chat.HiddenChatMessage;
import com.cylevel.youchat.realmthread.DefaultRealmThread;
import com.cylevel.youchat.realmthread.RealmConsumer;
import com.cylevel.youchat.messages.paging.WorkerProvider;
import com.cylevel.youchat.messenger.domain.workers.MessageStatusItem;
import com.cylevel.youchat.messenger.domain.workers.PipelineItem;
import com.cylevel.youchat.muc.MucProvider;
import com.cylevel.youchat.notifications.NotificationHelper;
import com.cylevel.youchat.roster.task.TaskHolder;
import com.cylevel.youchat.util.AppPreferences;

import io.realm.Realm;
import io.realm.internal.util.Pair;

import org.jxmpp.util.XmppStringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class ChatSync {
    /**
     * True from enableAndSync until stopChatService. While it is set, new peer messages raise
     * notifications and the sync skips rejoinConferences.
     */
    boolean serviceActive;
    ChatSyncHelper store;
    DefaultRealmThread transactor;
    private ChatHistory client;
    //used for next sync batch identifier
    Long latestStamp;
    /**
     * Copied from latestStamp when an incremental sync starts, so syncChats can pass both the
     * starting stamp and the advanced latestStamp to getOutgoingMessages.
     */
    private Long sinceId;
    /**
     * Read once when the class is initialised. The methods below re-read getUserKey on each call
     * instead, so they see a key that changes later.
     */
    static String selfJid = AppPreferences.getInstance().getUserKey();

    /**
     * Private, so instances come only from ChatSyncBuilder.
     */
    private ChatSync() {
    };

    /**
     * Returns the first message, in the set's own ordering, that is neither a HiddenChatMessage
     * nor sent by the current user. It returns null when none qualifies, and also for an empty
     * set. The copy keeps the same comparator because the argument is a SortedSet. Example: for
     * the ordering [own, hidden, peerA, peerB] it returns peerA.
     */
    ChatMessage firstPeerChat(TreeSet<ChatMessage> messages) {
        String senderJid = AppPreferences.getInstance().getUserKey();
        TreeSet<ChatMessage> sorted = new TreeSet<>(messages);
        for (ChatMessage got : sorted) {
            if (!(got instanceof HiddenChatMessage) && !senderJid.equals(got.getSender())) {
                return got;
            }
        }
        return null;
    }

    /**
     * Collects the user's outgoing messages for the sinceId and latestStamp window and enqueues a
     * status item with code 3 for each on the message worker. It then marks them delivered in the
     * same Realm. Both callers run it inside a write transaction.
     */
    void syncChats(Realm realm) {
        String senderJid = AppPreferences.getInstance().getUserKey();
        List<ChatMessage> outGoingChats = store.getOutgoingMessages(realm, senderJid,
                this.sinceId, this.latestStamp);
        for (ChatMessage chatMessage : outGoingChats) {
            PipelineItem delivered = MessageStatusItem.create(chatMessage.getSender(),
                    chatMessage.getId().toString(), 3);
            WorkerProvider.getMessageWorker().enqueue(delivered);
        }
        // Runs only after every item is queued. With an empty list nothing is queued and
        // markDelivered gets the empty list.
        store.markDelivered(realm, outGoingChats);

    }

    /**
     * Shows at most one notification for one room. It returns early when notifications are turned
     * off or when the store reports the message as member-restricted. A room whose name ends with
     * conference.youchat gets a group notification carrying the room id; any other room gets a
     * direct chat notification. The unread count is read in the same Realm, so it sees messages
     * written earlier in the caller's transaction.
     */
    void notifyNewMessages(Realm realm, ChatRoom roomChat, ChatMessage result) {
        if (!AppPreferences.getInstance().isNotificationsEnabled()) {
            return;
        }

        if (store.isMemberRestricted(realm, roomChat.getName(), result.getId())) {
            return;
        }
        long unreadCount = store.getUnreadCount(realm, roomChat.getName());
        if (roomChat.getName().endsWith("conference.youchat")) {
            NotificationHelper.notifyGroupMessages(App.getAppContext(), result, unreadCount,
                    roomChat.getId());
        } else {
            NotificationHelper.notifyChatMessages(App.getAppContext(), result, unreadCount);
        }
    }

    /**
     * Passes the same map to the chat service for storage, then to the group chat repository, then
     * refreshes TaskHolder. On both sync paths it runs after the Realm transaction has returned.
     */
    void distributeSyncResult(Map<ChatRoom, Set<ChatMessage>> chatMessages) {
        ServiceLocator.getChatService().storeRoomMessages(chatMessages);
        MucProvider.getRepository().onChatsChanged(chatMessages);
        TaskHolder.getInstance().refresh();
    }

    /**
     * Keeps only rooms whose name ends with conference.youchat and hands them to onRoomsLoaded,
     * even when the list is empty.
     */
    void rejoinConferences(Set<ChatRoom> roomJids) {
        ArrayList<ChatRoom> conferenceRooms = new ArrayList<>();
        for (ChatRoom sideBar : roomJids) {
            if (sideBar.getName().endsWith("conference.youchat")) {
                conferenceRooms.add(sideBar);
            }
        }
        MucProvider.getRepository().onRoomsLoaded(conferenceRooms);
    }

    /**
     * Loads the most recent chat threads when no sync stamp is known yet.
     */
    private void fetchRecentChats() {
        // Requests up to 30 threads with no starting stamp. An API error only stops the service;
        // latestStamp stays null, so the next startSync takes this path again.
        client.loadThreads(null, 30, new ResponseCallback<Pair<Map<ChatRoom, Set<ChatMessage>>,
                Pair<Boolean, Long>>>() {
            @Override
            public void onError(ApiError error) {
                stopChatService();
            }

            @Override
            public void onSuccess(
                    final Pair<Map<ChatRoom, Set<ChatMessage>>, Pair<Boolean, Long>> response) {
                transactor.postAsync(new RealmConsumer() {
                    @Override
                    public void accept(Realm realm) {
                        // Merges the response stamp with max, treating a null latestStamp as 0:
                        // null and 1700 give 1700. After this latestStamp is never null again, so
                        // later startSync calls page forward from it.
                        latestStamp = Math.max(latestStamp == null ? 0 : latestStamp,
                                response.second.second);
                        final Map<ChatRoom, Set<ChatMessage>> messagesByRoom = response.first;
                        final Set<ChatRoom> rooms = messagesByRoom.keySet();
                        realm.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                // Every room is written in one transaction, and each map value
                                // must be a TreeSet or the cast throws. Notifications fire only
                                // while serviceActive is set.
                                for (ChatRoom roomChat : rooms) {
                                    store.syncChatMessages(realm, roomChat,
                                            (TreeSet<ChatMessage>) messagesByRoom.get(roomChat),
                                            AppPreferences.getInstance().getUserKey());
                                    ChatMessage result = firstPeerChat((TreeSet<ChatMessage>) messagesByRoom.get(roomChat));
                                    if (serviceActive && result != null) {
                                        notifyNewMessages(realm, roomChat, result);
                                    }
                                }
                                // sinceId is still null on this path when syncChats runs.
                                syncChats(realm);
                            }
                        });
                        // serviceActive is read before stopChatService clears it, so a sync
                        // started by enableAndSync skips rejoinConferences here.
                        if (!serviceActive) {
                            rejoinConferences(messagesByRoom.keySet());
                        }
                        distributeSyncResult(messagesByRoom);
                        stopChatService();
                    }
                });

            }
        });
    }

    /**
     * Loads chat updates after the latest known stamp.
     */
    final void fetchOlderChats() {
        // Requests up to 350 items after latestStamp. SyncTransaction calls this again while a
        // page's status.first is false, so a long gap arrives in several pages.
        client.loadHistoryWith(this.latestStamp, null, 350, null,
                new SyncCallback(this));
    }

    /**
     * Stops ChatService and clears its foreground flag only while serviceActive is set. The flag
     * is cleared in every case, so a repeat call leaves the service alone.
     */
    final void stopChatService() {
        if (serviceActive) {
            Context context = App.getAppContext();
            context.stopService(new Intent(context, ChatService.class));
            ChatService.setInForeground(false);
        }
        serviceActive = false;
    }

    /**
     * latestStamp picks the path. When it is null, recent threads are loaded; otherwise sinceId is
     * pinned to the current stamp before paging forward from it.
     */
    public void startSync() {
        if (this.latestStamp == null) {
            fetchRecentChats();
        } else {
            this.sinceId = this.latestStamp;
            fetchOlderChats();
        }
    }

    /**
     * Loads up to 60 messages of one direct chat relative to stamp and reports them to callback.
     * An API error and a response with no rooms both give the callback an empty HashSet.
     */
    public synchronized void fetchChatHistory(final String jid, long stamp,
                                              final ResultCallback<Set<ChatMessage>> callback) {
        client.loadHistoryWith(null, stamp, 60, jid,
                new ResponseCallback<Pair<Map<ChatRoom, Set<ChatMessage>>, Pair<Boolean, String>>>() {
                    @Override
                    public void onError(ApiError error) {
                        callback.onResult(new HashSet<ChatMessage>());
                    }

                    @Override
                    public void onSuccess(
                            final Pair<Map<ChatRoom, Set<ChatMessage>>, Pair<Boolean, String>> response) {
                        final Map<ChatRoom, Set<ChatMessage>> messagesByRoom = response.first;
                        final Set<ChatRoom> rooms = messagesByRoom.keySet();
                        // When status.first is set, the chat is flagged in the store under the id the
                        // chat service maps the jid to.
                        if (response.second.first) {
                            transactor.executeTransaction(new Realm.Transaction() {
                                @Override
                                public void execute(Realm realm) {
                                    String jidValue = jid;
                                    // When isBareJid rejects the jid, as for a plain localpart
                                    // like alice, completeJidFrom adds the youchat domain to give
                                    // alice@youchat before resolveJid maps it to a chat id.
                                    if (!XmppStringUtils.isBareJid(jidValue)) {
                                        jidValue = XmppStringUtils.completeJidFrom(jid, "youchat");
                                    }
                                    String chatId = ServiceLocator.getChatService().resolveJid(jidValue);
                                    store.setChatFlag(realm, chatId, true);
                                }
                            });
                        }
                        if (rooms.isEmpty()) {
                            callback.onResult(new HashSet<ChatMessage>());
                        } else {
                            // Only the first room in the map is written and returned; any other
                            // rooms in the response are ignored. The flag write above and this
                            // write are separate transactions.
                            transactor.executeTransaction(new Realm.Transaction() {
                                @Override
                                public void execute(Realm realm) {
                                    store.syncChatMessages(realm, rooms.iterator().next(),
                                            (TreeSet<ChatMessage>) messagesByRoom.get(rooms.iterator().next()),
                                            AppPreferences.getInstance().getUserKey());
                                    // The callback runs inside the transaction body, after the
                                    // write, and receives the set from the response map.
                                    callback.onResult(messagesByRoom.get(rooms.iterator().next()));
                                }
                            });
                        }
                    }

                });
    }

    /**
     * serviceActive must be set before startSync so that the sync notifies and stopChatService
     * later stops ChatService.
     */
    public void enableAndSync() {
        this.serviceActive = true;
        startSync();
    }

    public synchronized void fetchConferenceHistory(final String roomId, long stamp,
                                                    final ResultCallback<Set<ChatMessage>> callback) {
        String roomJid = roomId;
        if (XmppStringUtils.isBareJid(roomJid)) {
            roomJid = XmppStringUtils.parseLocalpart(roomId);
        }
        client.loadHistoryWithRoom(null, stamp, 60, roomJid,
                new ResponseCallback<Pair<Map<ChatRoom, Set<ChatMessage>>, Pair<Boolean, String>>>() {
                    @Override
                    public void onError(ApiError error) {
                        callback.onResult(new HashSet<ChatMessage>());
                    }

                    @Override
                    public void onSuccess(
                            final Pair<Map<ChatRoom, Set<ChatMessage>>, Pair<Boolean, String>> response) {
                        final Map<ChatRoom, Set<ChatMessage>> messagesByRoom = response.first;
                        final Set<ChatRoom> rooms = messagesByRoom.keySet();
                        if (response.second.first) {
                            transactor.executeTransaction(new Realm.Transaction() {
                                @Override
                                public void execute(Realm realm) {
                                    String roomJid;
                                    if (!XmppStringUtils.isBareJid(roomId)) {
                                        roomJid = XmppStringUtils.completeJidFrom(roomId, "conference.youchat");
                                    } else {
                                        roomJid = roomId;
                                    }
                                    store.setChatFlag(realm, roomJid, true);
                                }
                            });
                        }
                        if (rooms.isEmpty()) {
                            callback.onResult(new HashSet<ChatMessage>());
                        } else {
                            // As in fetchChatHistory, only the first room is written and handed to
                            // the callback, inside the transaction.
                            transactor.executeTransaction(new Realm.Transaction() {
                                @Override
                                public void execute(Realm realm) {
                                    store.syncChatMessages(realm, rooms.iterator().next(),
                                            (TreeSet<ChatMessage>) messagesByRoom.get(rooms.iterator().next()),
                                            AppPreferences.getInstance().getUserKey());
                                    callback.onResult(messagesByRoom.get(rooms.iterator().next()));
                                }
                            });
                        }
                    }

                });
    }


    /**
     * Creates one ChatSync up front. Each setter writes straight into it, and build returns that
     * same instance every time. Parts that are never set stay null.
     */
    public static class ChatSyncBuilder {
        private ChatSync sync = new ChatSync();

        public ChatSyncBuilder withClient(ChatHistory http) {
            this.sync.client = http;
            return this;
        }

        public ChatSyncBuilder withStore(ChatSyncHelper store, DefaultRealmThread transactor) {
            this.sync.transactor = transactor;
            this.sync.store = store;
            return this;
        }

        /**
         * Seeds latestStamp. A non-null value makes startSync page forward instead of loading
         * recent threads.
         */
        public ChatSyncBuilder withSinceId(Long sinceId) {
            this.sync.latestStamp = sinceId;
            return this;
        }

        public ChatSync build() {
            return this.sync;
        }
    }

}
