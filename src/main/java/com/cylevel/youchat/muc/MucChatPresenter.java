/*
 * Drives a group chat screen: it builds outgoing messages of each kind, adds each to the local
 * message pager and hands it to the room repository, and it answers the fragment's requests for
 * selection, deletion, forwarding, favorites, drafts, translation and spam reports. Shared state
 * lives in fields: the pending reply id, which the send methods attach to the next outgoing
 * message and then clear; the list of selected message ids; and the user's role in the room, which
 * decides delete rights. attachView, onStart, onStop and onDestroy tie the presenter to the screen
 * lifecycle: attachView loads the room once and subscribes to contact changes, onStart registers
 * the connection receiver that onStop unregisters, and onDestroy drops the subscription. Callbacks
 * from background work post their view updates to the UI thread, while contact requests and
 * favorite writes run on executors.
 */
package com.cylevel.youchat.muc;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Observer;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.cylevel.youchat.App;
import com.cylevel.youchat.R;
import com.cylevel.youchat.ServiceLocator;
import com.cylevel.youchat.api.ApiError;
import com.cylevel.youchat.api.http.ResponseCallback;
import com.cylevel.youchat.api.xmpp.packet.extensions.ContactInfo;
import com.cylevel.youchat.callback.ResultCallback;
import com.cylevel.youchat.chat.FavoriteItemFactory;
import com.cylevel.youchat.chat.Language;
import com.cylevel.youchat.chat.attachments.AttachmentItem;
import com.cylevel.youchat.chat.attachments.AttachmentRepositories;
import com.cylevel.youchat.chat.attachments.AttachmentRepository;
import com.cylevel.youchat.chat.data.local.FileState;
import com.cylevel.youchat.chat.delete.Result;
import com.cylevel.youchat.chat.domain.delete.DeleteInteractor;
import com.cylevel.youchat.chat.domain.delete.DeleteType;
import com.cylevel.youchat.chat.cache.ChatCacheManager;
import com.cylevel.youchat.chat.cache.ChatCacheProvider;
import com.cylevel.youchat.chat.template.MessageTemplate;
import com.cylevel.youchat.chat.favorites.type.MessageHolder;
import com.cylevel.youchat.chat.mentions.viewmodel.SuggestionViewModel;
import com.cylevel.youchat.chat.mentions.viewmodel.SuggestionViewModelFactory;
import com.cylevel.youchat.chat.messages.BaseMessageBinder;
import com.cylevel.youchat.chat.symbols.SymbolChecker;
import com.cylevel.youchat.data.chat.ChatMessage;
import com.cylevel.youchat.data.chat.ContactCardMessage;
import com.cylevel.youchat.data.chat.FileAttachment;
import com.cylevel.youchat.data.chat.FileMessage;
import com.cylevel.youchat.data.chat.MediaGroupMessage;
import com.cylevel.youchat.data.chat.MediaItem;
import com.cylevel.youchat.data.chat.MentionMessage;
import com.cylevel.youchat.data.chat.MessageLifetime;
import com.cylevel.youchat.data.chat.StickerMessage;
import com.cylevel.youchat.favorites.data.FavoritesException;
import com.cylevel.youchat.favorites.data.FavoritesService;
import com.cylevel.youchat.favorites.domain.Favorite;
import com.cylevel.youchat.favorites.domain.FavoriteSnapshot;
import com.cylevel.youchat.favorites.domain.FavoriteStore;
import com.cylevel.youchat.favorites.domain.file.FavoriteBuilder;
import com.cylevel.youchat.favorites.domain.sending.FavoriteMessageBuilder;
import com.cylevel.youchat.message.Attachment;
import com.cylevel.youchat.message.Attachment2;
import com.cylevel.youchat.message.Channel;
import com.cylevel.youchat.message.Conversation;
import com.cylevel.youchat.realmthread.RealmConsumer;
import com.cylevel.youchat.realmthread.RealmThreads;
import com.cylevel.youchat.messages.paging.MessagePager;
import com.cylevel.youchat.messages.paging.WorkerProvider;
import com.cylevel.youchat.messenger.domain.workers.DuplicateMediaPipelineItem;
import com.cylevel.youchat.muc.repository.MucRepository;
import com.cylevel.youchat.muc.view.MucFragment;
import com.cylevel.youchat.muc.view.MucScanModel;
import com.cylevel.youchat.notifications.NotificationHelper;
import com.cylevel.youchat.spam.SpamReportApi;
import com.cylevel.youchat.spam.SpamReportApiClient;
import com.cylevel.youchat.spam.SpamReportDialog;
import com.cylevel.youchat.chats.list.ChatListManager;
import com.cylevel.youchat.chats.list.ConversationItem;
import com.cylevel.youchat.roster.task.TaskHolder;
import com.cylevel.youchat.roster.task.MucRemoveTask;
import com.cylevel.youchat.dto.MessageSnapshot;
import com.cylevel.youchat.dto.ServiceHolder;
import com.cylevel.youchat.util.AppPreferences;
import com.cylevel.youchat.util.AudioPlayer;
import com.cylevel.youchat.util.DeviceUtils;
import com.cylevel.youchat.util.FileUtils;
import com.cylevel.youchat.util.NetworkUtil;
import com.cylevel.youchat.util.StringUtils;
import com.cylevel.youchat.util.ThreadUtils;
import com.cylevel.youchat.util.analytics.AnalyticsTracker;
import com.cylevel.youchat.vcard2.VCardLoader;
import com.cylevel.youchat.vcard2.VCardLoaderFactory;
import com.cylevel.youchat.vcard2.VCardRepositoryProvider;
import com.cylevel.youchat.vcard2.model.Contact;
import com.google.android.gms.location.places.Place;

import io.realm.RealmQuery;
import io.realm.Realm;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implements the spam report listener so the client created in the constructor can call back into
 * onSuccess and onError, both of which start watching the room removal result.
 */
public class MucChatPresenter implements
        SpamReportApi.ReportResultListener {
    private MucRepository repository;
    private String chatId;
    private MucFragment view;
    /**
     * Current message action handler; replacing it through setActionHandler clears the previous
     * one first.
     */
    private MessageHolder actionHandler;
    private DeleteInteractor deleteUseCase;
    /**
     * Removal task whose LiveData result observeChatDeletion watches after a spam report answer.
     */
    private MucRemoveTask chatRequestRepository;
    private RequestManager imageLoader;
    /**
     * Subscription to contact updates; replaced on each subscribeContactChanges call and disposed
     * in onDestroy.
     */
    private io.reactivex.disposables.Disposable accountSubscription;
    /**
     * True until attachView has started the first room load; later attachView calls skip that
     * load.
     */
    private boolean firstLoad = true;
    /**
     * UUIDs of the messages picked in action mode, in the order they were picked; the list itself
     * does not reject duplicates.
     */
    private ArrayList<UUID> selectedIds = new ArrayList<>();
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    private MessagePager messageStore;
    private AttachmentRepository mediaQueue;
    /**
     * Id of the message the next outgoing message replies to; the send methods copy it into the
     * message's thread name and then set it to null, so one reply target serves one send, or one
     * batch in sendFiles.
     */
    private String replyToId;
    /**
     * Set by setMuted; while true, onLeave does not open the room info screen.
     */
    private boolean isLocked = false;
    /**
     * Affiliation of the current user in the room, read from the room participants; isAdmin
     * accepts only 0 and 1, and setMuted forces 4.
     */
    private int userRole = 2;
    /**
     * Set by markNeedsReload and read by refreshRoleIfNeeded, which clears it.
     */
    private boolean needsReload = false;
    private final SpamReportApi listener;
    private SuggestionViewModel suggestionViewModel;
    private ChatCacheManager draftRepository;

    /**
     * Wires the presenter to its collaborators: registers itself on the fragment, attaches the
     * pager to the fragment, opens the per-chat attachment queue and suggestion model, and creates
     * the spam client with this presenter as its result listener. The executor and connection
     * receiver fields declared at the end of the class are already set here, because Java runs
     * field initializers before the constructor body.
     */
    public MucChatPresenter(
            Context context,
            String chatId,
            MucFragment view,
            MucRepository repository,
            DeleteInteractor deleteUseCase,
            MessagePager messageStore,
            MucRemoveTask chatRequestRepository) {
        this.chatId = chatId;
        this.repository = repository;
        this.view = view;
        this.imageLoader = com.bumptech.glide.Glide.with(context);
        this.view.setPresenter(this);
        this.localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(context);
        this.deleteUseCase = deleteUseCase;
        this.messageStore = messageStore;
        this.messageStore.attach(this.view);
        this.chatRequestRepository = chatRequestRepository;
        this.listener = new SpamReportApiClient(this);
        this.mediaQueue = AttachmentRepositories.forChat(chatId);
        ServiceHolder.getDeleteScheduler().prepare(chatId);
        this.suggestionViewModel = SuggestionViewModelFactory.create(chatId);
        this.draftRepository = ChatCacheProvider.getManager();
    }

    // Waits for the room removal result and closes the screen when it succeeded.
    private void observeChatDeletion() {
        // Each call creates a fresh LiveData from the removal task, observed with the fragment as
        // lifecycle owner.
        final LiveData<Boolean> updateLiveData = chatRequestRepository.executeLiveData(chatId);

        updateLiveData.observe(view, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean result) {
                if (result == null) {
                    //Not ready
                    return;
                }
                if (view == null) {
                    return;
                }
                if (!view.isActive()) {
                    return;
                }

                // Only the first non-null result is handled; dropping the observers stops later
                // emissions from showing an error or finishing the screen a second time.
                updateLiveData.removeObservers(view);

                if (!result) {
                    view.showErrorMessage(R.string.error_generic);
                    return;
                }

                // On success the progress indicator goes away and spam reporting is turned off
                // before the activity closes.
                view.dismissProgress();
                view.setReportSpamAvailable(false);

                if (view.getActivity() != null) {
                    view.getActivity().finish();
                }
            }
        });
    }

    /**
     * Scales wall-clock milliseconds by 1000 and adds the nanosecond counter modulo 1000, so two
     * messages created in the same millisecond usually still get different archive numbers; for
     * example 5 ms with a nano count ending in 123 gives 5123. Two calls can still collide when
     * those last digits repeat.
     */
    private long nextUniqueTimestamp() {
        return System.currentTimeMillis() * 1000L + System.nanoTime() % 1000L;
    }

    /**
     * Shows the reply preview for replyToId, or hides it when no target is set. If the target is
     * not in the pager or cannot be converted to a domain message, it returns without touching the
     * reply bar and replyToId stays set.
     */
    private void restoreReplyTarget() {
        if (replyToId != null) {
            com.cylevel.youchat.message.ChatMessage reply = messageStore.getItemById(replyToId);
            if (reply == null) {
                return;
            }

            ChatMessage replyChatMessage = ChatMessage.loadFromRealm(reply);
            if (replyChatMessage == null) {
                return;
            }

            view.showReply(replyChatMessage);
        } else {
            view.hideReply();
        }
    }

    /**
     * Disposes any earlier subscription first, so repeated attachView calls keep a single
     * listener; updates for other jids are ignored by the jid check.
     */
    private void subscribeContactChanges() {
        final VCardLoader loader = VCardLoaderFactory.create();
        if (accountSubscription != null) {
            accountSubscription.dispose();
        }
        accountSubscription = loader.observe()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.functions.Consumer<Contact>() {
                    @Override
                    public void accept(Contact account) {
                        if (chatId.equals(account.getJid())) {
                            refreshContactInView();
                        }
                    }
                });

        // The vCard request runs on the single-thread executor after the subscription exists, so
        // an update emitted for it finds the observer already in place.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                loader.request(chatId);
            }
        });
    }

    /**
     * Reads the cached contact for this chat and posts the header update to the UI thread; nothing
     * happens when no contact is cached or the fragment is no longer active.
     */
    private void refreshContactInView() {
        Contact contact = VCardRepositoryProvider.getRepository().getContact(chatId);
        if (contact == null) {
            return;
        }

        ThreadUtils.runOnUiThread(() -> {
            if (view.isActive()) {
                view.updateChatHeader(contact);
            }
        });
    }

    /**
     * Wraps the blocking favorites write in a Runnable for a background executor; success and
     * failure both surface as toasts, which showToast posts to the UI thread.
     */
    private Runnable buildAddFavoriteTask(final FavoritesService service, final Favorite favorite) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    service.add(favorite);
                    showToast(R.string.favorites_item_added);
                } catch (FavoritesException e1) {
                    showToast(R.string.error_generic);
                }
            }
        };
    }

    /**
     * Gives every item of a media group a fresh random id so a copied group does not share item
     * ids with the message it was copied from.
     */
    private void assignMessageIds(MediaGroupMessage groupMessage) {
        List<MediaItem> mediaItems = groupMessage.getItems();
        for (MediaItem item : mediaItems) {
            item.setId(UUID.randomUUID().toString());
        }
    }

    /**
     * Keeps the messages isDisplayable accepts, in input order; syncMessages uses the result to
     * choose which forwarded clones take the media duplication path.
     */
    private List<ChatMessage> filterDisplayable(List<ChatMessage> messages) {
        List<ChatMessage> result = new ArrayList<>();
        for (ChatMessage message : messages) {
            if (isDisplayable(message)) {
                result.add(message);
            }
        }
        return result;
    }

    /**
     * Posts to the UI thread so background tasks such as the favorites write can call it; it uses
     * the application context, so the toast does not depend on the fragment being alive.
     */
    private void showToast(final int stringId) {
        ThreadUtils.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(App.getAppContext(), stringId, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Converts the domain message to its stored entity and adds it to the pager so the message
     * shows in the local list.
     */
    private void storeMessage(ChatMessage message) {
        messageStore.addItem(com.cylevel.youchat.message.ChatMessage.fromDomain(message));
    }

    // Shows a toast and returns true when the file is bigger than 25 MB or empty.
    private boolean isFileTooLarge(String path) {
        // A path that does not exist passes both checks and returns false, leaving any failure to
        // later steps; 26214400 is 25 × 1024 × 1024 bytes, so a file of exactly that size is still
        // accepted.
        File file = new File(path);
        if (file.exists() && file.length() > 26214400L) {
            showToast(R.string.error_file_size_reached);
            return true;
        }

        if (file.exists() && file.length() == 0) {
            showToast(R.string.error_file_size_zero);
            return true;
        }

        return false;
    }

    /**
     * Turns a copy of an existing message into a new outgoing one from the current user: fresh
     * message id, fresh item ids for media groups, status 0, an archive id from the wall clock in
     * milliseconds and an archive number from nextUniqueTimestamp. For text messages the text,
     * summary and both translation flags are reset on the copy.
     */
    private ChatMessage cloneAsNewMessage(ChatMessage original) {
        final ChatMessage message = original.copy();
        if (message instanceof MediaGroupMessage) {
            assignMessageIds((MediaGroupMessage) message);
        }

        if (message instanceof MentionMessage) {
            final MentionMessage localClone = (MentionMessage) message;
            localClone.setText(null);
            localClone.setSummary(null);
            localClone.setTranslationFailed(false);
            localClone.setTranslating(false);
        }

        message.setSender(AppPreferences.getInstance().getUserKey());
        message.setStatus(0);

        message.setId(UUID.randomUUID());
        message.setArchiveId(String.valueOf(new Date().getTime()));
        long unique = nextUniqueTimestamp();
        message.setArchiveNumber(unique);

        return message;
    }

    /**
     * Stops the shared audio player only when the id it reports from onStart equals the given id;
     * the null checks keep a missing id on either side from reaching equals. removeChatLocally
     * passes a message id here.
     */
    private void clearActiveChat(String chatId) {
        AudioPlayer player = AudioPlayer.getInstance();
        if (player.onStart() != null && chatId != null && player.onStart().equals(chatId)) {
            player.stop();
        }
    }

    /**
     * True when the recipient equals the thread id. In syncMessages a room contact sets both to
     * the same string, so it is true; for any other contact it depends on whether resolveJid
     * returns the contact unchanged.
     */
    private boolean isOwnMessage(ChatMessage message) {
        return message.getRecipient().equals(message.getThreadId());
    }

    /**
     * File messages always pass; a media group passes unless its first item is a location, and any
     * other message type fails. Only the first item is checked, so a mixed group is judged by that
     * item.
     */
    private boolean isDisplayable(ChatMessage message) {
        if (message instanceof FileMessage) {
            return true;
        }

        if (message instanceof MediaGroupMessage) {
            return ((MediaGroupMessage) message).getItems().get(0).getType() != MediaItem.TYPE_LOCATION;
        }

        return false;
    }

    /**
     * Empties the selection and closes the action mode; toggleSelection and deselect call it when
     * the last selected message is dropped.
     */
    public void clearSelection() {
        selectedIds.clear();
        view.finishActionMode();
    }

    /**
     * Spam report failure and success both start watching the room removal, so the screen closes
     * once removal reports success in either case.
     */
    @Override
    public void onError(int statusCode) {
        observeChatDeletion();
    }

    /**
     * Adds the saved ids to the current selection without filtering duplicates; UUID.fromString
     * throws on a malformed id.
     */
    public void restoreSelection(List<String> ids) {
        for (String id : ids) {
            selectedIds.add(UUID.fromString(id));
        }
    }

    /**
     * Sends every queued attachment with the given lifetime, routing by type code: 400 to
     * sendFiles, 500 to sendImages and 900 to sendFileMessage. Each handled item is removed from
     * the queue; unknown types are logged and skipped, and the final clear drops them as well.
     */
    public void sendPendingMedia(long extra) {
        final List<AttachmentItem> attachments = mediaQueue.getItems();
        if (attachments.size() < 1) {
            return;
        }

        String replyTarget = replyToId;
        for (AttachmentItem attachment : attachments) {
            // Each send method clears replyToId, so it is restored before every item and all
            // queued attachments reply to the same message.
            replyToId = replyTarget;
            switch (attachment.getType()) {
                case 400: {
                    replyToId = replyTarget;
                    final List<String> paths = new ArrayList<>();
                    paths.add(attachment.getPath());
                    sendFiles(paths, extra);
                    break;
                }
                case 500: {
                    final List<String> paths = new ArrayList<>();
                    paths.add(attachment.getPath());
                    sendImages(paths, extra);
                    break;
                }
                case 900: {
                    sendFileMessage(attachment.getPath(), extra);
                    break;
                }
                default:
                    Log.d("MUC_PRESENTER", "Unsupported media for preview.");
                    continue;
            }
            mediaQueue.remove(attachment.getId());
        }

        mediaQueue.clear();
    }

    /**
     * false refreshes the room from the repository and true sends a chat report through the spam
     * client; attachView calls it with false after the first room load.
     */
    public void onVisibilityChanged(android.arch.lifecycle.LifecycleOwner owner, boolean state) {
        if (!state) {
            repository.refreshRoom(chatId);
        } else {
            listener.reportChat(chatId);
        }
    }

    /**
     * Registers this presenter as the repository's current chat, fills the header from the cached
     * contact, and on the first call only loads the room asynchronously. Every call also cancels
     * this chat's notification, resubscribes to contact changes and starts the attachment queue.
     */
    public void attachView(Context app) {
        repository.setCurrentChat(this);

        Contact contact = VCardRepositoryProvider.getRepository().getContact(chatId);
        if (view.isActive() && contact != null) {
            view.updateChatHeader(contact);
        }

        if (firstLoad) {
            repository.loadRoomAsync(chatId, new ResultCallback<MucScanModel>() {
                @Override
                public void onResult(final MucScanModel cr) {
                    // The room callback posts to the UI thread, takes the title if the view has
                    // none, reads the user's affiliation, enables spam reporting when the room is
                    // enterable and then refreshes the room; a null room ends it.
                    final MucScanModel room = cr;
                    if (room == null) {
                        return;
                    }

                    ThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!view.isActive()) {
                                return;
                            }

                            view.setTitleIfEmpty(room.getName());
                            // If the user matches more than one participant the last match wins;
                            // with no match userRole keeps its previous value.
                            for (MucMember member : room.getParticipants()) {
                                if (member.getJid().equals(AppPreferences.getInstance().getUserKey())) {
                                    userRole = member.getAffiliation();
                                }
                            }

                            view.setReportSpamAvailable(room.isEnterable());

                            onVisibilityChanged(null, false);
                        }
                    });
                }
            });

            // Cleared right after the load is started, not when it answers, so a null room on the
            // first try is not retried by later attachView calls.
            firstLoad = false;
        }

        NotificationHelper.cancelChatNotificationById(app, chatId);
        subscribeContactChanges();
        mediaQueue.start();
    }

    /**
     * Only text messages reach the clipboard; for any other type the method does nothing. The clip
     * label is fixed, and the copy is skipped when the clipboard service is unavailable.
     */
    public void copyMessageText(Context context, ChatMessage message) {
        String text = "";
        if (message instanceof MentionMessage) {
            text = ((MentionMessage) message).getText();
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("label", text);
            if (clipboard != null) {
                clipboard.setPrimaryClip(clip);
            }
        }
    }

    /**
     * Builds a one-item location group from the place's coordinates and uses one random UUID for
     * the message id, the item id and the item's sender field. Unlike sendEmoji, it stores the
     * message locally before handing it to the repository.
     */
    public void sendMedia(Place item) {
        UUID id = UUID.randomUUID();
        String userId = AppPreferences.getInstance().getUserKey();
        MediaItem mediaItem = new MediaItem(id.toString(), item.getLatLng().latitude, item.getLatLng().longitude);
        mediaItem.setThumbnail(this.chatId);
        mediaItem.setSender(id.toString());
        List<MediaItem> items = new ArrayList<>();
        items.add(mediaItem);

        ChatMessage<List<MediaItem>> gif = new MediaGroupMessage(id, this.chatId, new Date(), userId, chatId, items);
        long unique = nextUniqueTimestamp();
        gif.setArchiveId(String.valueOf(unique));
        gif.setArchiveNumber(unique);

        if (!StringUtils.isEmpty(replyToId)) {
            gif.setThreadName(replyToId);
            replyToId = null;
        }

        storeMessage(gif);
        repository.sendMessage(gif);
    }

    /**
     * Clears the previous handler before replacing it; passing null clears and drops the old one.
     */
    public void setActionHandler(MessageHolder handler) {
        if (actionHandler != null) {
            actionHandler.clear();
        }

        this.actionHandler = handler;
    }

    /**
     * Reloads the message from the repository by id instead of using the passed object, and
     * returns without a toast if it is gone, has no recipient or the builder yields no favorite.
     */
    public void addToFavorites(ChatMessage message) {
        String targetId = message.getId().toString();
        List<String> ids = new ArrayList<>(1);
        ids.add(targetId);
        List<ChatMessage> chatMessages = repository.loadChats(ids);

        if (chatMessages.isEmpty()) {
            return;
        }

        ChatMessage chatMessage = chatMessages.get(0);
        if (chatMessage.getRecipient() == null) {
            return;
        }

        // build the favorite entry
        FavoriteBuilder favoriteBuilder = new FavoriteBuilder(chatMessage.getRecipient());
        FavoriteSnapshot snapshot = new FavoriteItemFactory().createFavorite(chatMessage.getRecipient(), chatMessage);
        Favorite favorite = favoriteBuilder.fromSnapshot(snapshot);
        if (favorite == null) {
            return;
        }

        final FavoritesService service = FavoriteStore.getInstance();
        // A new single-thread executor per call runs the blocking add; shutdown only refuses new
        // tasks, so the queued add still runs and the thread ends afterwards.
        final ExecutorService favoriteExecutor = Executors.newSingleThreadExecutor();
        final Runnable runnable = buildAddFavoriteTask(service, favorite);

        favoriteExecutor.execute(runnable);
        favoriteExecutor.shutdown();
    }

    /**
     * Quotes the resolved text for text messages and the fixed phrase media content for everything
     * else. The sender name comes from the cached contact, or from the local part of the sender
     * jid when no contact is cached.
     */
    public void reportSpam(ChatMessage message, android.support.v4.app.FragmentManager fragmentManager) {
        if (message == null) {
            return;
        }

        String text = "media content";
        if (message instanceof MentionMessage) {
            text = ((MentionMessage) message).getResolvedText();
        }

        Contact contact = VCardRepositoryProvider.getRepository().getContact(message.getSender());
        String senderName = contact != null ? contact.getDisplayName() : StringUtils.getLocalPart(org.jxmpp.util.XmppStringUtils.parseLocalpart(message.getSender()));
        SpamReportDialog dialog = SpamReportDialog.newInstance(message.getSender(), senderName, text);
        dialog.show(fragmentManager, "SpamReport");
    }

    /**
     * Adds the message id if absent and removes it otherwise; removing the last one ends the
     * action mode through clearSelection.
     */
    public void toggleSelection(final ChatMessage message, BaseMessageBinder binder) {
        if (selectedIds.contains(message.getId())) {
            selectedIds.remove(message.getId());
        } else {
            selectedIds.add(message.getId());
        }

        if (selectedIds.size() == 0) {
            clearSelection();
        }
    }

    /**
     * Marks the stored entity with priority 1 before the request, then 1000 on failure or 2 on
     * success, each time writing the same entity back to the pager. On success the translated text
     * and summary go into the entity's quoted text and raw payload fields; on failure the domain
     * message gets its translating flag cleared and its failed flag set.
     */
    public void translateText(final MentionMessage message, Language language) {
        final com.cylevel.youchat.message.ChatMessage entity = com.cylevel.youchat.message.ChatMessage.fromDomain(message);
        entity.setPriority(1);
        messageStore.updateItem(entity);

        repository.translateMessage(message, new ResponseCallback<MentionMessage>() {
            @Override
            public void onError(ApiError error) {
                message.setTranslating(false);
                message.setTranslationFailed(true);
                entity.setPriority(1000);

                messageStore.updateItem(entity);
            }

            @Override
            public void onSuccess(MentionMessage translated) {
                entity.setPriority(2);
                entity.setQuotedText(translated.getText());
                entity.setRawPayload(translated.getSummary());

                messageStore.updateItem(entity);
            }
        }, language);
    }

    /**
     * Only a change for the current user's jid is applied; updates for other members, a null
     * member or an unchanged affiliation are ignored.
     */
    public void onMemberUpdated(MucMember member) {
        if (member != null && member.getJid().equals(AppPreferences.getInstance().getUserKey()) && member.getAffiliation() != userRole) {
            userRole = member.getAffiliation();
        }
    }

    /**
     * Looks up the contact for the item's jid on the calling thread, then updates the header on
     * the UI thread if one was found and the view is active.
     */
    public void refreshContact(Attachment item) {
        final Contact account = VCardRepositoryProvider.getRepository().getContact(item.getJid());
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (view.isActive() && account != null) {
                    view.updateChatHeader(account);
                }
            }
        });
    }

    public void saveLocalProfile(MessageSnapshot profile) {
        messageStore.onMessageChanged(profile);
    }

    /**
     * Wraps the emoticon in a sticker message and consumes the reply target; it sends before
     * storing, the reverse of the order in sendTextMessage and sendContact.
     */
    public void sendEmoji(com.rockerhieu.emojicon.emoticon.Emoticon emoji) {
        UUID id = UUID.randomUUID();
        String userId = AppPreferences.getInstance().getUserKey();
        ChatMessage<com.rockerhieu.emojicon.emoticon.Emoticon> emojiMessage = new StickerMessage(id, chatId, new Date(), userId, chatId, emoji);

        long unique = nextUniqueTimestamp();
        emojiMessage.setArchiveId(String.valueOf(unique));
        emojiMessage.setArchiveNumber(unique);

        if (!StringUtils.isEmpty(replyToId)) {
            emojiMessage.setThreadName(replyToId);
            replyToId = null;
        }

        repository.sendMessage(emojiMessage);
        storeMessage(emojiMessage);
    }

    /**
     * Locking also sets userRole to 4, which isAdmin rejects, so deleteMessage then allows only
     * the user's own messages; unlocking does not restore the earlier role. The view update runs
     * on the UI thread and is skipped when the view is gone or inactive.
     */
    public void setMuted(final boolean state) {
        isLocked = state;
        if (isLocked) {
            userRole = 4;
        }

        ThreadUtils.runOnUiThread(new Runnable() {
            public void run() {
                if (view != null && view.isActive()) {
                    view.setKicked(state);
                    view.updateGroupCallButtons(state);
                }
            }
        });
    }

    /**
     * Drops the message from the pager and stops audio playback tied to that message id.
     */
    public void removeChatLocally(String messageId) {
        messageStore.removeItem(messageId);
        clearActiveChat(messageId);
    }

    /**
     * Synchronized on the presenter, so progress writes from different threads do not interleave
     * with the other synchronized pager updates.
     */
    public synchronized void putPreference(String id, int value) {
        messageStore.updateProgress(id, value);
    }

    public synchronized void putIntPair(String id, int first, int second) {
        messageStore.updateProgressPart(id, first, second);
    }

    /**
     * Builds the message through FavoriteMessageBuilder for this chat and returns if it yields
     * null. The reply target is copied even when null and then cleared, so any successful build
     * consumes it.
     */
    public void sendFile(String path, long ttl) {
        final FavoriteMessageBuilder favoriteBuilder = new FavoriteMessageBuilder(path);
        favoriteBuilder.setJid(chatId);
        favoriteBuilder.resolveRecipient();

        ChatMessage favoriteMessage = favoriteBuilder.build();
        if (favoriteMessage == null) {
            return;
        }

        favoriteMessage.setLifetime(ttl);
        favoriteMessage.setThreadName(replyToId);
        replyToId = null;

        storeMessage(favoriteMessage);
        repository.sendMessage(favoriteMessage);
    }

    /**
     * Sends each path as its own single-item media group, all sharing the one reply target taken
     * at the start. The source path is stored in the item's mimeType field, and a copy in the
     * cache becomes the item caption.
     */
    public void sendFiles(List<String> files, long extra) {
        String userId = AppPreferences.getInstance().getUserKey();
        String target = replyToId;
        replyToId = null;
        for (String path : files) {
            final UUID id = UUID.randomUUID();
            final List<MediaItem> items = new ArrayList<>();
            UUID itemId = UUID.randomUUID();
            final MediaItem mediaItem = new MediaItem(itemId.toString(), MediaItem.TYPE_IMAGE, "", "");
            mediaItem.setMimeType(path);
            mediaItem.setThumbnail(this.chatId);
            mediaItem.setSender(id.toString());
            mediaItem.setKind(2);

            // The extension check runs after the item is built but before any copy, so a file
            // without a dot in its name leaves nothing in the cache or the pager.
            if (new File(path).getName().lastIndexOf('.') == -1) {
                showToast(R.string.error_unsupported_file_type);
                continue;
            }

            final String destPath = app.storage.CacheDirsHolder.getInstance().getCachePath(UUID.randomUUID().toString());
            FileUtils.copyFile(path, destPath);
            mediaItem.setCaption(destPath);
            items.add(mediaItem);
            final ChatMessage<List<MediaItem>> mediaGroupMessage = new MediaGroupMessage(id, chatId, new Date(), userId, chatId, items);
            mediaGroupMessage.setStatus(0);
            long unique = nextUniqueTimestamp();

            mediaGroupMessage.setArchiveId(String.valueOf(unique));
            mediaGroupMessage.setArchiveNumber(unique);
            mediaGroupMessage.setLifetime(extra);

            if (!StringUtils.isEmpty(target)) {
                mediaGroupMessage.setThreadName(target);
            }

            storeMessage(mediaGroupMessage);

            // Size is read from the source file named in mimeType: over 1,000,000 bytes goes
            // through sendLargeMedia, anything else, including a missing source file, through
            // sendMessage.
            File fileItem = new File(mediaItem.getMimeType());
            if (fileItem.exists() && fileItem.length() > 1000000L) {
                repository.sendLargeMedia(mediaGroupMessage);
            } else {
                repository.sendMessage(mediaGroupMessage);
            }
        }
    }

    public String getChatId() {
        return chatId;
    }

    @Override
    public void onSuccess(int statusCode) {
        observeChatDeletion();
    }

    /**
     * Only admins or the message's own sender may delete; anyone else gets an error and no request
     * is made. An admin deleting someone else's message uses WITH_PRIVILEGE and every other
     * allowed case uses GROUP. The result LiveData is observed with the fragment as lifecycle
     * owner: success removes the message locally and hides progress, failure shows the returned
     * error.
     */
    public void deleteMessage(final ChatMessage message) {
        final DeleteType type;
        if (isAdmin() || message.getSender().equals(AppPreferences.getInstance().getUserKey())) {
            type = DeleteType.GROUP;
        } else {
            if (view.isActive()) {
                view.showErrorMessage(R.string.muc_error_not_allowed);
            }
            return;
        }

        DeleteType userType;
        if (isAdmin() && !message.getSender().equals(AppPreferences.getInstance().getUserKey())) {
            userType = DeleteType.WITH_PRIVILEGE;
        } else {
            userType = type;
        }

        LiveData<Result<Void>> deleteLiveData = deleteUseCase.execute(message, userType, getChatId());
        deleteLiveData.observe(view, new Observer<Result<Void>>() {
            @Override
            public void onChanged(Result<Void> result) {
                if (result == null) {
                    //Not ready
                    return;
                }

                if (result.isSuccess()) {
                    removeChatLocally(message.getId().toString());
                    if (view.isActive()) {
                        view.dismissProgress();
                    }
                } else {
                    if (view.isActive()) {
                        view.showError(result.getError());
                    }
                }
            }
        });
    }

    /**
     * Removes by parsed UUID and ends action mode when nothing is left; a malformed id makes
     * UUID.fromString throw.
     */
    public void deselect(String messageId) {
        selectedIds.remove(UUID.fromString(messageId));
        if (selectedIds.size() == 0) {
            clearSelection();
        }
    }

    /**
     * Rejects empty or oversized files, then builds a file message marked UPLOADING and consumes
     * the reply target before the extension check. With an extension, the copy into the file cache
     * and the send are posted to the primary handler while the message is stored locally at once,
     * so it can appear before the copy has run. Without one only a toast is shown and nothing is
     * stored or sent.
     */
    public void sendFileMessage(final String path, final long extra) {
        if (isFileTooLarge(path)) {
            return;
        }

        final FileAttachment attachment = FileAttachment.fromFile(path);
        final UUID id = UUID.randomUUID();
        final String userId = AppPreferences.getInstance().getUserKey();
        attachment.setRemoteId(id.toString());
        attachment.setThumbnail(getChatId());
        attachment.setState(FileState.UPLOADING);
        attachment.setDescription(userId);

        final Date current = new Date();
        attachment.setDate(current);
        final FileMessage fileMessage = new FileMessage(id, getChatId(), current, userId, getChatId(), attachment);
        long unique = nextUniqueTimestamp();
        fileMessage.setArchiveId(String.valueOf(unique));
        fileMessage.setArchiveNumber(unique);
        fileMessage.setLifetime(extra);

        if (!StringUtils.isEmpty(replyToId)) {
            fileMessage.setThreadName(replyToId);
            replyToId = null;
        }

        final String name = attachment.getFileName();
        final int dot = name.lastIndexOf('.');
        if (dot == -1) {
            showToast(R.string.error_unsupported_file_type);
        } else {
            App.getPrimaryHandler().post(new Runnable() {
                public void run() {
                    // The substring starts at the dot and keeps it, so report.pdf gives .pdf and
                    // the cache file name is a random UUID followed by .pdf.
                    final String extension = name.substring(dot, name.length());
                    final String destinationPath = app.storage.CacheDirsHolder.getInstance().getFilePath(UUID.randomUUID() + extension);
                    FileUtils.copyFile(attachment.getPath(), destinationPath);
                    // The attachment path is switched to the cache copy before sending, so the
                    // message handed to the repository carries the copy's path.
                    attachment.setPath(destinationPath);
                    repository.sendMessage(fileMessage);
                }
            });

            storeMessage(fileMessage);
        }
    }

    // Forwards the selected messages to each of the given contacts.
    public void syncMessages(List<String> contacts) {
        // Nothing happens without a selection, or when none of the selected ids load.
        if (selectedIds.isEmpty()) {
            return;
        }

        List<String> ids = new ArrayList<>(selectedIds.size());
        for (UUID id : selectedIds) {
            ids.add(id.toString());
        }
        List<ChatMessage> selectedMessages = repository.loadChats(ids);
        if (selectedMessages.isEmpty()) {
            return;
        }

        // Copied into a new list before sorting by date; pairs where either date is missing
        // compare as equal and keep their relative order, since Collections.sort is stable.
        selectedMessages = new ArrayList<>(selectedMessages);
        Collections.sort(selectedMessages, new Comparator<ChatMessage>() {
            @Override
            public int compare(ChatMessage chatMessage, ChatMessage chatMessage2) {
                if ((chatMessage.getDate() != null) && (chatMessage2.getDate() != null)) {
                    return chatMessage.getDate().compareTo(chatMessage2.getDate());
                } else {
                    return 0;
                }
            }
        });

        List<ChatMessage> displayable = filterDisplayable(selectedMessages);
        List<ChatMessage> storeMessages = new ArrayList<>();
        List<ChatMessage> sendMessages = new ArrayList<>();
        for (String contact : contacts) {
            // Each contact gets consecutive millisecond dates ending just before now: with 3
            // messages and now N the clones are dated N-3, N-2 and N-1, keeping the sorted order.
            // Date and read date get the same value.
            long timestamp = new Date().getTime() - selectedMessages.size();
            for (ChatMessage message : selectedMessages) {
                ChatMessage clone = cloneAsNewMessage(message);
                clone.setDate(new Date(timestamp));
                clone.setReadDate(new Date(timestamp));
                timestamp++;
                String chatId = ServiceLocator.getChatService().resolveJid(contact);
                // A room address is used as the thread id as given; any other contact uses the jid
                // the chat service resolves.
                if (contact.contains("@conference.youchat")) {
                    chatId = contact;
                }
                clone.setThreadId(chatId);
                clone.setRecipient(contact);

                storeMessages.add(clone);
                // displayable holds the originals, so the check is on the source message; the same
                // clone object then goes into both lists and is found again in the loop below.
                if (displayable.contains(message)) {
                    sendMessages.add(clone);
                }
            }
        }

        // The selection is cleared and the action mode closed before any clone is sent or saved.
        clearSelection();

        // Four routes: displayable own clones go through sendMessageVia, displayable clones for
        // other threads are only saved to the store, other own clones are sent at once through the
        // room repository, and the rest are saved as chat messages.
        for (ChatMessage message : storeMessages) {
            if (sendMessages.contains(message)) {
                if (isOwnMessage(message)) {
                    repository.sendMessageVia(message, AnalyticsTracker.getInstance(App.getAppContext()));
                } else {
                    ServiceLocator.getChatService().saveToStore(message);
                    continue;
                }
            } else {
                if (isOwnMessage(message)) {
                    MucProvider.getRepository().sendMessageNow(message);
                } else {
                    ServiceLocator.getChatService().saveMessage(message);
                }
            }
        }

        // All displayable clone ids, including those only saved to the store, go into one
        // duplication job on the message worker.
        if (!displayable.isEmpty()) {
            final List<String> messageIds = new ArrayList<>();
            for (ChatMessage msg : sendMessages) {
                messageIds.add(msg.getId().toString());
            }
            DuplicateMediaPipelineItem item = DuplicateMediaPipelineItem.create(messageIds, messageIds.size(), false);
            WorkerProvider.getMessageWorker().enqueue(item);
        }
    }

    /**
     * Uses only the first path and builds nothing for an empty list. The reply target is taken
     * before the extension check, so after a path without a dot triggers the toast, replyToId is
     * already null. Glide decodes the file into a bitmap of 170 by 110 dp, which is saved as a
     * JPEG thumbnail named after the item id; only when that save succeeds is the message stored
     * and sent, so a failed load or save stores nothing.
     */
    public void sendImages(final List<String> files, final long extra) {
        final UUID id = UUID.randomUUID();
        final String userId = AppPreferences.getInstance().getUserKey();
        String senderId = replyToId;
        replyToId = null;

        final List<MediaItem> items = new ArrayList<>();
        if (files.size() >= 1) {
            UUID itemId = UUID.randomUUID();
            final MediaItem img = new MediaItem(itemId.toString(), MediaItem.TYPE_VIDEO, "", "");
            img.setMimeType(files.get(0));
            img.setThumbnail(this.chatId);
            img.setSender(id.toString());
            img.setKind(2);

            if (new File(files.get(0)).getName().lastIndexOf('.') == -1) {
                showToast(R.string.error_unsupported_file_type);
                return;
            }

            items.add(img);
            final ChatMessage<List<MediaItem>> mediaGroupMessage = new MediaGroupMessage(id, chatId, new Date(), userId, chatId, items);
            mediaGroupMessage.setStatus(0);
            long unique = nextUniqueTimestamp();

            mediaGroupMessage.setArchiveId(String.valueOf(unique));
            mediaGroupMessage.setArchiveNumber(unique);
            mediaGroupMessage.setLifetime(extra);

            if (!StringUtils.isEmpty(senderId)) {
                mediaGroupMessage.setThreadName(senderId);
            }

            int width = (int) DeviceUtils.dpToPx(170.0F);
            int height = (int) DeviceUtils.dpToPx(110.0F);

            RequestManager manager = this.imageLoader;
            com.bumptech.glide.BitmapTypeRequest<String> builder = manager.load(img.getMimeType()).asBitmap();
            builder.diskCacheStrategy(DiskCacheStrategy.RESULT);
            builder.into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>(width, height) {
                @Override
                public void onResourceReady(Bitmap resource, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> glideAnimation) {
                    String optimizePath = app.storage.CacheDirsHolder.getInstance().getThumbnailPath(img.getId());
                    if (FileUtils.saveBitmap(resource, Bitmap.CompressFormat.JPEG, optimizePath)) {
                        img.setDisplayName(optimizePath);
                        storeMessage(mediaGroupMessage);
                        repository.sendMessageVia(mediaGroupMessage, AnalyticsTracker.getInstance(App.getAppContext()));
                    }
                }
            });
        }
    }

    public LiveData<Boolean> getConnectionState() {
        return repository.getConnectionState();
    }

    /**
     * Sends a one-item media group of TYPE_VOICE whose mimeType field holds the given string; no
     * lifetime is set, and the reply target is consumed only when non-empty.
     */
    public void sendSystemMessage(String message) {
        UUID id = UUID.randomUUID();
        String senderId = AppPreferences.getInstance().getUserKey();
        UUID itemId = UUID.randomUUID();

        List<MediaItem> items = new ArrayList<>();
        MediaItem mediaItem = new MediaItem(itemId.toString(), MediaItem.TYPE_VOICE, "", "");
        mediaItem.setMimeType(message);
        mediaItem.setThumbnail(this.chatId);
        mediaItem.setKind(2);
        items.add(mediaItem);
        final ChatMessage<List<MediaItem>> mediaGroupMessage = new MediaGroupMessage(id, chatId, new Date(), senderId, chatId, items);

        long unique = nextUniqueTimestamp();
        mediaGroupMessage.setArchiveId(String.valueOf(unique));
        mediaGroupMessage.setArchiveNumber(unique);
        if (!StringUtils.isEmpty(replyToId)) {
            mediaGroupMessage.setThreadName(replyToId);
            replyToId = null;
        }

        storeMessage(mediaGroupMessage);
        repository.sendMessage(mediaGroupMessage);
    }

    /**
     * Stores and then sends a text message with the given lifetime. When SymbolChecker matches the
     * text, the animation is shown on the UI thread and hidden 2000 ms later through a main-looper
     * handler.
     */
    public void sendTextMessage(final String text, final long ttl) {
        UUID randomUUID = UUID.randomUUID();
        String currentUserId = AppPreferences.getInstance().getUserKey();
        ChatMessage<String> mentionMessage = new MentionMessage(randomUUID, chatId, new Date(), currentUserId, chatId, text);
        long unique = nextUniqueTimestamp();
        mentionMessage.setArchiveId(String.valueOf(unique));
        mentionMessage.setArchiveNumber(unique);
        mentionMessage.setLifetime(ttl);
        if (!StringUtils.isEmpty(replyToId)) {
            mentionMessage.setThreadName(replyToId);
            replyToId = null;
        }

        storeMessage(mentionMessage);
        repository.sendMessage(mentionMessage);

        if (SymbolChecker.matchesSymbol(text, mentionMessage.getId().toString())) {
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    view.showBearAnimation(true);
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            view.showBearAnimation(false);
                        }
                    }, 2000);
                }
            });
        }
    }

    public boolean isSelected(ChatMessage message) {
        return selectedIds.contains(message.getId());
    }

    /**
     * Returns the draft's resolved text, or an empty string when no draft is saved;
     * getDraftMessage returns the raw text instead.
     */
    public String getDraftText() {
        MessageTemplate draft = draftRepository.getDraft(chatId);
        if (draft == null) {
            return "";
        }

        return draft.getResolvedText();
    }

    public void updateLocal(ChatMessage message) {
        messageStore.updateItem(com.cylevel.youchat.message.ChatMessage.fromDomain(message));
    }

    /**
     * Builds a contact card from the jid's local part and a display name from the cached contact,
     * falling back to the local part helper when none is cached.
     */
    public void sendContact(String accountId) {
        Contact account = VCardRepositoryProvider.getRepository().getContact(accountId);
        String name = account != null ? account.getDisplayName() : StringUtils.getLocalPart(org.jxmpp.util.XmppStringUtils.parseLocalpart(accountId));
        String userId = AppPreferences.getInstance().getUserKey();
        ContactInfo contactInfo = new ContactInfo(org.jxmpp.util.XmppStringUtils.parseLocalpart(accountId), name);
        UUID id = UUID.randomUUID();
        final ChatMessage<ContactInfo> contact = new ContactCardMessage(id, chatId, new Date(), userId, chatId, contactInfo);

        long unique = nextUniqueTimestamp();
        contact.setArchiveId(String.valueOf(unique));
        contact.setArchiveNumber(unique);
        if (!StringUtils.isEmpty(replyToId)) {
            contact.setThreadName(replyToId);
            replyToId = null;
        }

        storeMessage(contact);
        repository.sendMessage(contact);
    }

    public MessagePager getMessageStore() {
        return messageStore;
    }

    /**
     * Same pager update as updateLocal but synchronized on the presenter, like insertLocal and the
     * progress setters.
     */
    public synchronized void refreshLocal(ChatMessage message) {
        messageStore.updateItem(com.cylevel.youchat.message.ChatMessage.fromDomain(message));
    }

    public synchronized void insertLocal(ChatMessage realMessage) {
        messageStore.addItem(com.cylevel.youchat.message.ChatMessage.fromDomain(realMessage));
    }

    // Stores the typed text as draft, or drops the draft and falls back to the last message date.
    public void saveDraft(String text) {
        ChatListManager listManager = TaskHolder.getInstance();
        ConversationItem conversation = listManager.getChatByJid(chatId);
        // Without a chat list entry nothing is saved or deleted.
        if (conversation == null) {
            return;
        }

        MessageTemplate draft;
        if (text != null && text.length() > 0) {
            draft = new MessageTemplate(chatId, text, new Date());
            draftRepository.saveDraft(draft);
        } else {
            draftRepository.deleteDraft(chatId);
            // With no last message the chat list row gets a null date.
            Date date = conversation.getLastMessage() != null ? conversation.getLastMessage().getDate() : null;
            draft = new MessageTemplate(chatId, "", date);
        }

        // The chat list row is updated in both cases from the draft object's key, text and date.
        listManager.updateLastMessage(draft.getKey(), draft.getText(), draft.getDate());
    }

    /**
     * Stores the id and refreshes the reply bar at once; null hides it.
     */
    public void setReplyTarget(String messageId) {
        this.replyToId = messageId;
        restoreReplyTarget();
    }

    public AttachmentRepository getMediaQueue() {
        return mediaQueue;
    }

    public SuggestionViewModel getSuggestionViewModel() {
        return suggestionViewModel;
    }

    public String getDraftMessage() {
        MessageTemplate draft = draftRepository.getDraft(chatId);
        if (draft == null) {
            return "";
        }

        return draft.getText();
    }

    public MessageHolder getActionHandler() {
        return actionHandler;
    }

    public String getReplyTarget() {
        return replyToId;
    }

    public int getSelectedCount() {
        return selectedIds.size();
    }

    /**
     * Returns a new list of strings, so changing it does not touch the selection; its shape
     * matches what restoreSelection reads.
     */
    public ArrayList<String> getSelectedIds() {
        ArrayList<String> ids = new ArrayList<>();
        for (UUID id : selectedIds) {
            ids.add(id.toString());
        }
        return ids;
    }

    /**
     * Builds the map on the Realm privacy thread and delivers it with postValue, so the returned
     * LiveData starts empty and gets one value later. Channels with status 3 or 4 are read; each
     * becomes a key map holding one keyText to aliasName pair, mapped to an emoticon array built
     * from the channel's items in list order.
     */
    public LiveData<Map<Map<String, String>, com.rockerhieu.emojicon.emoticon.Emoticon[]>> observeMediaMap() {
        final android.arch.lifecycle.MutableLiveData<Map<Map<String, String>, com.rockerhieu.emojicon.emoticon.Emoticon[]>> data = new android.arch.lifecycle.MutableLiveData<>();
        RealmThreads.getPrivacyThread().postAsync(new RealmConsumer() {
            @Override
            public void accept(Realm realm) {
                Map<Map<String, String>, com.rockerhieu.emojicon.emoticon.Emoticon[]> result = new HashMap<>();

                RealmQuery<Channel> realmQuery = realm.where(Channel.class);
                realmQuery.equalTo("status", Integer.valueOf(3));
                realmQuery.or();
                realmQuery.equalTo("status", Integer.valueOf(4));
                // copyFromRealm returns detached copies, so the channels stay readable without the
                // Realm instance.
                ArrayList<Channel> subset = (ArrayList<Channel>) realm.copyFromRealm(realmQuery.findAll());
                for (Channel channel : subset) {
                    final Map<String, String> map = new HashMap<>(1);
                    map.put(channel.getKeyText(), channel.getAliasName());

                    com.rockerhieu.emojicon.emoticon.Emoticon[] emoticons = new com.rockerhieu.emojicon.emoticon.Emoticon[channel.getItemsList().size()];
                    int i = 0;
                    for (Attachment2 emoticonModel : channel.getItemsList()) {
                        emoticons[i] = new com.rockerhieu.emojicon.emoticon.Emoticon(emoticonModel.getThumbnailUrl(), (emoticonModel.getFilePath()), emoticonModel.getDisplayTitle());
                        i++;
                    }

                    result.put(map, emoticons);
                }

                data.postValue(result);
            }
        });

        return data;
    }

    public void scrollToBottom() {
        if (view.isActive()) {
            view.scrollToBottom();
        }
    }

    public boolean isAdmin() {
        return (userRole == 1 || userRole == 0);
    }

    public boolean hasSelection() {
        return selectedIds.size() > 0;
    }

    public void hideKeyboard() {
        view.hideSoftKeyboard();
    }

    public void startGroupCall() {
        view.openGroupCallUserPicker();
    }

    public void onDetach() {

    }

    public void onLeave() {
        if (!isLocked) {
            view.openMucInfo(chatId);
        }
    }

    /**
     * Undoes onStart: clears the repository's current jid, unregisters the connection receiver and
     * stops any audio playback. It must follow onStart, which registers the receiver.
     */
    public void onStop() {
        repository.setCurrentJid("");
        localBroadcastManager.unregisterReceiver(connectionReceiver);
        AudioPlayer player = AudioPlayer.getInstance();
        player.stop();
    }

    public void markRead() {
        repository.deleteRoom(chatId);
    }

    /**
     * Marks this chat as current in the repository, sets the offline banner from the current
     * network state and listens for connection.changed broadcasts.
     */
    public void onStart() {
        repository.setCurrentJid(chatId);
        view.setOfflineVisible(!NetworkUtil.isNetworkConnected());
        localBroadcastManager.registerReceiver(connectionReceiver, new IntentFilter("connection.changed"));

        // Resets the stored unread count of this chat's conversation to 0 in a main-thread Realm
        // transaction; a missing conversation is left alone.
        RealmThreads.getMainThread().executeTransaction(new Realm.Transaction() {
            // The transaction copies chatId when it is created, and the query uses that copy.
            private final String chatId = MucChatPresenter.this.chatId;

            @Override
            public void execute(Realm realm) {
                final RealmQuery<Conversation> query = realm.where(Conversation.class);
                query.equalTo("chatId", chatId);

                final Conversation conversation = query.findFirst();
                if (conversation == null) {
                    return;
                }
                conversation.setUnreadCount(0);
            }
        });
    }

    public void sendPendingMediaNow() {
        // Sends the queued attachments with the lifetime of LIFETIME_OFF.
        sendPendingMedia(MessageLifetime.LIFETIME_OFF.getLifetime());
    }

    public void markNeedsReload() {
        needsReload = true;
    }

    public void onDestroy() {
        repository.removeCurrentChat(this);

        io.reactivex.disposables.Disposable av = accountSubscription;
        if (av != null) {
            av.dispose();
            accountSubscription = null;
        }
    }

    /**
     * Single background thread for vCard requests, so they run one at a time and off the caller's
     * thread.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();
    /**
     * Updates the offline banner on each connection.changed broadcast while the view is active;
     * registered in onStart and unregistered in onStop.
     */
    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (view.isActive()) {
                view.setOfflineVisible(!NetworkUtil.isNetworkConnected());
            }
        }
    };

    /**
     * Without a pending reload it only marks the view connected. Otherwise it marks the view
     * disconnected, reloads the room, and on the UI thread updates the title and userRole; the
     * view is marked connected again only when the current user is among the participants.
     */
    public void refreshRoleIfNeeded() {
        if (!needsReload) {
            if (view.isActive()) {
                view.setConnected(true);
            }

            return;
        }

        view.setConnected(false);

        repository.loadRoom(chatId, new ResultCallback<MucScanModel>() {
            @Override
            public void onResult(final MucScanModel room) {
                if (room == null) {
                    return;
                }

                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        view.setTitleIfEmpty(room.getName());
                        for (MucMember member : room.getParticipants()) {
                            if (member.getJid().equals(AppPreferences.getInstance().getUserKey())) {
                                userRole = member.getAffiliation();
                                view.setConnected(true);
                            }
                        }
                    }
                });
            }
        });

        // The flag is cleared as soon as the load starts, so a null room is not retried on the
        // next call.
        needsReload = false;
    }
}
