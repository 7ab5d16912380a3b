/*
 * Routes group-chat rooms between the local Realm-backed store, the replaceable XMPP manager and
 * the presenters currently attached. currentChat is the single open chat screen, currentMucInfo is
 * one tracked info screen, and two weakly held sets hold info screens and call-selection screens.
 * Most updates follow the same order: first write to the store, then touch the open chat if its id
 * matches, then post a reread of room details on the main Realm thread for each matching info
 * listener. Remote member loads run through small callback and runnable classes in this package,
 * which check the XMPP connection before acting.
 */
package com.cylevel.youchat.muc.repository;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.Observer;
import android.content.Intent;
import android.util.Log;

import com.cylevel.youchat.App;
import com.cylevel.youchat.ServiceLocator;
import com.cylevel.youchat.api.ApiError;
import com.cylevel.youchat.api.http.ChatApiService;
import com.cylevel.youchat.api.http.ResponseCallback;
import com.cylevel.youchat.dto.MessageSnapshot;
import com.cylevel.youchat.deletion.scheduler.DeleteScheduler;
import com.cylevel.youchat.callback.ResultCallback;
import com.cylevel.youchat.chat.ChatRoom;
import com.cylevel.youchat.chat.Language;
import com.cylevel.youchat.chat.messages.ChatEventListener;
import com.cylevel.youchat.chat.sync.ChatHistoryProvider;
import com.cylevel.youchat.chat.usecase.messages.LoadMessagesTask.MessageStore;
import com.cylevel.youchat.data.chat.CallMessage;
import com.cylevel.youchat.data.chat.ChatMessage;
import com.cylevel.youchat.data.chat.FileAttachment;
import com.cylevel.youchat.data.chat.HiddenChatMessage;
import com.cylevel.youchat.data.chat.MediaItem;
import com.cylevel.youchat.data.chat.MentionMessage;
import com.cylevel.youchat.groupcall.domain.GroupCall;
import com.cylevel.youchat.groupcall.session.GroupCallProvider;
import com.cylevel.youchat.groupcall.ui.SelectionPresenter;
import com.cylevel.youchat.message.Attachment;
import com.cylevel.youchat.message.Conversation;
import com.cylevel.youchat.realmthread.DefaultRealmThread;
import com.cylevel.youchat.realmthread.RealmConsumer;
import com.cylevel.youchat.realmthread.RealmFunction;
import com.cylevel.youchat.realmthread.RealmThreads;
import com.cylevel.youchat.messages.paging.WorkerProvider;
import com.cylevel.youchat.messenger.domain.workers.PipelineItem;
import com.cylevel.youchat.messenger.domain.workers.UpdateMucVCardItem;
import com.cylevel.youchat.muc.MucChatPresenter;
import com.cylevel.youchat.muc.MucMember;
import com.cylevel.youchat.muc.MucRoom;
import com.cylevel.youchat.muc.MucRoomFactory;
import com.cylevel.youchat.muc.headline.MucHeadlineMessage;
import com.cylevel.youchat.muc.repository.realm.RealmChatRepository;
import com.cylevel.youchat.muc.repository.remote.MucXmppManager;
import com.cylevel.youchat.muc.requests.MucRequests;
import com.cylevel.youchat.muc.view.MucScanModel;
import com.cylevel.youchat.muc.view.mucInfo.MucInfoPresenter;
import com.cylevel.youchat.notifications.NotificationHelper;
import com.cylevel.youchat.realm.util.RealmUtil;
import com.cylevel.youchat.roster.task.TaskHolder;
import com.cylevel.youchat.util.AppPreferences;
import com.cylevel.youchat.util.StringUtils;
import com.cylevel.youchat.util.ThreadUtils;
import com.cylevel.youchat.util.analytics.AnalyticsTracker;
import com.cylevel.youchat.vcard2.VCardRepositoryProvider;
import com.cylevel.youchat.vcard2.model.Contact;

import io.realm.Realm;
import io.realm.RealmQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;

public class MucRepository implements ChatEventListener, MessageStore {
    /**
     * The open chat screen, or null when none is open. Most uses first compare its chat id with
     * the event's thread or room jid.
     */
    private MucChatPresenter currentChat;
    private MucInfoPresenter currentMucInfo;
    /**
     * WeakHashMap keys let a presenter drop out once it is garbage collected, with no explicit
     * removal. The synchronized wrapper still requires holding the set's lock while iterating,
     * which the info-listener loops do.
     */
    private Set<MucInfoPresenter> mucInfoListeners = Collections.synchronizedSet(Collections.<MucInfoPresenter>newSetFromMap(new WeakHashMap<MucInfoPresenter, Boolean>()));
    private Set<SelectionPresenter> groupCallListeners = Collections.synchronizedSet(Collections.<SelectionPresenter>newSetFromMap(new WeakHashMap<SelectionPresenter, Boolean>()));
    /**
     * The jid of the conversation being viewed. When it is set, only messages for other threads
     * raise a notification; when it is blank, all qualifying messages do.
     */
    private String currentJid;
    /**
     * Cleared when the current source's auth state reports false.
     */
    private boolean connected;

    /**
     * Package-private so the callbacks and runnables in this package can use the store and the
     * current XMPP source directly.
     */
    RealmChatRepository store;
    MucXmppManager remoteSource;
    /**
     * Rooms joined since the last clearCache, guarded by its own lock. markRoomJoined compares its
     * size with memberCount.
     */
    private final Map<String, Boolean> joinedRooms = new HashMap<>();
    /**
     * Member lists keyed by room jid, which notifyConnectionChanged writes into the store.
     */
    private Map<String, List<MucMember>> roomMembers = new HashMap<>();
    /**
     * Size of the last non-empty room list given to onRoomsLoaded, used as the expected number of
     * joins.
     */
    private int memberCount;
    /**
     * Schedules and cancels timed message deletion; its callback hands each snapshot back so the
     * open chat can apply it.
     */
    private DeleteScheduler messageDispatcher;
    /**
     * Builds the MessageSnapshot that messageDispatcher schedules for each received message.
     */
    private com.cylevel.youchat.selfdelete.domain.worker.DeleteScheduler selfDeleteWorker;

    public MucRepository(RealmChatRepository store, MucXmppManager remoteSource,
                         DeleteScheduler messageDispatcher, com.cylevel.youchat.selfdelete.domain.worker.DeleteScheduler selfDeleteWorker) {
        this.store = store;
        this.remoteSource = remoteSource;
        this.messageDispatcher = messageDispatcher;
        this.selfDeleteWorker = selfDeleteWorker;
    }

    /**
     * Called from markRoomJoined when the expected rooms have joined. Without Google Play
     * services, history sync is enabled directly. Cached member lists are then written in one
     * transaction on the affiliate thread, and a local broadcast announces the connection change.
     */
    private void notifyConnectionChanged() {
        if (!AppPreferences.getInstance().isGooglePlayServicesAvailable()) {
            ChatHistoryProvider.getRepository().enableAndSync();
        }
        // A single transaction for all rooms, so the member lists are committed together.
        RealmThreads.getAffiliateMainThread().executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                for (String room : roomMembers.keySet()) {
                    store.syncAffiliates(realm, room, roomMembers.get(room));
                }
            }
        });
        android.support.v4.content.LocalBroadcastManager.getInstance(App.getAppContext()).sendBroadcast(new Intent("xmpp.connection.changed"));
    }

    /**
     * Gives the message a lifetime of 1000 and saves it without a local notification. If its
     * thread is open, the open chat then drops its on-screen copy.
     */
    private void storeAndShowMessage(final ChatMessage chatMessage) {
        chatMessage.setLifetime(1000);
        store.saveChat(chatMessage, false, "", false);
        if (currentChat != null && currentChat.getChatId().equals(chatMessage.getThreadId())) {
            currentChat.removeChatLocally(chatMessage.getId().toString());
        }
    }

    private void cancelNotification(String chatId) {
        NotificationHelper.cancelChatNotification(chatId);
    }

    /**
     * Ends the ongoing group call only when its local jid is this room; when there is no call,
     * nothing happens.
     */
    private void endGroupCallIfActive(String roomJid) {
        GroupCall callManager = GroupCallProvider.getCallService().getCall();
        if (callManager == null) return;
        if (callManager.getLocalJid().equals(roomJid)) {
            callManager.endCall();
        }
    }

    /**
     * Reads the version from the contact-realm Attachment whose username is this jid, defaulting
     * to "1" when there is none, and requests the room's history with that version from the remote
     * source.
     */
    private void updateAffiliateName(String localJid) {
        String chatVersion = "1";
        // try-with-resources closes the contact realm before the network request is made.
        try (Realm realm = RealmUtil.getContactRealm()) {
            RealmQuery<Attachment> query = realm.where(Attachment.class);
            query.equalTo("username", localJid);
            Attachment attachment = query.findFirst();
            if (attachment != null) {
                chatVersion = attachment.getVersion();
            }
        }
        if (remoteSource != null) {
            remoteSource.requestHistory(localJid, chatVersion);
        }
    }

    /**
     * Rereads room details on the main Realm thread and pushes them to two audiences. The open
     * chat for this jid gets onMemberUpdated with the current user's own entry, and each info
     * listener for this jid gets the full member list. Every push is asynchronous, so callers see
     * no update until the main thread runs the task.
     */
    public final void refreshRoom(final String jid) {
        if (currentChat != null) {
            DefaultRealmThread mainThread = RealmThreads.getMainThread();
            if (currentChat.getChatId().equals(jid)) {
                mainThread.postAsync(new RealmConsumer() {
                    @Override
                    public void accept(Realm realm) {
                        MucScanModel room = store.getRoomDetails(realm, jid);
                        if (room == null) {
                            return;
                        }

                        for (MucMember member : room.getParticipants()) {
                            if (member.getJid().equals(AppPreferences.getInstance().getUserKey())) {
                                // Checked again inside the task, because the open chat may have
                                // changed or closed between posting and running.
                                if (currentChat != null && currentChat.getChatId().equals(jid)) {
                                    currentChat.onMemberUpdated(member);
                                }
                            }
                        }
                    }
                });
            }
        }

        // With no info screens attached, only the open chat needed refreshing.
        if (mucInfoListeners.isEmpty()) {
            return;
        }
        DefaultRealmThread mainThread = RealmThreads.getMainThread();
        // Iterating a synchronizedSet requires its lock; only the posting happens under it, and
        // the reads run later.
        synchronized (mucInfoListeners) {
        for (final MucInfoPresenter presenter : mucInfoListeners) {
            if (presenter.getRoomJid().equals(jid)) {
                mainThread.postAsync(new RealmConsumer() {
                    @Override
                    public void accept(Realm realm) {
                        MucScanModel room = store.getRoomDetails(realm, jid);
                        if (room == null) {
                            return;
                        }

                        List<MucMember> roomMembers = room.getParticipants();
                        presenter.setMembers(roomMembers);
                    }
                });
            }
        }
        }
    }

    /**
     * Starts the affiliate refresh chain: AffiliatesUpdateCallback checks the stored conversation,
     * then XmppReadyRunnable loads members and calls refreshRoom.
     */
    private void loadAffiliates(String jid) {
        store.getChatRoomAsync(jid, new AffiliatesUpdateCallback(this, jid));
    }

    /**
     * Without a remote source, the caller gets a fresh LiveData that has no value.
     */
    public LiveData<Boolean> getConnectionState() {
        if (remoteSource != null) {
            return remoteSource.getAuthState();
        }
        return new MutableLiveData<>();
    }

    /**
     * Saves the call message, then updates the open chat on the main thread. An outgoing save
     * updates the existing row and an incoming one inserts a new row. A closed chat, a null
     * message or a different thread skips only the UI step, not the save.
     */
    public void sendCallMessage(final CallMessage callMessage) {
        store.saveChatWithCallback(callMessage, true, "", false, new RealmChatRepository.ChatSaveListener() {
            @Override
            public void onSaved(final ChatMessage message, final boolean outgoing) {
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (currentChat == null) return;
                        if (message == null) return;
                        String chatId = currentChat.getChatId();
                        if (chatId == null) return;
                        if (!chatId.equals(message.getThreadId())) return;

                        if (outgoing) {
                            currentChat.updateLocal(message);
                        } else {
                            currentChat.insertLocal(message);
                        }
                    }
                });
            }
        });
    }

    /**
     * Same as sendMessage except that the caller supplies the tracker and the pipeline item comes
     * from createVideoItem.
     */
    public void sendMessageVia(final ChatMessage chatMessage, AnalyticsTracker tracker) {
        // The caller's tracker records the send; the other send methods use the app-wide analytics
        // instance.
        tracker.trackMessageSent(chatMessage);

        // The read date is the send time, and the archive id is that time as an epoch-millisecond
        // string.
        chatMessage.setReadDate(new Date());
        chatMessage.setArchiveId(String.valueOf(new Date().getTime()));
        chatMessage.setOutgoing(true);
        chatMessage.setGroup(true);

        // A null item stops the send entirely: nothing is queued, saved or submitted.
        PipelineItem item = WorkerProvider.getAttachmentWorker().createVideoItem(chatMessage);
        if (item == null) {
            return;
        }
        WorkerProvider.getMessageWorker().enqueue(item);

        // The message is saved only after its pipeline item is queued, then submitted to
        // TaskHolder under its thread id.
        store.saveChatWithCallback(chatMessage, false, "", false, null);
        TaskHolder.getInstance().submit(chatMessage.getThreadId(), chatMessage, 0);
    }

    /**
     * Uses createContentItem for the pipeline item, as sendMessageNow does; sendMessageVia differs
     * from this only in the item factory and tracker.
     */
    public void sendMessage(final ChatMessage chatMessage) {
        // Uses the app-wide analytics instance, unlike sendMessageVia.
        AnalyticsTracker.getInstance(App.getAppContext()).trackMessageSent(chatMessage);

        chatMessage.setReadDate(new Date());
        chatMessage.setArchiveId(String.valueOf(new Date().getTime()));
        chatMessage.setOutgoing(true);
        chatMessage.setGroup(true);

        PipelineItem item = WorkerProvider.getAttachmentWorker().createContentItem(chatMessage);
        if (item == null) {
            return;
        }
        WorkerProvider.getMessageWorker().enqueue(item);

        store.saveChatWithCallback(chatMessage, false, "", false, null);
        TaskHolder.getInstance().submit(chatMessage.getThreadId(), chatMessage, 0);
    }

    /**
     * Same as sendMessage for media that is compressed before it is sent.
     */
    public void sendLargeMedia(final ChatMessage chatMessage) {
        AnalyticsTracker.getInstance(App.getAppContext()).trackMessageSent(chatMessage);

        chatMessage.setReadDate(new Date());
        chatMessage.setArchiveId(String.valueOf(new Date().getTime()));
        chatMessage.setOutgoing(true);
        chatMessage.setGroup(true);

        // createCompressItem is the only step that differs from sendMessage.
        PipelineItem item = WorkerProvider.getAttachmentWorker().createCompressItem(chatMessage);
        if (item == null) {
            return;
        }
        WorkerProvider.getMessageWorker().enqueue(item);

        store.saveChatWithCallback(chatMessage, false, "", false, null);
        TaskHolder.getInstance().submit(chatMessage.getThreadId(), chatMessage, 0);
    }

    /**
     * Shows the message in its open chat, decides on a notification, saves the message, then
     * schedules its timed deletion. The showLocalNotification flag passed to saveChat is false
     * when the chat is open, the message is a headline or the current user sent it. The method is
     * synchronized, so concurrent deliveries are handled one at a time.
     */
    public synchronized void onMessageReceived(final ChatMessage chatMessage, final String senderId) {
        boolean showLocalNotification = true;
        String currentUser = AppPreferences.getInstance().getUserKey();
        // An open chat for this thread shows the message live instead of notifying.
        if (currentChat != null && currentChat.getChatId().equals(chatMessage.getThreadId())) {
            currentChat.insertLocal(chatMessage);
            showLocalNotification = false;
        }

        // When currentJid is set, only messages for another thread notify, and the enabled setting
        // is checked now. When currentJid is blank, every other-user, non-headline message
        // notifies, and the setting is checked on the main thread.
        if (chatMessage instanceof MucHeadlineMessage || currentUser.equals(chatMessage.getSender())) {
            showLocalNotification = false;
        } else if (!StringUtils.isBlank(currentJid)) {
            if (!currentJid.equals(chatMessage.getThreadId()) &&
                    AppPreferences.getInstance().isNotificationsEnabled()) {
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        NotificationHelper.notifyGroupMessages(App.getAppContext(), chatMessage,
                                1L, senderId);
                    }
                });
            }
        } else {
            ThreadUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (AppPreferences.getInstance().isNotificationsEnabled()) {
                        NotificationHelper.notifyGroupMessages(App.getAppContext(), chatMessage,
                                1L, senderId);
                    }
                }
            });
        }

        // Saved after the notification decision, so the store gets the final flag.
        store.saveChat(chatMessage, showLocalNotification, senderId, false);

        // The snapshot records the id, the thread, the send time in milliseconds and the lifetime
        // for the dispatcher.
        MessageSnapshot snapshot = selfDeleteWorker.createSnapshot(chatMessage.getId().toString(),
                chatMessage.getThreadId(), chatMessage.getDate().getTime(),
                chatMessage.getLifetime());

        messageDispatcher.schedule(snapshot, new DeleteScheduler.SnapshotCallback() {
            @Override
            public void onSnapshot(MessageSnapshot msg) {
                if (currentChat == null) {
                    return;
                }
                String chatId = currentChat.getChatId();
                // Applied only when the snapshot's text equals the open chat id.
                if (chatId.equals(msg.getText())) {
                    currentChat.saveLocalProfile(msg);
                }
            }
        });
    }

    @Override
    public void onEventReceived(final FileAttachment attachment) {
        store.saveLocalChatFile(attachment);
        store.getChatByUid(attachment.getRemoteId(), new RealmChatRepository.ChatLoadListener() {
            @Override
            public void onLoaded(final ChatMessage chatMessage) {
                if (currentChat == null) {
                    return;
                }
                if (chatMessage == null) {
                    return;
                }
                if (!currentChat.getChatId().equals(chatMessage.getThreadId())) {
                    return;
                }
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        currentChat.updateLocal(chatMessage);
                    }
                });
            }
        });
    }

    /**
     * Persists the media event and reloads the message keyed by the event's sender value. Unlike
     * onEventReceived, the open chat is updated with no thread comparison.
     */
    public void onChatEvent(MediaItem event) {
        store.persistMessage(event);
        store.getChatByUid(event.getSender(), new RealmChatRepository.ChatLoadListener() {
            @Override
            public void onLoaded(final ChatMessage chatMessage) {
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (currentChat == null) {
                            return;
                        }
                        if (chatMessage == null) {
                            return;
                        }

                        currentChat.updateLocal(chatMessage);
                    }
                });
            }
        });
    }

    /**
     * Sends the resolved text for translation. Language.LOCALE is replaced by the device language
     * code, for example "en" under an English default locale; any other value is sent as its
     * toString. On success, text becomes the response's "text", summary becomes its "to", the
     * state is saved, and the same message object goes to the callback. Errors go to the callback
     * and are tracked as failed translations.
     */
    public void translateMessage(final MentionMessage message, final ResponseCallback<MentionMessage> callback, Language toLanguage) {
        ChatApiService chatApiService = ServiceLocator.getHttpRequestFactory();
        String toLang = toLanguage.toString();
        // Compared by enum name, so LOCALE itself is never sent as the target.
        if (toLanguage.name().equals(Language.LOCALE.name())) {
            toLang = Locale.getDefault().getLanguage();
        }
        chatApiService.new TranslationRequest(message.getResolvedText(), toLang,
                new ResponseCallback<Map<String, String>>() {
                    @Override
                    public void onError(ApiError apiError) {
                        callback.onError(apiError);
                        AnalyticsTracker.getInstance(App.getAppContext()).trackTranslateMessageFailed();
                    }

                    @Override
                    public void onSuccess(Map<String, String> response) {
                        message.setText(response.get("text"));
                        message.setSummary(response.get("to"));
                        store.updateMessageState(message);
                        // A JSONException from the caller's onSuccess is swallowed, so the success
                        // event is still tracked.
                        try {
                            callback.onSuccess(message);
                        } catch (JSONException ignored) {
                        }
                        AnalyticsTracker.getInstance(App.getAppContext()).trackTranslateMessage();
                    }
                }).execute();
    }

    /**
     * Held weakly, so the listener leaves the set once its presenter is collected.
     */
    public void addCallListener(SelectionPresenter selectionListener) {
        groupCallListeners.add(selectionListener);
    }

    /**
     * Replaces the open chat and asynchronously reads its conversation. A muted room marks the
     * presenter muted; an unmuted room leaves the presenter's state as it is. The presenter must
     * be non-null, because its chat id is read right away.
     */
    public void setCurrentChat(MucChatPresenter presenter) {
        this.currentChat = presenter;
        String roomId = currentChat.getChatId();
        store.getChatRoomAsync(roomId, new ResultCallback<Conversation>() {
            @Override
            public void onResult(Conversation chatRoom) {
                if (chatRoom == null) {
                    return;
                }
                if (chatRoom.isMuted()) {
                    currentChat.setMuted(true);
                }
            }
        });
    }

    /**
     * Swaps in a new XMPP manager, scrolls the open chat to the bottom and watches the new auth
     * state. It then asks each call-selection screen to show its selection again.
     */
    public void setRemoteSource(final MucXmppManager newManager) {
        remoteSource = newManager;
        if (currentChat != null) {
            currentChat.scrollToBottom();
        }

        newManager.getAuthState().observeForever(new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean aBoolean) {
                // A null emission carries no state and is ignored; only false changes connected.
                if (aBoolean == null) {
                    return;
                }
                if (aBoolean == false) {
                    connected = false;
                }
            }
        });

        if (groupCallListeners != null && groupCallListeners.size() > 0) {
            for (SelectionPresenter listener : groupCallListeners) {
                listener.showSelection();
            }
        }
    }

    public void addMucInfoListener(MucInfoPresenter mucInfoListener) {
        mucInfoListeners.add(mucInfoListener);
    }

    /**
     * Applies an updated room attachment. The stored room subject is updated from it, and the open
     * chat for that jid refreshes its contact. The tracked info screen gets the room's vCard
     * contact, if one exists.
     */
    public void onUserUpdated(final Attachment attachment) {
        if (attachment == null) {
            return;
        }
        String chatId = attachment.getJid();
        store.updateRoomSubject(chatId, attachment);
        if (currentChat != null && currentChat.getChatId().equals(chatId)) {
            currentChat.refreshContact(attachment);
        }

        if (currentMucInfo != null && currentMucInfo.getRoomJid().equals(chatId)) {
            // Info-screen data comes from the vCard repository, not from the attachment; with no
            // contact, nothing is posted.
            Contact contact = VCardRepositoryProvider.getRepository().getContact(chatId);
            if (contact == null) {
                return;
            }
            currentMucInfo.postRoomInfo(contact);
        }
    }

    /**
     * Same deletion scheduling as for received messages, for a snapshot built by the caller.
     */
    public void scheduleDeletion(MessageSnapshot snapshot) {
        messageDispatcher.schedule(snapshot, new DeleteScheduler.SnapshotCallback() {
            @Override
            public void onSnapshot(MessageSnapshot msg) {
                if (currentChat == null) {
                    return;
                }
                if (currentChat.getChatId().equals(msg.getText())) {
                    currentChat.saveLocalProfile(msg);
                }
            }
        });
    }

    /**
     * Deletes the room through the realm the caller passes, then cancels its system notification.
     */
    public void cancelRoomNotification(Realm realm, String roomId) {
        store.deleteChatRoom(realm, roomId);
        cancelNotification(roomId);
    }

    /**
     * The unread reset is queued at the front of the main Realm queue. The chat list row's count is
     * reset right away, possibly before that transaction runs.
     */
    public void deleteRoom(final String roomId) {
        DefaultRealmThread mainThread = RealmThreads.getMainThread();
        mainThread.postAsyncAtFront(new RealmConsumer() {
            @Override
            public void accept(final Realm realm) {
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        store.resetUnreadAndUpdateBadge(realm, roomId);
                    }
                });
            }
        });
        TaskHolder.getInstance().updateUnreadCount(roomId, 0);
    }

    /**
     * Stores the unread and mention counts for the thread, then passes the same pair to the open
     * chat regardless of which thread it shows.
     */
    public void updateUnreadCount(String threadId, int unreadCount, int mentionCount) {
        store.updateMessageStatus(threadId, 0, unreadCount, mentionCount);
        if (currentChat == null) {
            return;
        }
        currentChat.putIntPair(threadId, unreadCount, mentionCount);
    }

    /**
     * Removes that member from the room in the store, then updates the open chat, each
     * call-selection screen for the room and, through a main-thread reread, each matching info
     * screen.
     */
    public synchronized void onMemberChanged(final String roomJid, MucMember member) {
        // The store is changed before the info-listener reread is posted.
        store.removeRoomParticipant(roomJid, member);
        if (currentChat != null && currentChat.getChatId().equals(roomJid)) {
            currentChat.onMemberUpdated(member);
        }
        if (groupCallListeners != null && groupCallListeners.size() > 0) {
            for (SelectionPresenter listener : groupCallListeners) {
                if (listener.getMucId().equals(roomJid)) {
                    listener.updateMember(member);
                }
            }
        }
        if (mucInfoListeners.size() == 0) {
            return;
        }
        DefaultRealmThread mainThread = RealmThreads.getMainThread();
        synchronized (mucInfoListeners) {
        for (final MucInfoPresenter presenter : mucInfoListeners) {
            if (presenter.getRoomJid().equals(roomJid)) {
                mainThread.postAsync(new RealmConsumer() {
                    @Override
                    public void accept(Realm realm) {
                        MucScanModel room = store.getRoomDetails(realm, roomJid);
                        if (room == null) {
                            return;
                        }

                        List<MucMember> members = room.getParticipants();
                        presenter.setMembers(members);
                    }
                });
            }
        }
        }
    }

    /**
     * Slot 0 starts as a blank model that RoomUpdateRunnable fills with remote members, so the
     * chained callbacks share one reference. The callback fires only if the stored room exists and
     * is not muted, and the source is connected.
     */
    public void loadRoom(final String localJid, final ResultCallback<MucScanModel> callback) {
        final MucScanModel[] results = new MucScanModel[]{new MucScanModel()};
        store.getChatRoomAsync(localJid, new RoomLoadCallback(this, localJid, results, callback));
    }

    /**
     * Every event creates or renames the stored room. An event that is not from a push
     * notification also counts as a join, requests history, starts the affiliate refresh and
     * unmutes the open chat for this room.
     */
    public synchronized void handleRoomEvent(String roomId, String roomName, MucEventSource source) {
        store.createOrUpdateRoom(roomId, roomName);
        if (source != MucEventSource.PushNotification) {
            markRoomJoined(roomId);
            updateAffiliateName(roomId);
            loadAffiliates(roomId);
            if (currentChat != null
                    && currentChat.getChatId().equals(roomId)) {
                currentChat.setMuted(false);
            }
        }
    }

    /**
     * Stores the archive id for the message, and notifies the open chat for this room through
     * putPreference with the value 2.
     */
    public synchronized void onArchived(String roomJid, String archiveId, String dbId) {
        store.updateArchiveId(roomJid, archiveId, dbId);

        if (currentChat != null && currentChat.getChatId().equals(roomJid)) {
            currentChat.putPreference(archiveId, 2);
        }
        Log.i("MUC_REPOSITORY", "Archived: " + dbId);
    }

    public void saveMembers(String chatId, List<MucMember> memberList) {
        store.replaceAffiliates(chatId, memberList);
    }

    public void createRoom(final String roomName, final List<String> users, final String roomImage,
                           final ResponseCallback<String> callback) {
        MucRequests.CreateMuc request = new MucRequests.CreateMuc(roomName, users, new ResponseCallback<String>() {
            @Override
            public void onError(ApiError apiError) {
                callback.onError(apiError);
            }

            @Override
            public void onSuccess(String roomJid) {
                String chatId = roomJid;
                if (!org.jxmpp.util.XmppStringUtils.isBareJid(chatId)) {
                    chatId = roomJid + "@conference.youchat";
                }
                UpdateMucVCardItem updateMucVCardItem;
                if (roomImage != null) {
                    updateMucVCardItem = UpdateMucVCardItem.create(chatId, roomName, roomImage, null);
                } else {
                    updateMucVCardItem = UpdateMucVCardItem.create(chatId, roomName, null, null);
                }

                WorkerProvider.getMessageWorker().enqueue(updateMucVCardItem);
                store.createOrUpdateRoom(chatId, roomName);
                store.setChatHidden(chatId, false);

                final String fChatId = chatId;
                ChatHistoryProvider.getRepository().fetchConferenceHistory(chatId, 0L, new ResultCallback<Set<ChatMessage>>() {
                    @Override
                    public void onResult(Set<ChatMessage> chatMessages) {
                        try {
                            callback.onSuccess(roomJid);
                        } catch (JSONException ignored) {
                        }
                        // Only the first message the set's iterator yields is submitted to
                        // TaskHolder; an empty set submits nothing.
                        if (chatMessages.iterator().hasNext()) {
                            TaskHolder.getInstance().submit(fChatId, chatMessages.iterator().next(), 0);
                        }
                    }
                });
            }
        });
        request.execute();
    }

    public void setRoomFlag(String chatId, boolean muted) {
        store.setChatMuted(chatId, muted);
    }

    @Override
    public void saveChats(final List<ChatMessage> messages) {
        if (messages.isEmpty()) return;
        RealmThreads.getMainThread().executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                store.updateMessagesFromChats(realm, messages);
            }
        });
    }

    /**
     * A null map detaches the open chat. Otherwise only the entry whose room name equals the open
     * chat id is applied: hidden messages with status 8 are removed from view, other hidden ones
     * are skipped, and the rest are inserted. A null message set for that room ends the whole
     * method.
     */
    public void onChatsChanged(Map<ChatRoom, Set<ChatMessage>> chats) {
        if (chats == null) {
            if (currentChat != null) {
                currentChat.onDetach();
            }
            return;
        }
        if (currentChat == null) {
            return;
        }

        for (ChatRoom chatRoom : chats.keySet()) {
            // Room names are compared with the chat id as they are, with no jid completion, unlike
            // onRoomsLoaded.
            if (currentChat.getChatId().equals(chatRoom.getName())) {
                Set<ChatMessage> chatMessages = chats.get(chatRoom);
                if (chatMessages == null) {
                    return;
                }
                for (ChatMessage message : chatMessages) {
                    if (message instanceof HiddenChatMessage) {
                        if (message.getStatus() == 8) {
                            currentChat.removeChatLocally(message.getId().toString());
                        }
                        continue;
                    }
                    currentChat.insertLocal(message);
                }
            }
        }
    }

    @Override
    public List<ChatMessage> loadChats(final List<String> chatIds) {
        final List<ChatMessage> chatList = new ArrayList<>();
        if (chatIds.isEmpty()) return chatList;
        DefaultRealmThread mainThread = RealmThreads.getMainThread();
        try {
            return mainThread.execute(new RealmFunction<List<ChatMessage>>() {
                @Override
                public List<ChatMessage> apply(Realm realm) {
                    return store.getChatsByUids(realm, chatIds);
                }
            });
        } catch (ExecutionException | InterruptedException ignored) {
        }
        return chatList;
    }

    /**
     * Clears the open chat only if it is still this presenter, so a closing screen cannot detach a
     * newer one.
     */
    public void removeCurrentChat(MucChatPresenter chatPresenter) {
        if (currentChat != null && currentChat.equals(chatPresenter)) {
            currentChat = null;
        }
    }

    public synchronized void setCurrentMucInfo(MucInfoPresenter presenter) {
        currentMucInfo = presenter;
    }

    /**
     * Two-count variant: saves the unread count and passes it to the open chat through
     * putPreference, with no thread comparison.
     */
    public void updateUnreadCount(String threadId, int unreadCount) {
        store.updateUnreadCount(threadId, 0, unreadCount);
        if (currentChat == null) {
            return;
        }
        currentChat.putPreference(threadId, unreadCount);
    }

    /**
     * Only affiliation value 2 is handled: that member is added to the room and the room's screens
     * are refreshed. Any other value is ignored.
     */
    public synchronized void onAffiliateUpdate(String roomJid, MucMember affiliate) {
        if (affiliate.getAffiliation() != 2) {
            return;
        }
        // Stored before refreshRoom posts its reread, so the reread can include the new
        // participant.
        store.addRoomParticipant(roomJid, affiliate);
        refreshRoom(roomJid);
    }

    /**
     * Reads stored room details; AffiliatesLoadCallback reports them, then chains a conversation
     * check and, when connected, a remote member load that reports again. The callback can
     * therefore run twice: first with the stored model, then with the remotely filled one.
     */
    public void loadRoomAsync(String roomJid, ResultCallback<MucScanModel> callback) {
        final MucScanModel[] results = new MucScanModel[]{new MucScanModel()};
        store.getRoomDetailsAsync(roomJid, new AffiliatesLoadCallback(this, results, callback, roomJid));
    }

    /**
     * The subject argument is used as a message id: it is removed from the open chat, deleted from
     * the store, and its scheduled deletion is cancelled.
     */
    public void setRoomSubject(String roomJid, String subject) {
        if (currentChat != null
                && currentChat.getChatId().equals(roomJid)) {
            currentChat.removeChatLocally(subject);
        }
        store.deleteMessage(roomJid, subject);
        messageDispatcher.cancel(subject);
    }

    /**
     * Persists the mute flag, mirrors it into TaskHolder, and posts the result to each info screen
     * for this room on the main Realm thread.
     */
    public void setMuted(final String roomId, final boolean enabled) {
        store.setChatMuted(roomId, enabled);
        TaskHolder.getInstance().setTaskMuted(roomId, enabled);

        if (mucInfoListeners.isEmpty()) {
            return;
        }
        DefaultRealmThread mainThread = RealmThreads.getMainThread();
        synchronized (mucInfoListeners) {
        for (final MucInfoPresenter presenter : mucInfoListeners) {
            if (presenter.getRoomJid().equals(roomId)) {
                mainThread.postAsync(new RealmConsumer() {
                    @Override
                    public void accept(Realm realm) {
                        presenter.onPublishResult(roomId, enabled);
                    }
                });
            }
        }
        }
    }

    /**
     * Clears stored online status and forgets joined rooms, so the next round of joins counts from
     * zero toward memberCount.
     */
    public void clearCache() {
        store.clearOnlineStatus();
        synchronized (joinedRooms) {
            joinedRooms.clear();
        }
    }

    public void updateMessage(ChatMessage message) {
        store.saveChatWithCallback(message, true, "", false, null);
    }

    public void setRoomOwner(String roomJid, String archiveId) {
        store.updateAttachmentPath(roomJid, archiveId);
        store.getChatByUid(roomJid, new RealmChatRepository.ChatLoadListener() {
            @Override
            public void onLoaded(ChatMessage chatMessage) {
                if (currentChat == null) {
                    return;
                }
                currentChat.updateLocal(chatMessage);
            }
        });
    }

    /**
     * Loads the stored message and returns if it is unknown. When removePreview is false, the
     * message is saved with a fixed lifetime and dropped from view; when it is true, the message
     * is sent through sendMessageNow.
     */
    public void handleMessageAction(String messageId, boolean removePreview) {
        ChatMessage chatMessage = store.getMessageByUid(messageId);
        if (chatMessage == null) {
            return;
        }
        if (!removePreview) {
            storeAndShowMessage(chatMessage);
        } else {
            sendMessageNow(chatMessage);
        }
    }

    /**
     * Syncs the room list, records its size as the expected join count and requests history for
     * every room. An empty list leaves memberCount unchanged.
     */
    public void onRoomsLoaded(List<ChatRoom> rooms) {
        store.syncRoomList(rooms);
        String currentUser = AppPreferences.getInstance().getUserKey();
        if (rooms.size() > 0) {
            String lastRoom = rooms.get(rooms.size() - 1).getName();
            memberCount = rooms.size();
        }
        List<String> roomIds = new ArrayList<>();
        for (ChatRoom room : rooms) {
            roomIds.add(room.getName());
        }

        for (ChatRoom room : rooms) {
            updateAffiliateName(room.getName());
        }
        // The open chat is muted when its room is no longer in the list
        if (currentChat != null) {
            String onlineChat = currentChat.getChatId();
            boolean found = false;
            for (ChatRoom room : rooms) {
                String roomName = room.getName();
                if (!org.jxmpp.util.XmppStringUtils.isBareJid(roomName)) {
                    roomName = org.jxmpp.util.XmppStringUtils.completeJidFrom(roomName, "conference.youchat");
                }
                if (onlineChat.equals(roomName)) {
                    found = true;
                    break;
                }
            }

            // setMuted(!found) also unmutes the open chat when its room is present.
            if (currentChat != null) {
                currentChat.setMuted(!found);
            }
        }
    }

    public synchronized void clearCurrentMucInfo() {
        currentMucInfo = null;
    }

    /**
     * Same steps as sendMessage, including createContentItem.
     */
    public void sendMessageNow(ChatMessage chatMessage) {
        AnalyticsTracker.getInstance(App.getAppContext()).trackMessageSent(chatMessage);

        chatMessage.setReadDate(new Date());
        chatMessage.setArchiveId(String.valueOf(new Date().getTime()));
        chatMessage.setOutgoing(true);
        chatMessage.setGroup(true);

        PipelineItem item = WorkerProvider.getAttachmentWorker().createContentItem(chatMessage);
        if (item == null) {
            return;
        }
        WorkerProvider.getMessageWorker().enqueue(item);

        store.saveChatWithCallback(chatMessage, false, "", false, null);
        TaskHolder.getInstance().submit(chatMessage.getThreadId(), chatMessage, 0);
    }

    /**
     * Returns LiveData that is filled once the room details load. A participant is included when
     * its contact's display name, lowercased, starts with the lowercased query. Participants with
     * no contact or no display name are skipped.
     */
    public LiveData<List<MucMember>> searchMembers(String roomJid, final String name) {
        final String searchName = name.toLowerCase();
        final MutableLiveData<List<MucMember>> results = new MutableLiveData<>();
        store.getRoomDetailsAsync(roomJid, new ResultCallback<MucScanModel>() {
            @Override
            public void onResult(MucScanModel chatRoom) {
                List<MucMember> members = new ArrayList<>();
                Realm realm = RealmUtil.getContactRealm();
                try {
                    for (MucMember affiliate : chatRoom.getParticipants()) {
                        RealmQuery<Attachment> query = realm.where(Attachment.class);
                        // Participants are matched to contacts by comparing their jid with the
                        // Attachment username.
                        Attachment contact = query.equalTo("username", affiliate.getJid()).findFirst();
                        if (contact == null) {
                            continue;
                        }
                        if (contact.getDisplayName() != null && contact.getDisplayName().toLowerCase().startsWith(searchName)) {
                            members.add(affiliate);
                        }
                    }
                    results.postValue(members);
                } finally {
                    // The contact realm is opened on the callback's thread and closed even if a
                    // lookup throws.
                    realm.close();
                }
            }
        });
        return results;
    }

    /**
     * Returns null for a missing or muted room; otherwise builds a MucRoom from the stored jid.
     */
    public MucRoom getRoomInfo(String roomId) {
        Conversation room;
        try (Realm realm = RealmUtil.getChatRealm()) {
            room = store.findChatRoom(realm, roomId);
            if (room == null || room.isMuted()) {
                return null;
            }
        }
        MucRoomFactory mucRoomFactory = new MucRoomFactory();
        return mucRoomFactory.createRoom(room.getJid());
    }

    /**
     * Passes the current user's key, not the nickname argument, to setNickname, so the current
     * user is the member removed from the room.
     */
    public void updateNickname(String roomId, String nickname) {
        String newNickname = AppPreferences.getInstance().getUserKey();
        setNickname(roomId, newNickname);
    }

    /**
     * Treats jid as a member to drop; blank input returns at once. A non-bare name gets the
     * "youchat" domain, so "user1" becomes "user1@youchat". After removal from the stored
     * affiliates, the current user's own removal mutes the open chat and ends any call in this
     * room. Call-selection screens then drop the member, and info screens get the reread member
     * list.
     */
    public void setNickname(final String chatId, String jid) {
        if (StringUtils.isBlank(jid)) return;
        String roomMember = jid;
        if (!org.jxmpp.util.XmppStringUtils.isBareJid(roomMember)) {
            roomMember = org.jxmpp.util.XmppStringUtils.completeJidFrom(roomMember, "youchat");
        }
        store.removeAffiliate(chatId, roomMember);
        String user = AppPreferences.getInstance().getUserKey();
        if (currentChat != null
                && currentChat.getChatId().equals(chatId)
                && user.equals(roomMember)) {
            currentChat.setMuted(true);
        }
        if (user.equals(roomMember)) {
            endGroupCallIfActive(chatId);
        }

        if (groupCallListeners != null && groupCallListeners.size() > 0) {
            for (SelectionPresenter listener : groupCallListeners) {
                if (listener.getMucId().equals(chatId)) {
                    listener.removeSelected(roomMember);
                }
            }
        }

        if (mucInfoListeners.isEmpty()) {
            return;
        }
        // Unlike refreshRoom, one task rereads the room and updates every matching info screen,
        // taking the set's lock on the main Realm thread.
        RealmThreads.getMainThread().postAsync(new RealmConsumer() {
            @Override
            public void accept(Realm realm) {
                MucScanModel room = store.getRoomDetails(realm, chatId);
                if (room == null) {
                    return;
                }

                List<MucMember> members = room.getParticipants();
                synchronized (mucInfoListeners) {
                for (MucInfoPresenter infoPresenter : mucInfoListeners) {
                    if (infoPresenter.getRoomJid().equals(chatId)) {
                        infoPresenter.setMembers(members);
                    }
                }
                }
            }
        });
    }

    /**
     * Answers from the store's active flag, not from joinedRooms.
     */
    public boolean isRoomJoined(String roomJid) {
        return store.isRoomActive(roomJid);
    }

    /**
     * When this is null or blank, onMessageReceived notifies for every thread.
     */
    public void setCurrentJid(String currentJid) {
        this.currentJid = currentJid;
    }

    /**
     * The size check runs before the put. With memberCount 3, the broadcast fires when two rooms
     * are already recorded and the call for the third arrives.
     */
    public void markRoomJoined(String roomJid) {
        synchronized (joinedRooms) {
            // Broadcasts the connection change when the last room joins
            if (joinedRooms.size() == (memberCount - 1)) {
                notifyConnectionChanged();
            }
            joinedRooms.put(roomJid, true);
        }
    }

    public void leaveRoomFully(String roomId) {
        store.deleteChatData(roomId);
        cancelNotification(roomId);
        TaskHolder.getInstance().removeByJid(roomId);
    }

    public void setRoomActive(String roomJid) {
        store.setChatHidden(roomJid, false);
    }
}
