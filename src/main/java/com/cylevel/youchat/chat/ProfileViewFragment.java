/*
 * Shows one contact's profile: a header with name, online indicator, status text, avatar, phone
 * and email, plus an options menu for favorites, blocking, deleting, adding, spam reports, chats
 * and calls. onCreate reads the contact JID from the fragment arguments, or from the host
 * activity's intent extras, and finishes the activity when none is found. loadContact subscribes
 * to a vCard loader stream and then queues a local vCard request on a single background thread;
 * matching results are handled on the main thread and fill the header. onResume subscribes to the
 * roster change stream and the task event stream, taking one item at a time, and reloads the
 * contact; onPause cancels those subscriptions and onStop disposes the vCard subscription.
 * Whenever the contact, the blocked flag or the app bar state changes, menu state is rebuilt
 * through invalidateOptionsMenu and onPrepareOptionsMenu.
 */
package com.cylevel.youchat.chat;

import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.arch.lifecycle.LiveData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.cylevel.youchat.R;
import com.cylevel.youchat.ServiceLocator;
import com.cylevel.youchat.call.AppFlags;
import com.cylevel.youchat.call.CallSignaling;
import com.cylevel.youchat.calls.service.CallSession;
import com.cylevel.youchat.chat.files.FilesActivity;
import com.cylevel.youchat.chat.media.ImageViewActivity;
import com.cylevel.youchat.chat.usecase.ChatUseCaseFactory;
import com.cylevel.youchat.roster.task.ChatTarget;
import com.cylevel.youchat.roster.task.TaskHolder;
import com.cylevel.youchat.domain.Result;
import com.cylevel.youchat.groupcall.session.GroupCallProvider;
import com.cylevel.youchat.messenger.domain.workers.ContactSetItem;
import com.cylevel.youchat.messenger.domain.workers.PipelineScheduler;
import com.cylevel.youchat.messenger.domain.workers.PresenceItem;
import com.cylevel.youchat.privacy.PrivacyManager;
import com.cylevel.youchat.privacy.PrivacyProvider;
import com.cylevel.youchat.roster.manager.RosterHolder;
import com.cylevel.youchat.roster.RosterChange;
import com.cylevel.youchat.roster.RosterContact;
import com.cylevel.youchat.spam.SpamReportDialog;
import com.cylevel.youchat.callback.subscription.SubscriptionRegistry;
import com.cylevel.youchat.util.ContactDialogs;
import com.cylevel.youchat.util.DeviceUtils;
import com.cylevel.youchat.util.KeyboardUtils;
import com.cylevel.youchat.util.NetworkUtil;
import com.cylevel.youchat.util.StringUtils;
import com.cylevel.youchat.vcard2.VCardLoader;
import com.cylevel.youchat.vcard2.VCardLoaderFactory;
import com.cylevel.youchat.vcard2.VCardRepositoryProvider;
import com.cylevel.youchat.vcard2.model.Contact;
import com.cylevel.youchat.messages.paging.WorkerProvider;

import io.reactivex.disposables.Disposable;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jivesoftware.smack.packet.Presence;

@SuppressWarnings("all")
public class ProfileViewFragment extends Fragment {

    /**
     * Bundle key under which displayHomeButton is saved; onCreate restores it with false as the
     * default when the key is absent.
     */
    private static final String DISPLAY_HOME_BUTTON = "YC:DISPLAY_HOME_BUTTON";

    /**
     * Roster entry for contactJid, re-read by loadContact, updateHeader and the vCard callback.
     * Null means the JID has no roster entry: the favorite and delete items are hidden, add friend
     * is shown, and the edit-nickname button is hidden.
     */
    private RosterContact contact;
    private String contactJid;
    /**
     * Last value delivered by the privacy state LiveData in observeBlockState, with null treated
     * as false. It only decides whether the block item is visible; the item's title comes from
     * PrivacyManager.isBlocked.
     */
    boolean blocked = false;

    private ImageView onlineBubble;
    private TextView nicknameView;
    private ImageButton editNicknameButton;
    private View statusContainer;
    private TextView statusView;
    private CollapsingToolbarLayout collapsingToolbar;
    private MenuItem startChatItem;
    private FloatingActionButton startFab;
    private View rootView;
    /**
     * Defaults to true for a fresh instance, may be changed through setDisplayHomeButton, and is
     * applied to setDisplayHomeAsUpEnabled in onCreateView.
     */
    private boolean displayHomeButton = true;

    /**
     * Subscription to the roster change stream. Each onNext requests exactly one more item, so
     * items arrive one at a time; onPause cancels it.
     */
    private org.reactivestreams.Subscription presenceSubscription;
    /**
     * Subscription to the task event stream, driven one item at a time in the same way as
     * presenceSubscription and cancelled in onPause.
     */
    private org.reactivestreams.Subscription callSubscription;

    private ImageView profileImageView;
    private View emailContainer;
    private TextView emailView;
    private View phoneContainer;
    private TextView phoneView;
    /**
     * Collapse state computed by the app bar offset listener; updateFavoriteVisibility runs only
     * when this value flips.
     */
    private boolean appBarCollapsed;
    /**
     * Read from the "extra.started.from.chat" argument; while true, the start-chat menu item stays
     * hidden.
     */
    private boolean startedFromChat;

    /**
     * Value the avatar click opens in the image viewer: the remote URL after a successful Glide
     * load, the local path after a failed one, and null while loading or when the value is blank.
     */
    private String avatarUrl;

    /**
     * Current vCard loader subscription, replaced on every loadContact call and disposed in
     * onStop.
     */
    private Disposable contactDisposable;

    /**
     * One worker thread, so local vCard requests run off the main thread one after another in the
     * order they were queued; it is shut down in onDestroy.
     */
    private Executor executor = Executors.newSingleThreadExecutor();

    /**
     * Receives contactJid when a chat is started while the host is not MainChatActivity; the host
     * reads it through getUsernameLiveData.
     */
    private android.arch.lifecycle.MutableLiveData<String> usernameLiveData = new android.arch.lifecycle.MutableLiveData<>();

    public android.arch.lifecycle.MutableLiveData<String> getUsernameLiveData() {
        return usernameLiveData;
    }

    /**
     * No arguments are set here, so onCreate falls back to the host activity's intent extras for
     * the JID and flags.
     */
    public static ProfileViewFragment newInstance() {
        return new ProfileViewFragment();
    }

    /**
     * Observes with the view lifecycle owner, so the observer is removed when the view is
     * destroyed. Each change stores the flag and invalidates the menu so onPrepareOptionsMenu
     * shows or hides the block item again.
     */
    private void observeBlockState() {
        PrivacyProvider.provideComponent().getState().getEmptyState().observe(getViewLifecycleOwner(), new android.arch.lifecycle.Observer<Boolean>() {
            @Override
            public void onChanged(Boolean isBlocked) {
                if (null == isBlocked) {
                    blocked = false;
                } else {
                    blocked = isBlocked;
                }
                if (getActivity() != null) {
                    getActivity().invalidateOptionsMenu();
                }
            }
        });
    }

    /**
     * Disposes any earlier subscription first; onCreateView and onResume both call this method,
     * and only one live subscriber remains. The subscription is set up before the request is
     * queued, so a result emitted for that request has a subscriber waiting. The synchronous tail
     * puts the header into a loading state that the vCard callback later undoes.
     */
    private void loadContact() {
        final VCardLoader vCardLoader = VCardLoaderFactory.create();
        // The weak reference is checked only once, before a Glide load is started for a vCard.
        final WeakReference<ImageView> ivRef = new WeakReference<>(profileImageView);
        if (null != contactDisposable && !contactDisposable.isDisposed()) {
            contactDisposable.dispose();
        }
        contactDisposable = vCardLoader.observe()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.functions.Consumer<Contact>() {
                    @Override
                    public void accept(final Contact contact) {
                        // The loader stream can carry vCards for other JIDs, so only this
                        // profile's JID is applied. The isDisposed check drops items that arrive
                        // after onStop has disposed the subscription, so views are not touched then.
                        if (null != contact && contact.getJid().equals(contactJid) && !contactDisposable.isDisposed()) {
                            // The roster entry is read again on every matching vCard so presence
                            // and roster name are current. The nickname comes from the vCard and
                            // falls back to the vCard name when it is blank.
                            ProfileViewFragment.this.contact = RosterHolder.getRoster().getContact(contactJid);
                            String nickname = contact.getNickname();
                            if (com.google.android.gms.common.util.Strings.isEmptyOrWhitespace(nickname)) {
                                nickname = contact.getName();
                            }

                            // With a roster entry whose name is "Ann" and a vCard nickname
                            // "annie", the header reads "Ann (annie)". A blank roster name leaves
                            // "annie". With no roster entry, only the vCard nickname is shown and
                            // the presence rows are hidden.
                            if (null != ProfileViewFragment.this.contact) {
                                editNicknameButton.setVisibility(View.VISIBLE);
                                boolean isOnline = ProfileViewFragment.this.contact.getPresence() == null ? false : ProfileViewFragment.this.contact.getPresence().isAvailable();
                                onlineBubble.setVisibility(isOnline ? View.VISIBLE : View.GONE);
                                showStatus(ProfileViewFragment.this.contact);
                                if (!com.google.android.gms.common.util.Strings.isEmptyOrWhitespace(ProfileViewFragment.this.contact.getName())) {
                                    nickname = ProfileViewFragment.this.contact.getName() + " (" + nickname + ")";
                                }
                            } else {
                                editNicknameButton.setVisibility(View.GONE);
                                onlineBubble.setVisibility(View.GONE);
                                statusContainer.setVisibility(View.GONE);
                            }
                            nicknameView.setText(nickname);

                            // Cleared so a tap on the image opens nothing until Glide reports
                            // success or failure below.
                            setAvatarUrl(null);
                            // The placeholder resource is used only when there is neither a local
                            // avatar file nor a URL. Otherwise Glide loads the URL, with the local
                            // file as its placeholder drawable, but only while the image view is
                            // still referenced and the fragment is resumed.
                            if (!new File(contact.getAvatarPath()).exists() && com.google.android.gms.common.util.Strings.isEmptyOrWhitespace(contact.getAvatarUrl())) {
                                profileImageView.setImageResource(R.drawable.ic_contact_placeholder_image);
                            } else if (ivRef.get() != null && isResumed()) {
                                final com.bumptech.glide.BitmapRequestBuilder<String, Bitmap> thumbnailRequest;
                                thumbnailRequest = Glide.with(ProfileViewFragment.this)
                                        .load(contact.getAvatarUrl())
                                        .asBitmap();

                                thumbnailRequest.placeholder(Drawable.createFromPath(contact.getAvatarPath()));
                                thumbnailRequest.listener(new com.bumptech.glide.request.RequestListener<String, Bitmap>() {
                                    @Override
                                    public boolean onResourceReady(Bitmap resource, String model, com.bumptech.glide.request.target.Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                        setAvatarUrl(contact.getAvatarUrl());
                                        return false;
                                    }

                                    @Override
                                    public boolean onException(Exception e, String model, com.bumptech.glide.request.target.Target<Bitmap> target, boolean isFirstResource) {
                                        setAvatarUrl(contact.getAvatarPath());
                                        return false;
                                    }
                                });

                                thumbnailRequest.into(profileImageView);
                            }
                            // The phone and email rows follow the vCard fields. The FAB disabled
                            // in the loading state is enabled only here, once a vCard for this JID
                            // has been applied.
                            showPhone(contact);
                            showEmail(contact);
                            startFab.setEnabled(true);
                        }
                    }
                });
        // The request runs on the background executor; its result comes back through the
        // subscribed stream above.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                vCardLoader.requestLocal(contactJid);
            }
        });
        // Loading state: these views stay hidden and the FAB stays disabled until a matching vCard
        // arrives.
        editNicknameButton.setVisibility(View.GONE);
        onlineBubble.setVisibility(View.GONE);
        statusContainer.setVisibility(View.GONE);
        startFab.setEnabled(false);

        // Refreshed right away so menu and call checks see the current roster entry before any
        // vCard arrives.
        contact = RosterHolder.getRoster().getContact(contactJid);
    }

    /**
     * Returns without showing anything when there is no roster entry or it has no nickname. The
     * current nickname is used in the message and as the input hint.
     */
    private void showNicknameDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.profile_view_mark_contact_dialog_title);
        if (contact == null || contact.getNickname() == null) {
            return;
        }
        builder.setMessage(getString(R.string.profile_view_mark_contact_dialog_message, contact.getNickname()));
        View dialogLayout = getLayoutInflater().inflate(R.layout.dialog_input_user_nickname, null, false);
        final EditText input = (EditText) dialogLayout.findViewById(R.id.input);

        //blank fields set to Hint
        input.setHint(contact.getNickname());

        //prefill fields only for nicknames set by user
        if (!contact.getNickname().equals(contact.getName())) {
            input.setText(contact.getName());
            input.setSelectAllOnFocus(true);
        }

        builder.setView(dialogLayout);
        builder.setPositiveButton(R.string.action_save, null);
        builder.setNegativeButton(R.string.action_cancel, null);
        final AlertDialog dialog = builder.create();
        dialog.show();
        // The keyboard is requested 200 ms after show so that the dialog window is up and the
        // field can take focus first.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                KeyboardUtils.showKeyboard(input);
            }
        }, 200);
        // getButton returns the buttons only after show. Setting the click listener directly on
        // the button replaces AlertDialog's auto-dismiss, so the dialog stays open when the input
        // is rejected.
        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String nickname = input.getText().toString();
                // Non-empty input that isBlank reports as blank is rejected with a toast. An empty
                // string passes the length check and is queued. Example: "   " shows the toast,
                // while "" is sent as the nickname.
                if (StringUtils.isBlank(nickname) && nickname.length() > 0) {
                    Toast.makeText(getContext(), R.string.error_nickname_contains_only_whitespaces, Toast.LENGTH_SHORT).show();
                } else {
                    // The change is queued on the message worker and the dialog closes without
                    // waiting for the outcome.
                    ContactSetItem nicknameItem = ContactSetItem.create(contactJid, nickname);
                    WorkerProvider.getMessageWorker().enqueue(nicknameItem);
                    dialog.dismiss();
                }
            }
        });
        button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Inside MainChatActivity the JID goes to setRegion on the activity-scoped MainMenuViewModel.
     * In any other host it is published on usernameLiveData for the host to act on.
     */
    private void startChat() {
        if (isInMainChat()) {
            if (getActivity() == null) {
                return;
            }
            MainMenuViewModel menuMainViewModel
                    = android.arch.lifecycle.ViewModelProviders
                    .of(getActivity())
                    .get(MainMenuViewModel.class);
            menuMainViewModel.setRegion(contactJid);
        } else {
            usernameLiveData.setValue(contactJid);
        }
    }

    /**
     * Passing null makes updateHeader fetch the roster entry again.
     */
    private void refreshContactView() {
        updateHeader(null);
    }

    /**
     * Controls the start-chat menu item. It returns early for "admin@youchat", which gets no menu,
     * and when onPrepareOptionsMenu has not yet stored the item. The item is visible only when the
     * fragment was not started from a chat, the app bar is collapsed and the contact is a mutual
     * roster entry.
     */
    private void updateFavoriteVisibility() {
        if ("admin@youchat".equals(contactJid)) {
            return;
        }
        if (null == startChatItem) {
            return;
        }
        if (!startedFromChat
                && appBarCollapsed
                && contact != null
                && contact.isMutual()) {
            startChatItem.setVisible(true);
        } else {
            startChatItem.setVisible(false);
        }
    }

    /**
     * A missing presence counts as an empty status, and a blank status hides the whole row.
     */
    private void showStatus(RosterContact contact) {
        String status;
        if (contact.getPresence() == null) {
            status = "";
        } else {
            status = contact.getPresence().getStatus();
        }
        if (com.google.android.gms.common.util.Strings.isEmptyOrWhitespace(status)) {
            statusContainer.setVisibility(View.GONE);
        } else {
            statusView.setText(status);
            statusContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Uses the given contact, or the roster entry when null. With no cached vCard, the loading
     * state is applied first. If there is neither a roster entry nor a cached vCard, it returns
     * and leaves the current name text unchanged. The name format is the same as in the vCard
     * callback, for example "Ann (annie)".
     */
    private void updateHeader(RosterContact contact) {
        Contact vCard = VCardRepositoryProvider.getRepository().getCachedVCard(contactJid);
        if (vCard == null) {
            editNicknameButton.setVisibility(View.GONE);
            onlineBubble.setVisibility(View.GONE);
            statusContainer.setVisibility(View.GONE);
            startFab.setEnabled(false);
        }
        this.contact = contact == null ? RosterHolder.getRoster().getContact(contactJid) : contact;

        String nickname;
        if (this.contact != null) {
            nickname = this.contact.getNickname();
            if (com.google.android.gms.common.util.Strings.isEmptyOrWhitespace(nickname)) {
                nickname = this.contact.getName();
            }
            editNicknameButton.setVisibility(View.VISIBLE);
            boolean isOnline = this.contact.getPresence() == null ? false : this.contact.getPresence().isAvailable();
            onlineBubble.setVisibility(isOnline ? View.VISIBLE : View.GONE);
            showStatus(this.contact);
            if (!com.google.android.gms.common.util.Strings.isEmptyOrWhitespace(this.contact.getName())) {
                nickname = this.contact.getName() + " (" + nickname + ")";
            }
        } else {
            editNicknameButton.setVisibility(View.GONE);
            onlineBubble.setVisibility(View.GONE);
            statusContainer.setVisibility(View.GONE);
            if (vCard == null) {
                return;
            }
            nickname = vCard.getNickname();
            if (com.google.android.gms.common.util.Strings.isEmptyOrWhitespace(nickname)) {
                nickname = vCard.getName();
            }
        }

        nicknameView.setText(nickname);
    }

    /**
     * Hides the email row when the vCard email is blank; otherwise shows it with the address.
     */
    private void showEmail(Contact vCard) {
        if (com.google.android.gms.common.util.Strings.isEmptyOrWhitespace(vCard.getEmail())) {
            emailContainer.setVisibility(View.GONE);
        } else {
            emailContainer.setVisibility(View.VISIBLE);
            emailView.setText(vCard.getEmail());
        }
    }

    /**
     * Hides the phone row when the vCard phone is blank; otherwise shows it with the number.
     */
    private void showPhone(Contact vCard) {
        if (com.google.android.gms.common.util.Strings.isEmptyOrWhitespace(vCard.getPhone())) {
            phoneContainer.setVisibility(View.GONE);
        } else {
            phoneContainer.setVisibility(View.VISIBLE);
            phoneView.setText(vCard.getPhone());
        }
    }

    /**
     * Both branches set video visibility from AppFlags.videoCallsEnabled; only the icons differ,
     * active or inactive according to isCallAllowed. The items stay tappable, and
     * onOptionsItemSelected checks again and shows a toast when calls are not allowed.
     */
    private void updateCallIcons(final Menu menu) {
        if (isCallAllowed()) {
            MenuItem audioCall = menu.findItem(R.id.action_start_audio_call);
            MenuItem videoCall = menu.findItem(R.id.action_start_video_call);
            videoCall.setVisible(AppFlags.videoCallsEnabled);
            audioCall.setIcon(R.drawable.ic_call_action);
            videoCall.setIcon(R.drawable.ic_video_action);
        } else {
            MenuItem audioCall = menu.findItem(R.id.action_start_audio_call);
            MenuItem videoCall = menu.findItem(R.id.action_start_video_call);
            videoCall.setVisible(AppFlags.videoCallsEnabled);
            audioCall.setIcon(R.drawable.ic_call_action_inactive);
            videoCall.setIcon(R.drawable.ic_video_action_inactive);
        }
    }

    /**
     * Stores null for blank input, so the avatar click handler sees a single "not set" value.
     */
    private void setAvatarUrl(String avatarUrl) {
        if (StringUtils.isBlank(avatarUrl)) {
            this.avatarUrl = null;
        } else {
            this.avatarUrl = avatarUrl;
        }
    }

    /**
     * Checks connectivity first, then refuses with a busy toast while any call session exists.
     * Otherwise a fresh random UUID becomes the call id, and the session built from it, the JID
     * and the video flag opens its call screen in the host activity.
     */
    private void startCall(boolean video) {

        if (!NetworkUtil.isNetworkConnected()) {
            Toast.makeText(getContext(), R.string.message_internet_connection_offline, Toast.LENGTH_LONG).show();
            return;
        }

        final String callId = UUID.randomUUID().toString();
        if (CallSession.hasActiveSessions()) {
            Toast.makeText(getContext(), R.string.call_busy_message, Toast.LENGTH_LONG).show();
        } else {
            CallSession.getOrCreate(new CallSignaling.PeerInfo(contactJid, callId, true, video))
                    .openCallScreen(getActivity());
        }
    }

    /**
     * A group call counts as active whenever the group call service holds a current call.
     */
    private boolean isGroupCallActive() {
        return GroupCallProvider.getCallService().getCall() != null;
    }

    private boolean isInMainChat() {
        return getActivity() instanceof MainChatActivity;
    }

    /**
     * When isCallsFromContactsOnly is set, calls need a roster entry and an unblocked JID;
     * otherwise only the unblocked check applies. Example: with the setting on, a JID that is not
     * in the roster gets false even if it is not blocked.
     */
    private boolean isCallAllowed() {
        boolean allowed;
        if (PrivacyProvider.provideComponent().isCallsFromContactsOnly()) {
            allowed = contact != null && !PrivacyProvider.provideComponent().isBlocked(contactJid);
        } else {
            allowed = !PrivacyProvider.provideComponent().isBlocked(contactJid);
        }
        return allowed;
    }

    /**
     * Requests one event at a time and asks for the next one after every item, including ignored
     * ones. Key 3 is ignored. For this JID, key 2 finishes a host that is not MainChatActivity;
     * other keys refresh the header and the menu. onError and onComplete do nothing, so the
     * subscription simply ends.
     */
    private void observeCalls() {
        TaskHolder.getInstance().getEvents()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.FlowableSubscriber<ChatTarget>() {
                    @Override
                    public void onSubscribe(org.reactivestreams.Subscription s) {
                        callSubscription = s;
                        s.request(1);
                    }

                    @Override
                    public void onNext(ChatTarget target) {
                        if (target.getKey() != 3) {
                            if (contactJid.equals(target.getRecord().getJid())) {
                                if (getActivity() == null) {
                                    return;
                                }
                                if (target.getKey() == 2 && !(getActivity() instanceof MainChatActivity)) {
                                    getActivity().finish();
                                } else {
                                    refreshContactView();
                                    getActivity().invalidateOptionsMenu();
                                }
                            }
                        }
                        callSubscription.request(1);
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Same one-at-a-time pattern as observeCalls, here for roster changes. Type 3 is ignored. For
     * this JID, type 2 finishes a host that is not MainChatActivity; other types pass the changed
     * contact straight to updateHeader and rebuild the menu.
     */
    private void observeContactChanges() {
        RosterHolder.getRoster().changeStream()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.FlowableSubscriber<RosterChange>() {

                    @Override
                    public void onSubscribe(org.reactivestreams.Subscription s) {
                        presenceSubscription = s;
                        s.request(1);
                    }

                    @Override
                    public void onNext(RosterChange rosterChange) {
                        if (rosterChange.getType() != 3) {
                            if (contactJid.equals(rosterChange.getContact().getUser())) {
                                if (getActivity() != null) {
                                    if (rosterChange.getType() == 2) {
                                        if (!isInMainChat()) {
                                            getActivity().finish();
                                        }
                                    } else {
                                        updateHeader(rosterChange.getContact());
                                        getActivity().invalidateOptionsMenu();
                                    }
                                }
                            }
                        }
                        presenceSubscription.request(1);
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * At click time, opens FilesActivity with the chat id resolved from the JID and the JID
     * itself.
     */
    private void setupFilesButton() {
        rootView.findViewById(R.id.files_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(getActivity(), FilesActivity.class);
                intent.putExtra("CHAT_ID_KEY", ServiceLocator.getChatService().resolveJid(contactJid));
                intent.putExtra("WITH_JID_KEY", contactJid);
                startActivity(intent);
            }
        });
    }

    /**
     * Installs the layout's toolbar as the activity's action bar and applies displayHomeButton to
     * the up arrow. Both titles are blanked because the name is shown in the header view. It ends
     * by starting block-state observation, the contact load and the files button.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_profile_view, container, false);
        final Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);

        if (getActivity() != null) {
            ((android.support.v7.app.AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        }
        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(displayHomeButton);

        collapsingToolbar = (CollapsingToolbarLayout) rootView.findViewById(R.id.collapsing_toolbar_layout);

        // 26 dp in pixels, the margin used by the collapse test below.
        final int minHeight = (int) DeviceUtils.dpToPx(26.0F);
        AppBarLayout appBar = (AppBarLayout) rootView.findViewById(R.id.appbar);
        appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(final AppBarLayout appBarLayout, final int verticalOffset) {
                final boolean appBarCollapsed;
                // The visible bar height is the toolbar height plus verticalOffset, which is zero
                // when fully expanded and negative while scrolled. Example at density 1 with a 56
                // px minimum height: the threshold is 2·56 − 26 = 86, and height 200 with offset
                // −120 gives 80, so the bar counts as collapsed.
                if (collapsingToolbar.getHeight() + verticalOffset < 2 * android.support.v4.view.ViewCompat.getMinimumHeight(collapsingToolbar) - minHeight) {
                    appBarCollapsed = true;
                } else {
                    appBarCollapsed = false;
                }
                // Only a change of state touches the menu, so scrolling within one state does no
                // extra work.
                if (ProfileViewFragment.this.appBarCollapsed != appBarCollapsed) {
                    ProfileViewFragment.this.appBarCollapsed = appBarCollapsed;
                    updateFavoriteVisibility();
                }
            }
        });

        collapsingToolbar.setTitle("");
        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().setTitle("");


        startFab = (FloatingActionButton) rootView.findViewById(R.id.startFab);
        startFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startChat();
            }
        });

        profileImageView = (ImageView) rootView.findViewById(R.id.profile_image_view);
        profileImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the viewer only when an avatar value was recorded, scaling up from the
                // image view's bounds.
                if (!StringUtils.isBlank(avatarUrl)) {
                    Intent intent = ImageViewActivity.createIntent(avatarUrl);
                    ActivityOptions options = ActivityOptions.makeScaleUpAnimation(profileImageView, 0, 0, profileImageView.getWidth(), profileImageView.getHeight());
                    v.getContext().startActivity(intent, options.toBundle());
                }
            }
        });

        onlineBubble = (ImageView) rootView.findViewById(R.id.user_online_bubble);
        nicknameView = (TextView) rootView.findViewById(R.id.nickname);
        editNicknameButton = (ImageButton) rootView.findViewById(R.id.edit_nickname);
        statusContainer = rootView.findViewById(R.id.status_container);
        statusView = (TextView) rootView.findViewById(R.id.status);
        phoneContainer = rootView.findViewById(R.id.phone_container);
        phoneView = (TextView) rootView.findViewById(R.id.phone);
        emailContainer = rootView.findViewById(R.id.email_container);
        emailView = (TextView) rootView.findViewById(R.id.email);
        editNicknameButton.setEnabled(false);
        editNicknameButton.setAlpha(0.3f);
        editNicknameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showNicknameDialog();
            }
        });


        // Runs after every view field above is assigned, because loadContact hides views and
        // disables the FAB synchronously.
        observeBlockState();
        loadContact();
        setupFilesButton();

        editNicknameButton.setEnabled(true);
        editNicknameButton.setAlpha(1f);

        return rootView;
    }

    /**
     * No menu is inflated for "admin@youchat"; onPrepareOptionsMenu and updateFavoriteVisibility
     * skip that JID for the same reason.
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        if (!"admin@youchat".equals(contactJid)) {
            inflater.inflate(R.menu.menu_profile_view, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Runs again after every invalidateOptionsMenu. Favorite shows only for mutual roster entries,
     * with an icon matching the favorite flag. Block shows only while blocked is true. Add friend
     * shows when there is no roster entry or when findSubscription has a record for the JID.
     * Delete shows only for roster entries. The start-chat item is stored for
     * updateFavoriteVisibility.
     */
    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        if (!"admin@youchat".equals(contactJid)) {
            MenuItem actionFavorites = menu.findItem(R.id.action_favorite);
            if (contact != null
                    && contact.isMutual()) {
                actionFavorites.setIcon(contact.isFavorite() ? R.drawable.ic_favorite_on : R.drawable.ic_favorite_off);
            } else {
                actionFavorites.setVisible(false);
            }

            MenuItem actionBlock = menu.findItem(R.id.action_block);
            if (blocked) {
                actionBlock.setVisible(true);
                actionBlock.setTitle((PrivacyProvider.provideComponent().isBlocked(contactJid)) ? R.string.action_unblock : R.string.action_block);
            } else {
                actionBlock.setVisible(false);
            }

            final SubscriptionRegistry subscriptionManager = ServiceLocator.getSyncManager();

            final MenuItem addFriend = menu.findItem(R.id.add_friend);
            addFriend.setVisible(contact == null || subscriptionManager.findSubscription(contactJid) != null);

            final MenuItem action_delete = menu.findItem(R.id.action_delete);
            action_delete.setVisible(contact != null);

            startChatItem = menu.findItem(R.id.action_start_chat);

            // Observers are removed before one is added, since this method runs many times; one
            // observer remains, tied to the fragment's lifecycle, refreshing the call icons of
            // this menu on each change.
            PrivacyProvider.provideComponent().getState().getWaitingForNetwork().removeObservers(this);
            PrivacyProvider.provideComponent().getState().getWaitingForNetwork().observe(this, new android.arch.lifecycle.Observer<Boolean>() {
                @Override
                public void onChanged(Boolean isAllowed) {
                    updateCallIcons(menu);
                }
            });

            updateCallIcons(menu);
            updateFavoriteVisibility();
        }
        super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (getActivity() != null) {
                    getActivity().supportFinishAfterTransition();
                }
                return true;
            // Toggles using the current PrivacyManager state, then rebuilds the menu so the block
            // title follows the new state.
            case R.id.action_block: {
                PrivacyManager pm = PrivacyProvider.provideComponent();
                if (!pm.isBlocked(contactJid)) {
                    pm.block(contactJid);
                } else {
                    pm.unblock(contactJid);
                }
                if (getActivity() != null) {
                    getActivity().invalidateOptionsMenu();
                }
                break;
            }
            // In MainChatActivity the dialog gets false and the activity's fragment manager; in
            // any other host it gets true.
            case R.id.action_delete:
                if (getActivity() != null && isInMainChat()) {
                    ContactDialogs.showDeleteContactDialog(getActivity(), contactJid, false, getActivity().getSupportFragmentManager());
                } else {
                    ContactDialogs.showDeleteContactDialog(getActivity(), contactJid, true);
                }
                break;
            // Requests the opposite of the current favorite flag. The observer removes itself
            // after the first non-null result and shows "done" or the error's message resource.
            // The icon is flipped at once from the current flag: favorite true sends false and
            // shows ic_favorite_off.
            case R.id.action_favorite: {
                if (contact == null) {
                    return true;
                }

                Pair<String, Boolean> pair = new Pair<>(contactJid, !contact.isFavorite());
                final LiveData<Result<Boolean>> liveData = ChatUseCaseFactory.createAccountsLoader().execute(pair);
                liveData.observe(this, new android.arch.lifecycle.Observer<Result<Boolean>>() {
                    @Override
                    public void onChanged(Result<Boolean> result) {
                        if (null == result) {
                            return;
                        }
                        liveData.removeObserver(this);
                        final View view = getActivity() != null ? getActivity().findViewById(android.R.id.content) : null;
                        if (null == view) {
                            return;
                        }
                        final Snackbar snackbar = Snackbar.make(view,
                                result.isSuccess() ? R.string.action_done : result.getError().getMessageResourceId(),
                                Snackbar.LENGTH_SHORT);
                        snackbar.show();
                    }
                });
                item.setIcon(contact.isFavorite() ? R.drawable.ic_favorite_off : R.drawable.ic_favorite_on);
                return true;
            }
            // The reported name is the vCard name when the repository has a vCard. Otherwise it is
            // the display form of the JID's localpart, for example "alice" from "alice@host".
            case R.id.action_message_action_report_spam: {
                final Contact vCard = VCardRepositoryProvider.getRepository().getVCard(contactJid);
                final String nickname = vCard != null ? vCard.getName() : StringUtils.toDisplayName(org.jxmpp.util.XmppStringUtils.parseLocalpart(contactJid));

                final android.support.v4.app.DialogFragment dialog = SpamReportDialog.newInstance(contactJid, nickname, null);
                if (getActivity() != null) {
                    dialog.show(getActivity().getSupportFragmentManager(), "SpamReport");
                }
                break;
            }
            case R.id.action_start_chat: {
                startChat();
                break;
            }
            // A running group call blocks the audio call with a toast and returns true. After
            // that, the privacy rule decides between starting the call and showing a toast.
            case R.id.action_start_audio_call: {
                if (isGroupCallActive()) {
                    Toast.makeText(getActivity(), R.string.group_call_p2p_call_busy, Toast.LENGTH_SHORT).show();
                    return true;
                }
                if (isCallAllowed()) {
                    startCall(false);
                } else {
                    Toast.makeText(getActivity(), R.string.call_privacy_settings_limit_call_work_message, Toast.LENGTH_SHORT).show();
                }
                break;
            }
            // Same checks as the audio call, then startCall with video set to true.
            case R.id.action_start_video_call: {
                if (isGroupCallActive()) {
                    Toast.makeText(getActivity(), R.string.group_call_p2p_call_busy, Toast.LENGTH_SHORT).show();
                    return true;
                }
                if (isCallAllowed()) {
                    startCall(true);
                } else {
                    Toast.makeText(getActivity(), R.string.call_privacy_settings_limit_call_work_message, Toast.LENGTH_SHORT).show();
                }
                break;
            }
            // Queues a roster set and a subscribe presence. If findSubscription returns a record
            // for this JID, a subscribed presence and another roster set follow; otherwise one
            // more roster set follows.
            case R.id.add_friend: {
                final ContactSetItem contactSetItem = ContactSetItem.create(contactJid, null);
                WorkerProvider.getMessageWorker().enqueue(contactSetItem);

                final PresenceItem subscribePresenceItem = PresenceItem.create(contactJid, Presence.Type.subscribe);
                WorkerProvider.getMessageWorker().enqueue(subscribePresenceItem);

                final SubscriptionRegistry manager = ServiceLocator.getSyncManager();
                if (manager.findSubscription(contactJid) != null) {
                    final PipelineScheduler scheduler = WorkerProvider.getMessageWorker();

                    final PresenceItem subscribedPresenceItem = PresenceItem.create(contactJid, Presence.Type.subscribed);
                    final ContactSetItem rosterItem = ContactSetItem.create(contactJid, null);

                    scheduler.enqueue(subscribedPresenceItem);
                    scheduler.enqueue(rosterItem);
                } else {
                    final ContactSetItem rosterItem = ContactSetItem.create(contactJid, null);
                    WorkerProvider.getMessageWorker().enqueue(rosterItem);
                }
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * setHasOptionsMenu enables the menu callbacks. Arguments take priority over the intent
     * extras. A missing or empty JID finishes the host; a non-empty one returns before that finish
     * is reached. With no activity attached, no arguments are read.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (savedInstanceState != null) {
            displayHomeButton = savedInstanceState.getBoolean(DISPLAY_HOME_BUTTON, false);
        }
        if (getActivity() != null) {
            Bundle args = getArguments();
            if (args == null) {
                args = getActivity().getIntent().getExtras();
            }
            if (args != null) {
                startedFromChat = args.getBoolean("extra.started.from.chat", false);
                contactJid = args.getString("extra.username", null);
                if (!TextUtils.isEmpty(contactJid)) {
                    return;
                }
            }
            getActivity().finish();
        }
    }

    @Override
    public void onPause() {
        // onResume subscribes again on every call. Both subscriptions are cancelled here so that
        // observers do not pile up.
        if (null != presenceSubscription) {
            presenceSubscription.cancel();
        }
        if (null != callSubscription) {
            callSubscription.cancel();
        }
        super.onPause();
    }

    /**
     * Subscribes to both streams again and reloads the contact, so the header reflects changes
     * made while the fragment was paused.
     */
    @Override
    public void onResume() {
        super.onResume();
        observeContactChanges();
        observeCalls();
        loadContact();
    }

    /**
     * Saves displayHomeButton so that onCreate can restore it after recreation.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(DISPLAY_HOME_BUTTON, displayHomeButton);
    }

    /**
     * The vCard subscription is disposed here; the loadContact call in onResume creates a new one.
     */
    @Override
    public void onStop() {
        if (null != contactDisposable && !contactDisposable.isDisposed()) {
            contactDisposable.dispose();
        }
        super.onStop();
    }

    /**
     * shutdown lets tasks already queued finish but accepts no new requests.
     */
    @Override
    public void onDestroy() {
        ((ExecutorService) executor).shutdown();
        super.onDestroy();
    }

    /**
     * Takes effect only when onCreateView runs after this call; the value is also kept in the
     * saved state.
     */
    public void setDisplayHomeButton(boolean displayHomeButton) {
        this.displayHomeButton = displayHomeButton;
    }

}
