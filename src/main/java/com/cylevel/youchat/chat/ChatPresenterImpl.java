/*
 * Runs one open chat conversation. It connects a chat repository, a message pager, a delete use
 * case and session settings to a view, and turns user actions into repository and pager calls:
 * copy, reply, delete, translate, forward, favorite and draft edits. Lifecycle calls come in
 * pairs: initialize registers the listener and opens the vCard, roster and chat-state
 * subscriptions, and pause undoes them; start subscribes the chat and registers a connection
 * broadcast receiver, and release undoes that. Selection is a shared list of message UUIDs, and
 * emptying it through toggleSelection, removeFromSelection or stopSync also finishes the view's
 * action mode. Work arriving from subscriptions or background threads is posted to the main thread
 * before it touches the view.
 */
package com.cylevel.youchat.chat;

import android.app.NotificationManager;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.cylevel.youchat.App;
import com.cylevel.youchat.R;
import com.cylevel.youchat.api.ApiError;
import com.cylevel.youchat.api.http.ResponseCallback;
import com.cylevel.youchat.api.chatstate.ChatStateManager;
import com.cylevel.youchat.api.chatstate.ChatStateManagerHolder;
import com.cylevel.youchat.chat.messages.BaseMessageBinder;
import com.cylevel.youchat.chat.cache.ChatCacheManager;
import com.cylevel.youchat.chat.cache.ChatCacheProvider;
import com.cylevel.youchat.chat.template.MessageTemplate;
import com.cylevel.youchat.chat.domain.delete.DeleteInteractor;
import com.cylevel.youchat.chat.domain.delete.DeleteType;
import com.cylevel.youchat.chat.favorites.type.MessageHolder;
import com.cylevel.youchat.chats.list.ChatListManager;
import com.cylevel.youchat.chats.list.ConversationItem;
import com.cylevel.youchat.roster.task.TaskHolder;
import com.cylevel.youchat.core.callback.DefaultCallback;
import com.cylevel.youchat.data.chat.CallMessage;
import com.cylevel.youchat.data.chat.ChatMessage;
import com.cylevel.youchat.data.chat.FileMessage;
import com.cylevel.youchat.data.chat.MediaGroupMessage;
import com.cylevel.youchat.data.chat.MediaItem;
import com.cylevel.youchat.data.chat.MentionMessage;
import com.cylevel.youchat.favorites.data.FavoritesException;
import com.cylevel.youchat.favorites.data.FavoritesService;
import com.cylevel.youchat.favorites.domain.Favorite;
import com.cylevel.youchat.favorites.domain.FavoriteStore;
import com.cylevel.youchat.favorites.domain.file.FavoriteBuilder;
import com.cylevel.youchat.favorites.domain.sending.FavoriteMessageBuilder;
import com.cylevel.youchat.message.Attachment2;
import com.cylevel.youchat.message.Channel;
import com.cylevel.youchat.realmthread.RealmConsumer;
import com.cylevel.youchat.realmthread.RealmThreads;
import com.cylevel.youchat.messages.paging.ChatSessionApi;
import com.cylevel.youchat.messages.paging.MessagePager;
import com.cylevel.youchat.messages.paging.WorkerProvider;
import com.cylevel.youchat.messenger.domain.workers.DuplicateMediaPipelineItem;
import com.cylevel.youchat.muc.MucProvider;
import com.cylevel.youchat.roster.manager.RosterHolder;
import com.cylevel.youchat.roster.RosterChange;
import com.cylevel.youchat.roster.RosterContact;
import com.cylevel.youchat.spam.SpamReportDialog;
import com.cylevel.youchat.dto.ServiceHolder;
import com.cylevel.youchat.util.AppPreferences;
import com.cylevel.youchat.util.AudioPlayer;
import com.cylevel.youchat.util.FileUtils;
import com.cylevel.youchat.util.NetworkUtil;
import com.cylevel.youchat.util.StringUtils;
import com.cylevel.youchat.util.ThreadUtils;
import com.cylevel.youchat.util.analytics.AnalyticsTracker;
import com.cylevel.youchat.vcard2.VCardRepositoryProvider;
import com.cylevel.youchat.vcard2.model.Contact;
import com.rockerhieu.emojicon.emoticon.Emoticon;

import io.reactivex.FlowableSubscriber;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.realm.Realm;
import io.realm.RealmQuery;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jxmpp.util.XmppStringUtils;
import org.reactivestreams.Subscription;

public class ChatPresenterImpl implements ChatPresenter {

    /**
     * Repository-resolved key for the recipient, computed once in the constructor; subscriptions,
     * drafts, the notification id and unread counts use it.
     */
    private final String chatId;
    /**
     * Raw recipient address as passed in; getChatId returns this value, not chatId.
     */
    private final String jid;
    private ChatRepository2 repository;
    private LocalBroadcastManager localBroadcastManager;
    private ChatView view;
    private DeleteInteractor deleteUseCase;
    private Context context;
    private MessagePager messageStore;
    private ChatSessionApi settings;
    private Contact currentProfile;
    /**
     * Reply holder set through setReplyHolder; the previous holder is cleared before it is
     * replaced.
     */
    private MessageHolder attachment;
    private Disposable userVCardSubscription;
    /**
     * Subscription to the roster change stream; pause cancels it and sets it to null so
     * subscribeMessages can subscribe again.
     */
    private Subscription messageSubscription;
    private Disposable chatStateSubscription;
    /**
     * Selected message UUIDs in insertion order; an empty list means selection mode is off.
     */
    private ArrayList<UUID> selectedIds = new ArrayList<>();
    private ChatStateManager presenceService;
    private ChatCacheManager draftStore;
    private ChatListener listener;
    /**
     * On a "connection.changed" broadcast, and only while the view reports refreshing, sets
     * refreshing to whether the network is disconnected.
     */
    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (view.isRefreshing()) {
                view.setRefreshing(!NetworkUtil.isNetworkConnected());
            }
        }
    };

    public ChatPresenterImpl(Context context, String recipient, ChatView view,
                          ChatRepository2 repository,
                          DeleteInteractor removeUseCase,
                          ChatSessionApi settings,
                          ChatListener listener,
                          MessagePager messageStore) {
        new DefaultCallback() {};
        this.jid = recipient;
        this.context = context;
        this.repository = repository;
        // Needs repository assigned first; the resolved value becomes the chat key used by later
        // calls.
        chatId = repository.resolveJid(recipient);
        this.view = view;
        // The view gets its presenter reference during construction, before any lifecycle call.
        view.setPresenter(this);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(context);
        this.deleteUseCase = removeUseCase;
        this.messageStore = messageStore;
        // The pager is bound to the view here, so items added through displayMessage reach the
        // view.
        messageStore.attach(view);
        this.settings = settings;
        this.listener = listener;
        presenceService = ChatStateManagerHolder.getInstance();
        draftStore = ChatCacheProvider.getManager();
    }

    @Override
    public LiveData<Boolean> getConnectionState() {
        // Returns the repository's loading LiveData unchanged.
        return repository.observeLoading();
    }

    @Override
    public void openProfile(Context context) {
        // Inside MainChatActivity the profile is shown by setting the nickname on the activity's
        // MainMenuViewModel; any other context launches ProfileViewActivity.
        if (isMainChatActivity(context)) {
            ViewModelProviders.of((MainChatActivity)context).get(MainMenuViewModel.class)
                    .setNickname(jid);
            return;
        }
        ProfileViewActivity.start(context, jid, true);
    }

    @Override
    public void copyMessage(Context context, ChatMessage message) {
        // Only mention messages carry text to copy; any other type returns without touching the
        // clipboard.
        if (!(message instanceof MentionMessage)) {
            return;
        }
        String content = ((MentionMessage)message).getResolvedText();
        ClipboardManager clipboard = (ClipboardManager) context
                .getSystemService(Context.CLIPBOARD_SERVICE);
        // getSystemService can return null, and then nothing is copied.
        if (clipboard == null) {
            return;
        }
        ClipData clip = ClipData.newPlainText("label", content);
        clipboard.setPrimaryClip(clip);
    }

    @Override
    public void setReplyHolder(MessageHolder adapter) {
        if (attachment != null) {
            attachment.clear();
        }
        attachment = adapter;
    }

    @Override
    public void markAsRead(ChatMessage item) {
        // Only messages whose bare sender address equals jid and whose status is not already 4 are
        // marked; anything else returns early.
        String from = XmppStringUtils.parseBareAddress(item.getSender());
        if (!from.equals(jid)
                || item.getStatus() == 4) {
            return;
        }
        item.setStatus(4);

        // Call messages are marked in memory only; the repository status update is skipped for
        // them, but the unread count is still reset to 0.
        if (!(item instanceof CallMessage)) {
            repository.updateStatus(jid, item.getId().toString());
        }
        TaskHolder.getInstance().updateUnreadCount(chatId, 0);
    }

    @Override
    public void toggleSelection(ChatMessage chatMessage, BaseMessageBinder holder) {
        // Toggles membership; when the last id is removed, stopSync ends selection mode.
        if (selectedIds.contains(chatMessage.getId())) {
            selectedIds.remove(chatMessage.getId());
        } else {
            selectedIds.add(chatMessage.getId());
        }
        if (selectedIds.size() == 0) {
            stopSync();
        }
    }

    @Override
    public void deleteMessage(final ChatMessage item, boolean isStar) {
        String currentUserKey = AppPreferences.getInstance().getUserKey();
        // With isStar true the delete type takes the current user's key and execute receives jid;
        // with isStar false the two values swap places.
        DeleteType type = DeleteType.privateFor(isStar, isStar ? currentUserKey : jid);

        LiveData<com.cylevel.youchat.chat.delete.Result<Void>> result =
                deleteUseCase.execute(item, type, isStar ? jid : currentUserKey);
        // Observed with the view as lifecycle owner, so LiveData delivers results only while that
        // owner is active; null results are skipped.
        result.observe(view, new Observer<com.cylevel.youchat.chat.delete.Result<Void>>() {
            @Override
            public void onChanged(@Nullable com.cylevel.youchat.chat.delete.Result<Void> result) {
                if (result == null) {
                    return;
                }
                if (result.isSuccess()) {
                    // After a successful delete the listener receives the id string, then the
                    // progress indicator is hidden.
                    getListener().forwardRequest(item.getId().toString());
                    view.hideProgress();
                } else {
                    view.showError(result.getError());
                }
            }
        });
    }

    @Override
    public void reportSpam(ChatMessage messageItem, FragmentManager fragmentManager) {
        // Text defaults to "media content" unless the message is a mention, which supplies its
        // resolved text.
        if (messageItem == null) {
            return;
        }
        String text = "media content";
        if (messageItem instanceof MentionMessage) {
            text = ((MentionMessage)messageItem).getResolvedText();
        }
        Contact contact = VCardRepositoryProvider.getRepository().findContact(messageItem.getSender());
        // Uses the contact's display name when the vCard repository has one; otherwise it formats
        // the resource part of the sender address.
        String userName = contact != null
                ? contact.getDisplayName()
                : StringUtils.formatName(XmppStringUtils.parseResource(messageItem.getSender()));
        SpamReportDialog dialog = SpamReportDialog.newInstance(messageItem.getSender(), userName, text);
        dialog.show(fragmentManager, "SpamReport");
    }

    @Override
    public void translate(final MentionMessage messageItem, BaseMessageBinder holder, Language language) {
        // The item is shown at priority 1 before the request. Success raises it to 2 with the
        // returned text and summary. An error sets it to 1000 and marks the translation failed and
        // no longer in progress.
        final com.cylevel.youchat.message.ChatMessage uiItem = com.cylevel.youchat.message.ChatMessage.fromDomain(messageItem);
        uiItem.setPriority(1);
        messageStore.updateItem(uiItem);
        ResponseCallback<MentionMessage> callback = new ResponseCallback<MentionMessage>() {
            @Override
            public void onSuccess(MentionMessage result) {
                uiItem.setPriority(2);
                uiItem.setQuotedText(result.getText());
                uiItem.setRawPayload(result.getSummary());
                messageStore.updateItem(uiItem);
            }

            @Override
            public void onError(ApiError error) {
                // Only the error path changes the domain message's translation flags; the success
                // path updates only the UI item.
                messageItem.setTranslating(false);
                messageItem.setTranslationFailed(true);
                uiItem.setPriority(1000);
                messageStore.updateItem(uiItem);
            }
        };
        // The request is sent with the chosen language; both callbacks update the uiItem captured
        // above through the pager.
        repository.sendMentionMessage(messageItem, callback, language);
    }

    @Override
    public void setReplyMessageId(String chatId) {
        // Stores the id, then restoreChatItem shows the matching reply preview or clears it when
        // the id is null.
        settings.setReplyMessageId(chatId);
        restoreChatItem();
    }

    @Override
    public void sendFavorite(String favoriteId, long timesForDelete) {
        FavoriteMessageBuilder builder = new FavoriteMessageBuilder(favoriteId);
        builder.setJid(jid);
        // The recipient is resolved from jid; build returns null when no message can be made, and
        // then nothing is shown or saved.
        builder.resolveRecipient();
        ChatMessage item = builder.build();
        if (item == null) {
            return;
        }
        item.setLifetime(timesForDelete);
        // getReplyMessageId reads the stored message id, so it must run before setMessageId(null).
        // Swapped, the thread name would be null.
        item.setThreadName(getReplyMessageId());
        settings.setReplyMessageId((String) null);
        // The message is added to the pager before it is saved, so it appears right away.
        displayMessage(item);
        repository.saveMessage(item);
    }

    @Override
    public void processPaths(ArrayList<String> paths) {
        // Converts the list to an array and passes it to FileUtils for media scanning.
        FileUtils.scanMediaFiles(paths.toArray(new String[0]));
    }

    @Override
    public void setPendingIds(List<String> recipients) {
        // Forwards every selected message to each recipient; with no selection it returns before
        // any repository call.
        if (selectedIds.isEmpty()) {
            return;
        }

        ArrayList<String> ids = new ArrayList<>(selectedIds.size());
        for (UUID id : selectedIds) {
            ids.add(id.toString());
        }
        // Selected ids are reloaded from the repository; if none of them are found, nothing is
        // sent and the selection is kept.
        List<ChatMessage> messages = repository.loadChats(ids);
        if (messages.isEmpty()) {
            return;
        }
        ArrayList<ChatMessage> filteredMessages = new ArrayList<>(messages);
        Collections.sort(filteredMessages, new Comparator<ChatMessage>() {
            @Override
            public int compare(ChatMessage item1, ChatMessage item2) {
                if (item1.getDate() != null && item2.getDate() != null) {
                    return item1.getDate().compareTo(item2.getDate());
                }
                // In the case when one/both messages have null date
                // we defaults that both messages are the same date
                return 0;
            }
        });

        // Originals that are files or media groups qualify; their copies are collected in
        // forwardMessage and take the store path below.
        final List<ChatMessage> savedToStoreMessages = filterSupported(filteredMessages);
        final ArrayList<ChatMessage> forwardMessage = new ArrayList<>();
        final ArrayList<ChatMessage> allMessages = new ArrayList<>();
        for(String receiver: recipients) {
            // Dates count up from now minus the message count. With 3 messages and now = 1000, the
            // copies get dates 997, 998 and 999, so the sorted order is kept and every copy is
            // dated before now; the counter restarts for each recipient.
            long timeCounter = new Date().getTime() - filteredMessages.size();
            for (ChatMessage message : filteredMessages) {
                ChatMessage copy = prepareOutgoingMessage(message);
                copy.setDate(new Date(timeCounter));
                // The read date gets the same value as the date, then the counter is incremented
                // for the next copy.
                copy.setReadDate(new Date(timeCounter++));

                // Receivers containing "@conference.youchat" keep their raw address as the
                // thread id. All others take the resolveJid result.
                String recipient = repository.resolveJid(receiver);
                if (receiver.contains("@conference.youchat")) {
                    recipient = receiver;
                }

                copy.setThreadId(recipient);
                copy.setRecipient(receiver);
                allMessages.add(copy);
                // Membership is tested on the original, because forwardMessage holds copies.
                if (savedToStoreMessages.contains(message)) {
                    forwardMessage.add(copy);
                }
                // Only copies addressed to the open chat are shown at once; copies for other chats
                // are only sent or saved.
                if (receiver.equals(jid)) {
                    displayMessage(copy);
                }
            }
        }

        // Selection is cleared and action mode finished before any copy is sent or saved.
        stopSync();

        // Copies are routed four ways. Media copies whose thread id equals the recipient go
        // through the MUC repository with analytics; other media copies go to saveToStore.
        // Non-media copies with a matching thread id are sent at once; the rest are saved.
        for (ChatMessage message : allMessages) {
            // Save media file messages to message files store.
            if (forwardMessage.contains(message)) {
                if (isOwnMessage(message)) {
                    MucProvider.getRepository().sendMessageVia(message, AnalyticsTracker.getInstance(App.getAppContext()));
                } else {
                    repository.saveToStore(message);
                }
            } else if (isOwnMessage(message)) {
                MucProvider.getRepository().sendMessageNow(message);
            } else {
                repository.saveMessage(message);
            }
        }

        // One pipeline item is enqueued carrying the ids of every media copy for all recipients,
        // with a count equal to their number.
        if (!savedToStoreMessages.isEmpty()) {
            ArrayList<String> mids = new ArrayList<>();
            for (ChatMessage item : forwardMessage) {
                mids.add(item.getId().toString());
            }
            DuplicateMediaPipelineItem item =
                    DuplicateMediaPipelineItem.create(mids, mids.size(), true);
            WorkerProvider.getMessageWorker().enqueue(item);
        }
    }

    @Override
    public String getReplyMessageId() {
        return settings.getReplyMessageId();
    }

    @Override
    public void initialize(Context context) {
        // Registers the listener, so repository events for this chat reach it until pause removes
        // it.
        repository.addListener(listener);
        // Each subscription helper returns early when its field is already set, so a second
        // initialize does not subscribe twice.
        subscribeVCards();
        subscribeMessages();
        subscribeChatStates();
        loadProfile();
        NotificationManager nm = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            // Cancels the notification whose id is chatId.hashCode().
            nm.cancel(chatId.hashCode());
        }
        ServiceHolder.getDeleteScheduler().prepare(jid);
        settings.getAttachments().start();
    }

    @Override
    public void addToFavorites(ChatMessage message) {
        // Needs the contact profile; until loadProfile has found it, nothing is added.
        if (currentProfile == null) {
            return;
        }

        final String mid = message.getId().toString();
        List<String> ids = new ArrayList<>(1);
        ids.add(mid);
        // The favorite is built from the stored copy of the message, reloaded by its id; a missing
        // message or a null builder result ends the call.
        List<ChatMessage> messages = repository.loadChats(ids);
        if (messages.isEmpty()) {
            return;
        }
        ChatMessage copy = messages.get(0);

        Favorite result = new FavoriteBuilder(currentProfile.getId())
                .fromSnapshot(new FavoriteItemFactory().createFavorite(currentProfile.getId(), copy));
        if (result == null) {
            return;
        }

        FavoritesService service = FavoriteStore.getInstance();
        // A one-off single-thread executor runs the add; shutdown lets the submitted task finish
        // and then ends the thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(createAddFavoriteTask(service, result));
        executor.shutdown();
    }

    @Override
    public void setDraft(String text) {
        ChatListManager manager = TaskHolder.getInstance();
        ConversationItem item = manager.getChatByJid(chatId);
        MessageTemplate template;
        // A non-empty text is saved as a draft dated now, and a chat is created when the chat list
        // has no entry for chatId.
        if (text != null && text.length() > 0) {
            template = new MessageTemplate(chatId, text, new Date());
            draftStore.saveDraft(template);
            if (item == null) {
                repository.createChat(chatId, jid);
            }
        } else {
            // Empty or null text deletes the draft and keeps the date of the chat's last message,
            // or null when there is none.
            draftStore.deleteDraft(chatId);
            Date date = null;
            if (item != null && item.getLastMessage() != null) {
                date = item.getLastMessage().getDate();
            }
            template = new MessageTemplate(chatId, "", date);
        }

        // In both cases the chat list's last-message entry shows the template's text and date.
        manager.updateLastMessage(template.getKey(), template.getText(), template.getDate());
    }

    @Override
    public void setSelectedIds(List<String> messages) {
        // Each string must parse as a UUID, or UUID.fromString throws IllegalArgumentException;
        // ids are appended without a duplicate check.
        for (String message: messages) {
            selectedIds.add(UUID.fromString(message));
        }
    }

    @Override
    public String getChatId() {
        return jid;
    }

    @Override
    public void pause(Context context) {
        // Each subscription is released and its field set to null, so a later initialize
        // subscribes again; chat-state tracking for jid stops as well.
        repository.removeListener(listener);
        if (userVCardSubscription != null) {
            userVCardSubscription.dispose();
            userVCardSubscription = null;
        }
        if (messageSubscription != null) {
            messageSubscription.cancel();
            messageSubscription = null;
        }
        if (chatStateSubscription != null) {
            chatStateSubscription.dispose();
            chatStateSubscription = null;
        }
        if (presenceService != null) {
            presenceService.stopTracking(jid);
        }
    }

    @Override
    public void removeFromSelection(String nativeId) {
        // Removes the id, ends selection mode if none remain, and stops audio playback if this
        // message is the one playing.
        selectedIds.remove(UUID.fromString(nativeId));
        if (selectedIds.size() == 0) {
            stopSync();
        }
        clearCurrentChat(nativeId);
    }

    @Override
    public boolean isSelected(ChatMessage item) {
        return selectedIds.contains(item.getId());
    }

    @Override
    public File getCaption() {
        // Null until a profile has been loaded.
        return currentProfile == null ? null : new File(currentProfile.getAvatarPath());
    }

    @Override
    public void start(Context context) {
        // Subscribes by the resolved key; release unsubscribes with the same key.
        repository.subscribe(chatId);
        view.setRefreshing(!NetworkUtil.isNetworkConnected());
        localBroadcastManager.registerReceiver(connectionReceiver,
                new IntentFilter("connection.changed"));
        // Checks the network again after the receiver is registered, in case the state changed in
        // between.
        if (view.isRefreshing()) {
            view.setRefreshing(!NetworkUtil.isNetworkConnected());
        }
    }

    @Override
    public MessageHolder getReplyHolder() {
        return attachment;
    }

    @Override
    public void release(Context context) {
        // Reverses start and also stops any audio that is playing.
        repository.unsubscribe(chatId);
        localBroadcastManager.unregisterReceiver(connectionReceiver);
        AudioPlayer.getInstance().stop();
    }

    @Override
    public ChatSessionApi getMessageSender() {
        return settings;
    }

    @Override
    public LiveData<Map<Map<String, String>, Emoticon[]>> getEmoticons() {
        // The LiveData is returned empty and filled later from the privacy Realm thread with
        // channels whose status is 3 or 4.
        MutableLiveData<Map<Map<String, String>, Emoticon[]>> live = new MutableLiveData<>();
        RealmThreads.getPrivacyThread().postAsync(new RealmConsumer() {
            @Override
            public void accept(Realm realm) {
                Map<Map<String, String>, Emoticon[]> groupedData = new HashMap<>();
                RealmQuery<Channel> query = realm.where(Channel.class);
                query.equalTo("status", 3);
                query.or();
                query.equalTo("status", 4);

                // copyFromRealm detaches the results, so they can be read after the Realm call
                // ends.
                List<Channel> items = realm.copyFromRealm(query.findAll());
                for (Channel channel : items) {
                    Map<String, String> keyMap = new HashMap<>(1);
                    // Each map key is a one-entry map from the channel's key text to its alias
                    // name; the value is one Emoticon per channel item, in item order.
                    keyMap.put(channel.getKeyText(), channel.getAliasName());
                    Emoticon[] emoticons = new Emoticon[channel.getItemsList().size()];
                    int idx = 0;
                    for (Attachment2 attachment : channel.getItemsList()) {
                        Emoticon emoticon = new Emoticon(attachment.getThumbnailUrl(), attachment.getFilePath(),
                                attachment.getDisplayTitle());
                        emoticons[idx] = emoticon;
                        idx++;
                    }
                    groupedData.put(keyMap, emoticons);
                }
                // postValue is used because this code runs off the main thread.
                live.postValue(groupedData);
            }
        });
        return live;
    }

    @Override
    public ArrayList<String> getSelectedIds() {
        // Returns a new list of strings, so changes to it leave the selection unchanged.
        ArrayList<String> ids = new ArrayList<>();
        for (UUID uuid: selectedIds) {
            ids.add(uuid.toString());
        }
        return ids;
    }

    @Override
    public boolean isSelectionMode() {
        return selectedIds.size() > 0;
    }

    @Override
    public int getSelectedCount() {
        return selectedIds.size();
    }

    @Override
    public String getDraft() {
        // Returns an empty string when no draft is stored for chatId.
        MessageTemplate draft = draftStore.getDraft(chatId);
        if (draft == null) {
            return "";
        }
        return draft.getText();
    }

    @Override
    public void refresh() {
        // Marks the chat as read through the repository, using the resolved key.
        repository.markRead(chatId);
    }

    /*
        Private methods
     */

    private void clearCurrentChat(String id) {
        AudioPlayer player = AudioPlayer.getInstance();
        // Stops the player only when its current id equals the given id; a null id never matches.
        if (player.onStart() != null && id != null
                && player.onStart().equals(id)) {
            player.stop();
        }
    }

    private boolean isOwnMessage(ChatMessage message) {
        // True when the thread id equals the recipient, as for conference receivers, whose raw
        // address is kept as the thread id, or when resolveJid returns the address unchanged.
        return message.getThreadId().equals(message.getRecipient());
    }

    private void displayMessage(ChatMessage message) {
        // Converts the domain message to a UI item and appends it to the pager.
        com.cylevel.youchat.message.ChatMessage item = com.cylevel.youchat.message.ChatMessage.fromDomain(message);
        messageStore.addItem(item);
    }

    private ChatMessage prepareOutgoingMessage(ChatMessage orig) {
        // Each copy gets a fresh UUID, the current user as sender, status 0, and an archive id and
        // number taken from one settings timestamp.
        ChatMessage copy = orig.copy();
        if (copy instanceof MediaGroupMessage) {
            // Media group items also get fresh ids, so the copies share no item ids with the
            // originals.
            assignNewIds((MediaGroupMessage)copy);
        }
        if (copy instanceof MentionMessage) {
            MentionMessage mention = (MentionMessage)copy;
            // Mention copies drop earlier text and summary and reset translationFailed and translating.
            mention.setText(null);
            mention.setSummary(null);
            mention.setTranslationFailed(false);
            mention.setTranslating(false);
        }
        copy.setSender(AppPreferences.getInstance().getUserKey());
        copy.setStatus(0);
        copy.setId(UUID.randomUUID());
        long timestamp = settings.getTimestamp();
        copy.setArchiveId(String.valueOf(timestamp));
        copy.setArchiveNumber(timestamp);
        return copy;
    }

    private void assignNewIds(MediaGroupMessage collection) {
        for (MediaItem item: collection.getItems()) {
            item.setId(UUID.randomUUID().toString());
        }
    }

    private List<ChatMessage> filterSupported(List<ChatMessage> messages) {
        ArrayList<ChatMessage> result = new ArrayList<>();
        for (ChatMessage item: messages) {
            if (isSupported(item)) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Accepts file messages, and media groups whose first item type is not 4; the group must have
     * at least one item. Anything else is left out.
     */
    private boolean isSupported(ChatMessage item) {
        if (item instanceof FileMessage) {
            return true;
        }
        if (item instanceof MediaGroupMessage) {
            MediaGroupMessage collection = (MediaGroupMessage)item;
            return collection.getItems().get(0).getType() != 4;
        }
        return false;
    }

    private boolean isMainChatActivity(Context context) {
        return context instanceof MainChatActivity;
    }

    private void restoreChatItem() {
        // With a stored reply id, the item is looked up in the pager and reloaded as a domain
        // message; it is shown only if both lookups succeed, and nothing is cleared otherwise.
        if (settings.getReplyMessageId() != null) {
            com.cylevel.youchat.message.ChatMessage viewItem = messageStore.getItemById(settings.getReplyMessageId());
            if (viewItem != null) {
                ChatMessage message = com.cylevel.youchat.data.chat.ChatMessage.loadFromRealm(viewItem);
                if (message != null) {
                    view.showMessage(message);
                }
            }
            return;
        }
        view.clearReply();
    }

    private void subscribeChatStates() {
        // Tracking starts on every call, but the state subscription is created only once.
        presenceService.startTracking(jid);
        if  (chatStateSubscription != null) {
            return;
        }
        chatStateSubscription = presenceService.getStateSubject()
                .subscribe(new Consumer<Map<String, ChatState>>() {
                    @Override
                    public void accept(final Map<String, ChatState> chatStateMap) {
                        // Reacts only to this jid's state, and shows it on the main thread only
                        // while the view reports refreshing.
                        final ChatState state = chatStateMap.get(jid);
                        if (state == null) {
                            return;
                        }
                        ThreadUtils.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                if (view.isRefreshing()) {
                                    view.showChatState(state);
                                }
                            }
                        });
                    }
                });
    }

    private void subscribeMessages() {
        if (messageSubscription != null) {
            return;
        }
        if (view.isRefreshing()) {
            view.setLoading(true);
        }
        RosterHolder.getRoster().changeStream()
                .subscribe(new FlowableSubscriber<RosterChange>() {
                    @Override
                    public void onSubscribe(Subscription subscription) {
                        // Requests one change at a time: one here and one more after each onNext,
                        // so the stream never delivers more than one unprocessed change.
                        messageSubscription = subscription;
                        messageSubscription.request(1);
                    }

                    @Override
                    public void onNext(RosterChange change) {
                        RosterContact contact = change.getContact();
                        // Only changes for this chat's contact reload the profile and set the
                        // loading state.
                        if (contact != null && contact.getUser().equals(jid)) {
                            loadProfile();
                            ThreadUtils.runOnMainThread(() -> {
                                if (view.isRefreshing()) {
                                    view.setLoading(true);
                                }
                            });
                        }
                        messageSubscription.request(1);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    private void subscribeVCards() {
        if (userVCardSubscription != null) {
            return;
        }
        userVCardSubscription = RosterHolder.getVCardManager().getVCardUpdates()
                .subscribe(new Consumer<VCard>() {
                    @Override
                    public void accept(VCard vCard) {
                        String from = vCard.getFrom();
                        // Only vCard updates from jid reload the profile.
                        if (jid.equals(from)) {
                            loadProfile();
                        }
                    }
                });
    }

    private void loadProfile() {
        Contact profile = VCardRepositoryProvider.getRepository().findContact(jid);
        // A missing contact leaves the previous profile in place.
        if (profile == null) {
            return;
        }

        currentProfile = profile;

        // Shown on the main thread, and only while the view reports refreshing.
        ThreadUtils.runOnMainThread(() -> {
            if (view.isRefreshing()) {
                view.showAttachment(currentProfile);
            }
        });
    }

    private Runnable createAddFavoriteTask(FavoritesService service, Favorite item) {
        return new Runnable() {
            @Override
            public void run() {
                // A successful add and a FavoritesException each show a toast, posted to the main
                // thread.
                try {
                    service.add(item);
                    showToast(R.string.favorites_item_added);

                } catch (FavoritesException e) {
                    showToast(R.string.error_generic);
                }
            }
        };
    }

    private void showToast(int resId) {
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(App.getAppContext(), resId, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onTyping() {
        // Sends a composing chat state to jid.
        presenceService.sendComposing(jid);
    }

    @Override
    public void stopSync() {
        // Clears every selected id and finishes the view's action mode; the selection helpers call
        // this when the list becomes empty.
        selectedIds.clear();
        view.finishActionMode();
    }

    public ChatListener getListener() {
        return listener;
    }

    @Override
    public MessagePager getDataSource() {
        return messageStore;
    }
}
