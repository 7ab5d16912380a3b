/*
 * Runs one group chat screen on top of ChatFragment: a RecyclerView of messages, a text field with
 * emoji, sticker and attachment panels, a record-or-send button, and long-press menus. Messages
 * flow from the presenter's message store into a SortedList through a one-at-a-time event
 * subscription. The inner MessageAdapter binds rows from that list. Attachments picked through
 * other activities come back in onActivityResult, become preview cards and enter the presenter's
 * media queue, whose events keep the preview strip in sync. setPresenter must run before the
 * lifecycle starts, because almost every callback dereferences the presenter. onStart and onStop
 * open and close the subscriptions and save the draft.
 */
package com.cylevel.youchat.muc.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.arch.lifecycle.Observer;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.util.Strings;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.cylevel.youchat.App;
import com.afollestad.materialcamera.MaterialCamera;
import com.cylevel.youchat.R;
import com.cylevel.youchat.api.ApiError;
import com.cylevel.youchat.chat.ChatFragment;
import com.cylevel.youchat.chat.DateHeaderDecoration;
import com.cylevel.youchat.chat.Language;
import com.cylevel.youchat.chat.MainChatActivity;
import com.cylevel.youchat.chat.MainMenuViewModel;
import com.cylevel.youchat.chat.attachments.AttachmentEvent;
import com.cylevel.youchat.chat.attachments.AttachmentItem;
import com.cylevel.youchat.chat.data.local.FileState;
import com.cylevel.youchat.chat.datasource.ChatSourceFactory;
import com.cylevel.youchat.chat.delete.DeleteFacade;
import com.cylevel.youchat.chat.session.ChatProvider;
import com.cylevel.youchat.chat.domain.delete.DeleteInteractor;
import com.cylevel.youchat.chat.favorites.FavoriteViewHolder;
import com.cylevel.youchat.chat.favorites.type.MessageHolder;
import com.cylevel.youchat.chat.favorites.type.MessageHolderFactory;
import com.cylevel.youchat.chat.mentions.Mention;
import com.cylevel.youchat.chat.mentions.MentionEditHelper;
import com.cylevel.youchat.chat.mentions.MentionSpan;
import com.cylevel.youchat.chat.tags.TagListAdapter;
import com.cylevel.youchat.chat.messages.AudioMessageViewHolder;
import com.cylevel.youchat.chat.messages.BaseMessageBinder;
import com.cylevel.youchat.chat.messages.ChatItemListener;
import com.cylevel.youchat.chat.messages.DateViewHolder;
import com.cylevel.youchat.chat.messages.FileMessageHolder;
import com.cylevel.youchat.chat.messages.GroupCallMessageHolder;
import com.cylevel.youchat.chat.messages.MessageViewHolder;
import com.cylevel.youchat.chat.messages.MessageCallback;
import com.cylevel.youchat.chat.messages.TextMessagePresenter;
import com.cylevel.youchat.chat.preview.PreviewContract;
import com.cylevel.youchat.chat.preview.PreviewFactory;
import com.cylevel.youchat.chat.scroll.ScrollButtonController;
import com.cylevel.youchat.chat.stickers.MyStickersActivity;
import com.cylevel.youchat.chat.stickers.StickerStoreCategoriesActivity;
import com.cylevel.youchat.chat.symbols.SymbolChecker;
import com.cylevel.youchat.chat.usecase.ChatUseCaseFactory;
import com.cylevel.youchat.data.chat.CallMessage;
import com.cylevel.youchat.data.chat.ChatMessage;
import com.cylevel.youchat.data.chat.ContactCardMessage;
import com.cylevel.youchat.data.chat.FileMessage;
import com.cylevel.youchat.data.chat.MessageLifetime;
import com.cylevel.youchat.data.chat.StickerMessage;
import com.cylevel.youchat.data.chat.MentionMessage;
import com.cylevel.youchat.favorites.view.FavoritesActivity;
import com.cylevel.youchat.groupcall.GroupCallAction;
import com.cylevel.youchat.groupcall.GroupCallBaseActivity;
import com.cylevel.youchat.groupcall.domain.GroupCall;
import com.cylevel.youchat.groupcall.session.GroupCallProvider;
import com.cylevel.youchat.keyboard.view.AttachmentFragment;
import com.cylevel.youchat.keyboard.view.AttachmentKey;
import com.cylevel.youchat.keyboard.view.KeyboardControllerFactory;
import com.cylevel.youchat.keyboard.view.KeyboardHeightListener;
import com.cylevel.youchat.keyboard.view.KeyboardPopup;
import com.cylevel.youchat.messages.paging.MessagePager;
import com.cylevel.youchat.messages.paging.PagingEvent;
import com.cylevel.youchat.messenger.data.stanzaFactory.MessageType;
import com.cylevel.youchat.muc.MucChatPresenter;
import com.cylevel.youchat.muc.MucMember;
import com.cylevel.youchat.muc.MucProvider;
import com.cylevel.youchat.muc.headline.MucHeadlineMessage;
import com.cylevel.youchat.muc.repository.MucRepository;
import com.cylevel.youchat.muc.view.message.CallEventHolder;
import com.cylevel.youchat.muc.view.mucInfo.MucInfoActivity;
import com.cylevel.youchat.picker.PickerMode;
import com.cylevel.youchat.picker.view.PickerActivity;
import com.cylevel.youchat.roster.task.MucRemoveTask;
import com.cylevel.youchat.state.counter.CounterStore;
import com.cylevel.youchat.state.machine.StateMachine;
import com.cylevel.youchat.util.AppPreferences;
import com.cylevel.youchat.util.DeviceUtils;
import com.cylevel.youchat.util.FileUtils;
import com.cylevel.youchat.util.ImageUtils;
import com.cylevel.youchat.util.NetworkUtil;
import com.cylevel.youchat.util.ResourceUtils;
import com.cylevel.youchat.util.StringUtils;
import com.cylevel.youchat.util.ThreadUtils;
import com.cylevel.youchat.util.PermissionHelper.MultiPermissionCallback;
import com.cylevel.youchat.vcard2.VCardLoaderFactory;
import com.cylevel.youchat.vcard2.VCardRepositoryProvider;
import com.cylevel.youchat.vcard2.model.Contact;
import com.cylevel.youchat.view.ChatSendButton;
import com.cylevel.youchat.view.DrawShadowFrameLayout;
import com.cylevel.youchat.view.imageseditor.EditedImage;
import com.cylevel.youchat.view.imageseditor.ImagesEditorActivity;
import com.cylevel.youchat.view.recyclerviewdivider.DividerDecoration;
import com.rockerhieu.emojicon.EmojiconEditText;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Chat screen for a group conversation. It also serves as the text watcher of its own input field
 * and as the emoji panel's listener for backspace, emoji and sticker clicks, so those library
 * callbacks land directly in this class.
 */
public class MucFragment extends ChatFragment implements TextWatcher,
        com.rockerhieu.emojicon.EmojiconsFragment.OnEmojiconBackspaceClickedListener,
        com.rockerhieu.emojicon.EmojiconGridFragment.OnEmojiconClickedListener,
        com.rockerhieu.emojicon.EmoticonGridFragment.OnEmoticonClickedListener {
    /**
     * Saved-state key set only while the adapter holds an action mode; onActivityCreated(Bundle)
     * restarts the selection action mode when it finds this key true.
     */
    private static final String ACTION_MODE_ENABLED = "ACTION_MODE_ENABLED";
    /**
     * Saved-state key for the emoticon collection shown in the emoji panel; onCreateView reads it
     * with default 0 and passes it to setupInputListeners.
     */
    private static final String SAVED_INSTANCE_STATE_SELECTED_EMOTICON_COLLECTION
            = "yc:saved.instance.selected.emoticon.collection";
    /**
     * Saved-state key for the sticker collection; onCreateView reads it with default 0 and hands
     * it to observeStickers.
     */
    private static final String SAVED_INSTANCE_STATE_SELECTED_STICKERS_COLLECTION
            = "yc:saved.instance.selected.stickers.collection";
    /**
     * Saved-state key for the emoji panel's selected tab, written from
     * emojiconFragment.getSelectedTab() and restored through setSelectedTab in onCreateView.
     */
    private static final String SAVED_INSTANCE_STATE_TAB_KEY
            = "yc:saved.instance.selected.tab";
    /**
     * Toolbar title: updateChatHeader always overwrites it, while setTitleIfEmpty writes the raw
     * jid only while it is still empty.
     */
    private TextView titleView;
    private EmojiconEditText inputEditText;
    private ImageView emojiconButton;
    private ChatSendButton sendButton;
    private LinearLayout emojiconsContainer;
    /**
     * Stays null until the runnable posted in initKeyboardComponents runs after the root view is
     * attached, so every caller checks it for null before calling setState.
     */
    private StateMachine keyboardPanelController;
    private com.rockerhieu.emojicon.EmojiconsFragment emojiconFragment;
    /**
     * Blocks repeat taps on the bear button: set to false by a tap and back to true by a runnable
     * posted 5000 ms later.
     */
    private boolean bearButtonEnabled = true;
    /**
     * Backing list of the message adapter. The SortedList callback built in initMessageList
     * forwards every insert, remove and move to messageAdapter, so the list must only be created
     * after the adapter exists.
     */
    private android.support.v7.util.SortedList<com.cylevel.youchat.message.ChatMessage> messageList;
    /**
     * Throttles sticker sends: onEmoticonClicked sets it to false and a handler restores it after
     * 500 ms, so a second tap inside that window is dropped.
     */
    private boolean emojiSendEnabled = true;
    /**
     * Set by setKicked and restored from saved state; it hides the group call menu item, drops
     * reply and delete from the message menu, and disables group call buttons on rows.
     */
    private boolean isKicked = false;
    /**
     * Starts as true, so the up arrow shows unless setTablet(false) is called before onCreateView;
     * the value is carried across recreation in saved state.
     */
    private boolean isTablet = true;
    private KeyboardHeightListener keyboardHeightListener;
    private KeyboardPopup keyboardWatcher;
    /**
     * Reactive Streams subscription to the message store's event stream. The subscriber asks for
     * one event at a time and only requests the next after handling the current one; onStop
     * cancels it.
     */
    private org.reactivestreams.Subscription subscription;
    private MessageAdapter messageAdapter;
    // 0 closed, 1 keyboard, 2 emoji panel, 3 attachment panel
    private int lastKeyboardState = 0;
    /**
     * True until the input field is first tapped or the keyboard first closes. While true, a tap
     * picks the soft input mode and opens the keyboard state with measured=false even if a height
     * is stored.
     */
    private boolean keyboardOpenPending = true;
    private RecyclerView tagsList;
    private TagListAdapter tagsAdapter;
    /**
     * Supplied through setPresenter. onActivityResult is the only callback that checks it for
     * null; every other use assumes it is set.
     */
    private MucChatPresenter presenter;
    // The presenter whose live data already has this fragment's resume observers.
    private MucChatPresenter observedPresenter;
    /**
     * Output file of the last camera capture. Its path is saved in onSaveInstanceState and rebuilt
     * in onActivityCreated, so request code 2 can still compress and edit it after recreation.
     */
    private File tempImageFile;
    private CircleImageView titleImageView;
    /**
     * Non-null only while the bear animation is on screen; showBearAnimation checks it, so
     * repeated show calls add at most one view.
     */
    private ImageView loadingBearView;
    /**
     * Cleared when the connection observer reports offline and set only through setConnected.
     * While false, the delete item is disabled for messages from other members.
     */
    private boolean connected = false;
    private View messageInputLayout;
    private View chatStateInfoLayout;
    private TextView waitingForNetworkView;
    private View offlineStatusView;
    private LinearLayout mediaPreviewLayout;
    /**
     * Created in onViewCreated over the recycler and message store. Audio recording locks it and
     * every recording exit path unlocks it. onDestroyView detaches it.
     */
    private ScrollButtonController unreadTracker;
    /**
     * Indeterminate, non-cancelable dialog shown while a delete or a report-and-leave runs;
     * dismissProgress, showError and showErrorMessage close it.
     */
    private ProgressDialog progressDialog;
    private CardView replyLayout;
    private View attachButton;
    private View rootView;
    private int screenWidth;
    /**
     * First visible row saved in onSaveInstanceState; -1 means nothing to restore. Event type 5
     * applies it once enough rows are loaded and then resets it.
     */
    private int lastRecyclerPosition = -1;
    /**
     * Adapter item count at save time. Paging keeps prefetching until messageList reaches this
     * size, so the saved position exists before the list scrolls to it.
     */
    private int totalRecyclerItems = -1;
    /**
     * Reply target id restored in onCreate. It is applied to the presenter when a page arrives and
     * cleared by showReply and hideReply.
     */
    private String replyToMessageId;
    /**
     * Once true it stays true through setReportSpamAvailable, which ORs the new value in; only the
     * bar's close button sets it back to false.
     */
    private boolean reportSpamAvailable = false;
    /**
     * Keyboard height and a measured flag for each orientation. setupKeyboardListeners creates it,
     * so listeners that read it before onActivityCreated would find it null.
     */
    private CounterStore keyboardHeightStore;
    /**
     * Selection action mode of this fragment, started by the Forward menu item or by restore. The
     * adapter keeps its own reference, which is set alongside this one.
     */
    private android.support.v7.view.ActionMode actionMode;
    /**
     * Menu of the live action mode. Event type 2 uses it to re-hide or re-show the Forward item
     * after a selected message is removed.
     */
    private Menu actionMenu;
    /**
     * Disposable for the attachment event subscription; its accept method also ignores events once
     * this is disposed, and onStop disposes it.
     */
    private io.reactivex.disposables.Disposable messageDisposable;
    /**
     * Drives the multi-select bar. Creating it inflates the forward menu; preparing hides Forward
     * when more than five messages are selected; ending it clears the presenter's selection.
     */
    private android.support.v7.view.ActionMode.Callback actionModeCallback = new android.support.v7.view.ActionMode.Callback() {
        @Override
        public void onDestroyActionMode(android.support.v7.view.ActionMode mode) {
            // Every end of the mode, whether by the back arrow, finish() or finishActionMode,
            // drops the whole selection in the presenter.
            presenter.clearSelection();
        }

        @Override
        public boolean onCreateActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
            actionMenu = menu;
            mode.getMenuInflater().inflate(R.menu.menu_forward_selected, menu);
            return true;
        }

        @Override
        public boolean onActionItemClicked(android.support.v7.view.ActionMode mode, MenuItem item) {
            // Any item other than Forward ends the mode and clears both references, which in turn
            // clears the selection through onDestroyActionMode.
            if (item.getItemId() != R.id.action_message_action_forward) {
                mode.finish();
                actionMode = null;
                actionMenu = null;
                return false;
            }
            // Forward opens the contact picker in FORWARD mode with nothing preselected and leaves
            // the mode running, so the selection survives while the picker is open.
            PickerActivity.startPickerFromFragment(MucFragment.this, PickerMode.FORWARD, new ArrayList<String>());
            return true;
        }

        @Override
        public boolean onPrepareActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
            // Worked example: with six selected messages the Forward item is hidden; with five it
            // is visible again. Event type 2 repeats the same rule after a removal.
            if (presenter.getSelectedCount() > 5) {
                menu.findItem(R.id.action_message_action_forward).setVisible(false);
            } else {
                menu.findItem(R.id.action_message_action_forward).setVisible(true);
            }
            return true;
        }
    };

    /**
     * Switches the window to ADJUST_NOTHING so the layout does not shrink while the emoji
     * container takes the keyboard's place. notifyKeyboardClose is cleared before
     * hideSoftKeyboard; showSoftKeyboard sets it back to true.
     */
    private void showEmojiPanel() {
        if (getActivity() == null) {
            return;
        }
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        inputEditText.notifyKeyboardClose = false;
        emojiconsContainer.setVisibility(View.VISIBLE);
        hideSoftKeyboard();
    }

    /**
     * Gives the field focus with showKeyboardOnFocus switched off just for the requestFocus call,
     * then restores the flag, so the emoji panel stays up without the keyboard being raised by
     * focus.
     */
    private void focusInputEditText() {
        inputEditText.showKeyboardOnFocus = false;
        inputEditText.requestFocus();
        inputEditText.showKeyboardOnFocus = true;
    }

    /**
     * The report-and-leave bar shows only when the offline banner is not visible and
     * reportSpamAvailable is true. It returns early if setupReportSpamView has not yet added the
     * bar; callers run it after changing either input.
     */
    private void updateReportSpamVisibility() {
        final int visibility = offlineStatusView.getVisibility();
        final View view = rootView.findViewById(R.id.report_spam_leave_container);
        if (view == null) {
            return;
        }
        view.setVisibility(visibility != View.VISIBLE && reportSpamAvailable
                ? View.VISIBLE
                : View.GONE
        );
    }

    /**
     * Places a new AttachmentFragment in attach_layout and observes its selected key with this
     * fragment as lifecycle owner. Each key starts a picker or camera whose result comes back to
     * onActivityResult under the request code set here.
     */
    private void setupAttachmentPanel() {
        final AttachmentFragment fragment =
                AttachmentFragment.newInstance();
        android.support.v4.app.FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.attach_layout, fragment);
        transaction.commit();

        fragment.getAttachmentSelection().observe(
                this,
                new Observer<AttachmentKey>() {
                    @Override
                    public void onChanged(AttachmentKey key) {
                        // The live data can deliver null; it is ignored instead of falling into
                        // the switch, where a null enum would throw.
                        if (key == null) {
                            return;
                        }
                        switch (key) {
                            case GALLERY:
                                // Gallery picking allows up to five items with the in-picker
                                // camera off; the result arrives under the library's
                                // ALBUM_REQUEST_CODE, where images go to the editor and videos
                                // become previews.
                                com.sangcomz.fishbun.FishBun.with(MucFragment.this)
                                        .setActionBarColor(ResourceUtils.getColor(getContext(), R.color.colorPrimary),
                                                ResourceUtils.getColor(getContext(), R.color.colorPrimaryDark))
                                        .setPickerCount(5).setCamera(false).startAlbum();
                                break;
                            case PHOTO:
                                // A photo needs camera and storage permission under request code
                                // 12. If both are already granted, launchCamera runs at once;
                                // otherwise onRequestPermissionsResult launches it for code 12
                                // when nothing was denied.
                                checkAndRequestPermissions(
                                        getActivity(),
                                        new String[]{"android.permission.CAMERA",
                                                "android.permission.WRITE_EXTERNAL_STORAGE"},
                                        12,
                                        new MultiPermissionCallback() {
                                            @Override
                                            public void onAllPermissionsGranted() {
                                                launchCamera();
                                            }

                                            @Override
                                            public void onPermissionDenied(String permission) { }

                                            @Override
                                            public void onPermissionGranted(String permission) { }
                                        });
                                break;
                            case VIDEO:
                                // Video needs camera and microphone under request code 14;
                                // onRequestPermissionsResult calls startVideoRecording for that
                                // code once every permission is granted.
                                checkAndRequestPermissions(getActivity(), new String[]{"android.permission.CAMERA",
                                                "android.permission.RECORD_AUDIO"},
                                        14,
                                        new MultiPermissionCallback() {
                                            @Override
                                            public void onAllPermissionsGranted() {
                                                startVideoRecording();
                                            }

                                            @Override
                                            public void onPermissionDenied(String permission) { }

                                            @Override
                                            public void onPermissionGranted(String permission) { }
                                        });
                                break;
                            case LOCATION: {
                                // The place picker returns under request code 4. If Play services
                                // are missing or need repair, a toast is shown and nothing starts.
                                PlacePicker.IntentBuilder builder
                                        = new PlacePicker.IntentBuilder();
                                try {
                                    if (getActivity() != null) {
                                        MucFragment.this.startActivityForResult(builder.build(getActivity()), 4);
                                    }
                                } catch (GooglePlayServicesRepairableException
                                        | GooglePlayServicesNotAvailableException e) {
                                    Toast.makeText(getContext(),
                                            R.string.common_google_play_services_unsupported_text,
                                            Toast.LENGTH_SHORT).show();
                                }
                                break;
                            }
                            case CONTACT: {
                                // The empty list means no contacts are preselected in the
                                // SEND_CONTACT picker.
                                ArrayList<String> selectedContacts = new ArrayList<>();
                                PickerActivity.startPickerFromFragment(
                                        MucFragment.this,
                                        PickerMode.SEND_CONTACT,
                                        selectedContacts
                                );
                                break;
                            }
                            case FILE: {
                                // File picking returns under request code 11, and onActivityResult
                                // reads the chosen path from the "result_file_path" extra.
                                // Directories are filtered and hidden files are not shown.
                                com.nbsp.materialfilepicker.MaterialFilePicker filer = new com.nbsp.materialfilepicker.MaterialFilePicker();
                                filer.withSupportFragment(MucFragment.this);
                                filer.withRequestCode(11);
                                filer.withFilterDirectories(true);
                                filer.withHiddenFiles(false);
                                filer.start();
                                break;
                            }
                            case FAVORITES: {
                                if (getActivity() == null) {
                                    return;
                                }
                                // Inside MainChatActivity, favorites are routed through the shared
                                // MainMenuViewModel with the chat id instead of opening an
                                // activity. Elsewhere FavoritesActivity opens with request code 1,
                                // and its result is sent through presenter.sendFile.
                                if (getActivity() instanceof MainChatActivity) {
                                    String jid = presenter.getChatId();
                                    android.arch.lifecycle.ViewModelProviders.of(getActivity())
                                            .get(MainMenuViewModel.class)
                                            .setBirthday(jid);
                                    break;
                                }
                                Intent intent = new Intent(getActivity(), FavoritesActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("yc:chatId", presenter.getChatId());
                                intent.putExtras(bundle);
                                MucFragment.this.startActivityForResult(intent, 1);
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
        );
    }

    /**
     * Seeds the keyboard height for the current orientation with half the screen height when none
     * is stored. Worked example: a 1920 px tall display gives 960. A listener then replaces the
     * seed with real heights as KeyboardPopup reports them.
     */
    private void setupKeyboardListeners() {
        keyboardHeightStore = new CounterStore();
        final int orientation = getResources()
                .getConfiguration()
                .orientation;
        final Activity activity = getActivity();

        if (activity != null && keyboardHeightStore.getHeight(orientation) <= 0) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            keyboardHeightStore.setHeight(orientation, displayMetrics.heightPixels / 2);
        }

        keyboardHeightListener = new KeyboardHeightListener() {
            @Override
            public void onKeyboardSizeChanged(
                    int height,
                    int orientation) {
                // Until this orientation is measured, a zero or negative report is stored through
                // the static CounterStore.setOffset instead of as a height.
                if (!keyboardHeightStore.isMeasured(orientation)
                        && height <= 0) {
                    CounterStore.setOffset(
                            orientation,
                            height);
                }
                int savedKeyboardHeight
                        = keyboardHeightStore
                        .getHeight(orientation);

                // Any positive height that differs from the stored one replaces it and marks the
                // orientation measured. Worked example: seed 960, report 830, so 830 is stored and
                // measured becomes true; a second report of 830 changes nothing.
                if (height > 0
                        && (savedKeyboardHeight <= 0 || (height != savedKeyboardHeight))) {
                    keyboardHeightStore.setHeight(
                            orientation,
                            height);
                    keyboardHeightStore.setMeasured(
                            orientation,
                            true);
                }
                // Only after a real measurement does the shared MainMenuViewModel hear whether the
                // keyboard is showing, through setMuted(height > 0).
                if (getActivity() != null
                        && keyboardHeightStore.isMeasured(orientation)) {
                    android.arch.lifecycle.ViewModelProviders.of(getActivity())
                            .get(MainMenuViewModel.class)
                            .setMuted(height > 0);
                }
            }
        };
        // The watcher is shown through post on the main frame, so it runs once the view is
        // attached to a window; onDestroyView closes it.
        keyboardWatcher = new KeyboardPopup(
                getActivity());
        keyboardWatcher.setListener(
                keyboardHeightListener);

        if (getView() != null) {
            getView().findViewById(R.id.activity_chat_main_frame)
                    .post(keyboardWatcher::show);
        }
    }

    /**
     * Subscribes on the main thread to the message store's paging events. onSubscribe loads the
     * current snapshot into messageList and asks for one event. Each onNext then handles one event
     * by type and requests the next, so events are applied strictly one at a time.
     */
    private void subscribeToMessages() {
        presenter.getMessageStore().getEventStream()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.FlowableSubscriber<PagingEvent>() {
                    @Override
                    public void onNext(PagingEvent pageEvent) {
                        RecyclerView.ViewHolder holder;
                        switch (pageEvent.getType()) {
                            case 0: {
                                // Holders are looked up by the hash code of the message id. This
                                // is the same value the adapter returns as item id in getItemId(int), so a
                                // change to either side must be made to both.
                                int hashCode = pageEvent.getItem().getMessageId().hashCode();
                                holder = recyclerView.findViewHolderForItemId(hashCode);
                                // Rows that are not on screen have no holder; they are rebound
                                // normally when they scroll in.
                                if (holder == null) {
                                    break;
                                }
                                messageAdapter.notifyItemChanged(holder.getAdapterPosition());
                                break;
                            }
                            case 1: {
                                // The SortedList places the new item by compareTo and notifies the
                                // adapter itself, so no explicit insert call is needed.
                                com.cylevel.youchat.message.ChatMessage newMessage = pageEvent.getItem();
                                messageList.add(newMessage);
                                showBearForMessage(newMessage);
                                break;
                            }
                            case 2: {
                                com.cylevel.youchat.message.ChatMessage removedMessage = pageEvent.getItem();
                                // The index is taken before removal. The row that moves into that
                                // slot is rebound because shouldShowDate compares each row with
                                // the one before it, and its previous row just changed.
                                int position = messageList.indexOf(removedMessage);
                                messageList.remove(removedMessage);
                                if (position >= 0 && position < messageList.size()) {
                                    messageAdapter.notifyItemChanged(position);
                                }
                                // A removed message must also leave the selection, and Forward
                                // visibility is recomputed with the same more-than-five rule as
                                // onPrepareActionMode.
                                presenter.deselect(removedMessage.getMessageId());
                                if (actionMode != null && actionMenu != null) {
                                    if (presenter.getSelectedCount() > 5) {
                                        actionMenu.findItem(R.id.action_message_action_forward).setVisible(false);
                                    } else {
                                        actionMenu.findItem(R.id.action_message_action_forward).setVisible(true);
                                    }
                                }
                                break;
                            }
                            case 3: {
                                // Replaces the whole list with the store's current items; the
                                // SortedList works out the insert and remove notifications for the
                                // adapter.
                                List<com.cylevel.youchat.message.ChatMessage> items = presenter.getMessageStore().getItems();
                                messageList.clear();
                                messageList.addAll(items);
                                break;
                            }
                            case 5: {
                                // The size before appending tells whether this is the first page:
                                // only then, with no restored position, the list jumps to its last
                                // row.
                                int size = messageList.size();
                                messageList.addAll(pageEvent.getItems());

                                // A value above -1 means a scroll position was restored in
                                // onCreate(Bundle). While fewer records are loaded than the saved total,
                                // the pager is asked for more and the list goes to position 0.
                                // Once the total is reached, the saved position is used and the
                                // marker is reset to -1, so this runs once.
                                if (lastRecyclerPosition > -1) {
                                    if (messageList.size() < totalRecyclerItems) {
                                        presenter.getMessageStore().prefetchIfNearEnd(totalRecyclerItems);
                                        recyclerView.scrollToPosition(0);
                                    } else {
                                        recyclerView.scrollToPosition(lastRecyclerPosition);
                                        lastRecyclerPosition = -1;
                                    }
                                } else if (size == 0) {
                                    recyclerView.scrollToPosition(messageList.size() - 1);
                                }
                                // A reply id restored in onCreate(Bundle) is applied only once a page has
                                // arrived. showReply and hideReply clear it, so later pages do not
                                // re-apply it.
                                if (!StringUtils.isEmpty(replyToMessageId)) {
                                    presenter.setReplyTarget(replyToMessageId);
                                }
                                break;
                            }
                            case 6: {
                                // This branch looks the holder up by the event timestamp as item
                                // id, and hands the event's position value to the row's
                                // MessageCallback as the new status.
                                RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForItemId(pageEvent.getTimestamp());
                                if (viewHolder == null || !(viewHolder instanceof MessageViewHolder)) {
                                    break;
                                }
                                ChatItemListener childItemListener
                                        = ((MessageViewHolder) viewHolder).getListener();
                                if (childItemListener instanceof MessageCallback) {
                                    ((MessageCallback) childItemListener)
                                            .setStatus(pageEvent.getPosition());
                                }
                                break;
                            }
                            case 7:
                                // Same timestamp lookup as the branch above, but the whole row is
                                // rebound instead of only its status.
                                holder = recyclerView.findViewHolderForItemId(pageEvent.getTimestamp());
                                if (holder == null) {
                                    break;
                                }
                                messageAdapter.notifyItemChanged(holder.getAdapterPosition());
                                break;
                            case 8: {
                                // Looks the row up by the hash of the event key, as getItemId does
                                // for message ids, and passes that key to the row's setCaption.
                                int hashCode = pageEvent.getKey().hashCode();
                                RecyclerView.ViewHolder target = recyclerView.findViewHolderForItemId(hashCode);
                                if (target == null || !(target instanceof MessageViewHolder)) {
                                    break;
                                }
                                ChatItemListener itemListener
                                        = ((MessageViewHolder) target).getListener();
                                if (itemListener instanceof MessageCallback) {
                                    ((MessageCallback) itemListener)
                                            .setCaption(pageEvent.getKey());
                                }
                                break;
                            }
                            default:
                                break;
                        }

                        // Demand is renewed only after the event is fully handled, including
                        // unknown types that fall through to default, so the stream never stalls
                        // on an ignored type.
                        subscription.request(1L);
                    }

                    @Override
                    public void onComplete() { }

                    @Override
                    public void onError(Throwable e) { }

                    @Override
                    public void onSubscribe(org.reactivestreams.Subscription s) {
                        // Stored so onStop can cancel it and onNext can request the next event.
                        subscription = s;
                        List<com.cylevel.youchat.message.ChatMessage> messages = presenter.getMessageStore().getItems();
                        messageList.clear();
                        messageList.addAll(messages);
                        messageAdapter.notifyDataSetChanged();
                        s.request(1L);
                    }
                });
    }

    /**
     * Keeps the preview strip in step with the presenter's media queue. Type 0 clears the strip
     * and gives text input back, with the send button set by whether the field holds non-blank
     * text. Type 1 rebuilds the strip from the event's items.
     */
    private void subscribeToAttachments() {
        messageDisposable = presenter
                .getMediaQueue()
                .getSubject()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.functions.Consumer<AttachmentEvent>() {
                    @Override
                    public void accept(AttachmentEvent attachmentEvent) {
                        // Events already queued on the main thread may arrive after onStop
                        // disposed the subscription; they are dropped here.
                        if (attachmentEvent == null || messageDisposable.isDisposed()) {
                            return;
                        }

                        int eventType = attachmentEvent.getType();
                        switch (eventType) {
                            case 0:
                                mediaPreviewLayout.removeAllViews();
                                mediaPreviewLayout.setVisibility(View.GONE);
                                // Worked example: a field holding "  " trims to an empty string,
                                // so the button goes to the record state; "ok" keeps it at send.
                                int state = inputEditText
                                        .getText()
                                        .toString()
                                        .trim()
                                        .length() > 0
                                        ? ChatSendButton.STATE_SEND
                                        : ChatSendButton.STATE_RECORD;
                                sendButton.setState(state);
                                setInputEnabled(true);
                                break;
                            case 1:
                                mediaPreviewLayout.removeAllViews();
                                // Each item is re-added through addMediaPreview with its original
                                // id, path, type and edited flag, so the close button on a card
                                // still matches its queue entry.
                                for (AttachmentItem item : attachmentEvent.getItems()) {
                                    addMediaPreview(
                                            item.getPath(),
                                            item.getType(),
                                            item.getId(),
                                            item.isEdited()
                                    );
                                }
                                break;
                            default:
                                break;
                        }
                    }
                });
    }

    /**
     * Toggles the input method with SHOW_IMPLICIT and marks the field's keyboardOpen and
     * notifyKeyboardClose flags true; it does nothing without an activity or an input method
     * service.
     */
    private void showSoftKeyboard() {
        if (getActivity() == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        imm.toggleSoftInput(
                InputMethodManager.SHOW_IMPLICIT, 0);
        inputEditText.notifyKeyboardClose = true;
        inputEditText.keyboardOpen = true;
    }

    /**
     * Reuses the delete dialog layout with the report-and-leave title and message. Yes shows a
     * non-cancelable progress dialog and calls presenter.onVisibilityChanged(this, true); cancel
     * just closes. The progress dialog stays up until dismissProgress or an error method closes
     * it.
     */
    private void showReportSpamDialog() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        View dialogView = LayoutInflater.from(context)
                .inflate(R.layout.dialog_message_delete, null);
        TextView title = (TextView) dialogView.findViewById(
                R.id.title_textView);
        TextView message = (TextView) dialogView.findViewById(
                R.id.message_text_view);
        if (title != null) {
            title.setText(R.string.action_report_spam_and_leave);
        }
        if (message != null) {
            message.setText(R.string.dialog_report_and_leave_confirmation_message);
        }
        android.support.v7.app.AlertDialog.Builder builder
                = new android.support.v7.app.AlertDialog.Builder(context);
        builder.setView(dialogView);
        builder.setPositiveButton(R.string.action_yes,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(
                            DialogInterface dialog,
                            int which) {
                        // The arguments are context, title, message, indeterminate = true and
                        // cancelable = false, so back cannot close the dialog while the request
                        // runs.
                        progressDialog = ProgressDialog.show(
                                getContext(),
                                getResources().getString(
                                        R.string.private_chat_delete_dialog_title),
                                getResources().getString(
                                        R.string.private_chat_delete_dialog_wait_message),
                                true,
                                false);
                        presenter.onVisibilityChanged(MucFragment.this, true);
                    }
                });
        builder.setNeutralButton(android.R
                        .string
                        .cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(
                            DialogInterface dialog,
                            int which) { }
                });

        builder.create().show();
    }

    /**
     * Creates a uniquely named .jpg in the cache directory and asks the camera app to write the
     * photo there. If the file cannot be created, a toast is shown and no camera starts. The
     * result under code 2 is compressed in place and passed to the image editor.
     */
    private void launchCamera() {
        String fileName = UUID.randomUUID().toString();
        String pathToStore = app.storage.CacheDirsHolder.getInstance().getCacheDir();
        try {
            tempImageFile = File.createTempFile(
                    fileName,
                    ".jpg",
                    new File(pathToStore));
        } catch (IOException e) {
            Toast.makeText(
                    App.getAppContext(),
                    R.string.error_can_not_create_image_file,
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // The action string is the platform's image capture action, and the "output" extra is
        // where the capture app writes the full-size image.
        Intent takePictureIntent
                = new Intent("android.media.action.IMAGE_CAPTURE");
        // The camera writes the full-size image to this file. Its path is saved in onSaveInstanceState(Bundle) and
        // read back in onActivityCreated(Bundle), so the result for code 2 can still find it after recreation.
        takePictureIntent.putExtra(
                "output",
                FileUtils.getUriForFile(tempImageFile)
        );
        startActivityForResult(takePictureIntent, 2);
    }

    /**
     * Starts MaterialCamera saving into the base storage directory. It records with the back
     * camera, a 15 second countdown, no auto submit, retry allowed and a 3,000,000 bit/s video bit
     * rate. onActivityResult turns the returned file into a video preview (type 500).
     */
    private void startVideoRecording() {
        String pathToStore = app.storage.CacheDirsHolder.getInstance().getBaseDir();
        MaterialCamera materialCamera = new MaterialCamera(this);
        materialCamera.allowRetry(true);
        materialCamera.autoSubmit(false);
        materialCamera.saveDir(pathToStore);
        materialCamera.primaryColorAttr(R.attr.colorPrimary);
        materialCamera.showPortraitWarning(false);
        materialCamera.defaultToFrontFacing(false);
        materialCamera.countdownSeconds(15.0F);
        materialCamera.videoEncodingBitRate(3000000);
        // the recording comes back with request code 3
        materialCamera.start(3);
    }

    private void checkAndRequestPermissions(Activity context,
                                            String[] permissions,
                                            int reqCode,
                                            MultiPermissionCallback callback) {

        // Worked example for camera plus storage with only camera granted:
        // onPermissionGranted(CAMERA), then onPermissionDenied(STORAGE), then only storage is
        // requested under the given code, and onAllPermissionsGranted is not called.
        ArrayList<String> permissionsToRequest = new ArrayList<>();

        // Every permission gets exactly one onPermissionDenied or onPermissionGranted call.
        // onAllPermissionsGranted fires only when none are missing. Otherwise only the missing
        // permissions are requested with reqCode, and the answer arrives in the permission result
        // method under that code.
        for (String permission : permissions) {
            if (android.support.v4.content.ContextCompat.checkSelfPermission(context, permission)
                    == PackageManager.PERMISSION_DENIED) {

                if (callback != null) {
                    callback.onPermissionDenied(permission);
                }

                permissionsToRequest.add(
                        permission);
            } else if (callback != null) {
                callback.onPermissionGranted(
                        permission);
            }
        }

        if (permissionsToRequest.size() == 0) {
            if (callback != null) {
                callback.onAllPermissionsGranted();
            }
        } else {
            // Uses the fragment's requestPermissions, so the answer comes to this fragment's
            // onRequestPermissionsResult rather than the activity's.
            requestPermissions(permissionsToRequest.toArray(new String[permissionsToRequest.size()]
            ), reqCode);
        }
    }

    /**
     * Builds the keyboard, emoticon and media state machine in a runnable posted to the root view,
     * since the keyboard state needs the view's window token. If a panel was open before
     * recreation, the runnable reopens it with a usable height.
     */
    private void initKeyboardComponents(Context context, View
            rootView) {
        rootView.post(new Runnable() {
            @Override
            public void run() {
                Window window
                        = getActivity() != null ? getActivity().getWindow() : null;

                View emojiconsContainer = rootView.findViewById(R.id.emojicons_container);
                View attachContainer = rootView.findViewById(R.id.attach_container);
                KeyboardControllerFactory factory
                        = new KeyboardControllerFactory();

                StateMachine.Builder builder = new StateMachine.Builder();
                builder.setKeyboardState(factory.createKeyboardState(context, rootView.getWindowToken()));
                builder.setEmoticonsState(factory.createEmoticonsState(window, emojiconsContainer));
                builder.setMediaState(factory.createMediaState(window, attachContainer));
                keyboardPanelController = builder.build();

                // Worked example: rotating with the emoji panel open saves state 2, onCreate
                // restores it, and this branch reopens the panel. A missing height for the new
                // orientation is seeded with half the screen and marked measured, so the panel
                // opens at that size.
                if (lastKeyboardState != 0 && getContext() != null) {
                    int orientation
                            = getResources().getConfiguration().orientation;
                    if (getActivity() != null && keyboardHeightStore.getHeight(orientation) <= 0) {
                        DisplayMetrics displayMetrics = new DisplayMetrics();
                        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                        keyboardHeightStore.setHeight(orientation, displayMetrics.heightPixels / 2);
                        keyboardHeightStore.setMeasured(orientation, true);
                    }

                    // Reopening the keyboard (state 1) inside MainChatActivity switches the window
                    // back to ADJUST_RESIZE so the message list shrinks above it.
                    if (lastKeyboardState == 1 && isMainChatActivity(getActivity())) {
                        getActivity().getWindow().setSoftInputMode(
                                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    }
                    keyboardPanelController.setState(lastKeyboardState,
                            keyboardHeightStore.isMeasured(orientation));
                }
            }
        });
    }

    /**
     * Wires the input field: this fragment becomes its text watcher, the emoji fragment is placed
     * in R.id.emojicons with the given emoticon collection, and the emoji button, click and focus
     * handlers keep the send button state and the panel in step with the field.
     */
    private void setupInputListeners(View view, int collection) {
        inputEditText.addTextChangedListener(this);
        inputEditText.setUseSystemDefault(
                true);
        inputEditText.setOnKeyboardClose(new EmojiconEditText.OnKeyboardCloseListener() {
            @Override
            public void onKeyboardClose() {
                hideEmojiPanel();
            }
        });

        emojiconFragment
                .setEmoticonCollection(collection);
        android.support.v4.app.FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.emojicons,
                emojiconFragment);
        transaction.commit();

        emojiconsContainer = (LinearLayout) view.findViewById(R.id.emojicons_container);
        emojiconButton = (ImageView) view.findViewById(R.id.emojicon_button);
        emojiconButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The emoji button has three steps. Panel hidden: show the panel and focus the
                // field without a keyboard. Panel shown with the keyboard closed: raise the
                // keyboard. Both showing: hide the keyboard with close notification off, leaving
                // the panel.
                if (emojiconsContainer.getVisibility()
                        == View.GONE) {
                    showEmojiPanel();
                    focusInputEditText();
                } else if (!inputEditText.keyboardOpen) {
                    showSoftKeyboard();
                } else {
                    inputEditText.notifyKeyboardClose = false;
                    hideSoftKeyboard();
                }
            }
        });

        inputEditText.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap marks the keyboard open and recomputes the button: send when the
                        // media queue has items or the trimmed text is non-empty, otherwise
                        // record.
                        inputEditText.keyboardOpen = true;
                        int state = (presenter.getMediaQueue().hasItems()
                                || inputEditText.getText().toString().trim().length() > 0) ? ChatSendButton.STATE_SEND : ChatSendButton.STATE_RECORD;

                        sendButton.setState(
                                state);
                    }
                });
        inputEditText
                .setOnFocusChangeListener(
                        new View
                                .OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(
                                    View v,
                                    boolean hasFocus) {
                                // Only losing focus recomputes the button; gaining focus leaves
                                // the state to the click and text handlers.
                                if (hasFocus) {
                                    return;
                                }

                                int state = (presenter.getMediaQueue().hasItems()
                                        || inputEditText
                                        .getText().toString().trim().length() > 0) ? ChatSendButton.STATE_SEND : ChatSendButton.STATE_RECORD;

                                sendButton
                                        .setState(state
                                        );
                            }
                        });
        inputEditText.requestFocus();
    }

    /**
     * Plays the bear animation for 2000 ms when a message body is not blank and SymbolChecker
     * matches it together with its message id. The hide runnable is posted on the main looper, so
     * it works even if the caller has no looper.
     */
    private void showBearForMessage(com.cylevel.youchat.message.ChatMessage item) {
        if (!Strings.isEmptyOrWhitespace(item.getBody())
                && SymbolChecker.matchesSymbol(
                item.getBody(),
                item.getMessageId())) {
            showBearAnimation(true);
            new Handler(
                    Looper.getMainLooper())
                    .postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showBearAnimation(false);
                        }
                    }, 2000L);
        }
    }

    private void addMediaPreview(String filePath,
                                 int mediaType,
                                 int id) {
        // Shorthand for a preview that did not come out of the image editor.
        addMediaPreview(
                filePath,
                mediaType,
                id,
                false);
    }

    // mediaType 900 is a file, 500 a video, 400 an image
    private void addMediaPreview(String path, int mediaType, int id, boolean edited) {
        // A null path adds nothing. Otherwise a card is inflated for the path, given the item id,
        // wired to remove itself, filled with an extension label or a thumbnail, added to the
        // strip, and the same id, path, type and edited flag are queued in the presenter's media
        // queue.
        if (path == null) {
            return;
        }

        // Files (type 900) use the file preview layout; images and videos share the media layout.
        final CardView card = (CardView)
                getLayoutInflater().inflate(
                        mediaType == 900
                                ? R.layout.message_file_preview_layout
                                : R.layout.message_media_preview_layout,
                        null
                );
        // The card id is the queue item id, which the close button uses to remove the matching
        // queue entry.
        card.setId(id);

        ImageButton closeButton = (ImageButton) card
                .findViewById(
                        R.id.message_remove_button
                );
        closeButton
                .setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Removing the last card hides the strip and gives text input
                                // back, with the button set from whatever text is in the field.
                                presenter.getMediaQueue().remove(card.getId());
                                mediaPreviewLayout.removeView(card);
                                if (mediaPreviewLayout.getChildCount() < 1) {
                                    mediaPreviewLayout.setVisibility(View.GONE);
                                    int state = inputEditText
                                            .getText()
                                            .toString()
                                            .trim()
                                            .length() > 0
                                            ? ChatSendButton.STATE_SEND
                                            : ChatSendButton.STATE_RECORD;
                                    sendButton
                                            .setState(state
                                            );
                                    setInputEnabled(true);
                                }
                            }
                        });
        if (mediaType == 900) {
            TextView extensionView = (TextView) card.findViewById(R.id.message_media_extension);
            if (path.contains(".")) {
                // Worked example: "/storage/report.final.pdf" gives "pdf", since only the text
                // after the last dot is kept.
                String fileExt = path.substring(path.lastIndexOf(".") + 1);
                extensionView.setText(fileExt);
                extensionView.setVisibility(View.VISIBLE);
            } else {
                extensionView.setVisibility(View.GONE);
            }
            card.setBackgroundResource(R.drawable.message_preview_card_background);
        } else {
            ImageView previewImage =
                    (ImageView) card.findViewById(R.id.message_media_icon);
            ImageView playIcon = (ImageView) card.findViewById(R.id.message_media_play_button);
            // The play overlay appears only on videos (type 500).
            playIcon.setVisibility(mediaType == 500 ? View.VISIBLE : View.GONE);

            File fileSource = new File(path);
            // A missing file leaves the thumbnail empty. The signature includes the file's
            // last-modified time, so an image edited in place at the same path is reloaded instead
            // of served from Glide's cache.
            if (fileSource.exists()) {
                com.bumptech.glide.BitmapRequestBuilder request = Glide
                        .with(this)
                        .load(fileSource)
                        .asBitmap();
                request.centerCrop();
                request.signature(new com.bumptech.glide.signature.MediaStoreSignature(".jpg", fileSource.lastModified(), 1));
                request.into(previewImage);
            }
        }

        LinearLayout.LayoutParams layoutParams
                = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Cards sit 20 px apart through a right margin only.
        layoutParams.setMargins(0,
                0,
                20,
                0);

        // Only the first preview switches modes. It shows the strip, disables text input, sets the
        // send button to state 2 and closes any open panel. Later previews are just appended.
        if (mediaPreviewLayout.getChildCount() < 1) {
            mediaPreviewLayout
                    .setVisibility(
                            View.VISIBLE);
            // Disabling input also clears the typed text (see setInputEnabled), so text and
            // attachments are never sent together; its text watcher would set the send state back
            // to 0, so the state is set after it.
            setInputEnabled(false);
            // A send state set before setInputEnabled(false) would be overwritten, because
            // clearing the text makes the text watcher recompute the state with an empty field.
            sendButton.setState(ChatSendButton.STATE_SEND);
            // Any open keyboard or panel is closed so the strip is visible.
            if (keyboardPanelController != null
                    && lastKeyboardState != 0) {
                keyboardPanelController.setState(0,
                        keyboardHeightStore.isMeasured(getResources().getConfiguration().orientation));
                lastKeyboardState = 0;
            }
        }

        mediaPreviewLayout.addView(card,
                layoutParams);

        AttachmentItem.Builder builder = new AttachmentItem.Builder();
        builder.setId(id);
        builder.setPath(path);
        builder.setType(mediaType);
        builder.setEdited(edited);
        AttachmentItem item = builder.build();

        // The queue entry is added after the card, and the close button removes both by the shared
        // id.
        presenter.getMediaQueue().add(item);
    }

    /**
     * Asks for confirmation with the dialog_message_delete layout. Delete shows a non-cancelable
     * progress dialog and calls presenter.deleteMessage; cancel does nothing. The progress dialog
     * stays up until dismissProgress or an error method closes it.
     */
    private void showDeleteMessageDialog(final ChatMessage message) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_message_delete, null);
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
        builder.setView(dialogView);
        builder.setPositiveButton(R.string.action_delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                progressDialog = ProgressDialog.show(getContext(),
                        getResources().getString(R.string.private_chat_delete_dialog_title),
                        getResources().getString(R.string.private_chat_delete_dialog_wait_message), true, false);
                presenter.deleteMessage(message);
            }
        });
        builder.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) { }
        });
        builder.create().show();
    }

    private boolean isMainChatActivity(Activity activity) {
        return activity instanceof MainChatActivity;
    }

    /**
     * One listener serves the emoji button, the attach button and taps on the input field, each
     * setting the controller to state 2, 3 or 1 and recording it in lastKeyboardState. The
     * orientation is read once here, so every later height lookup uses the orientation current at
     * view creation.
     */
    private void setupPanelSwitching(final View rootView) {
        final View emojiButton = rootView.findViewById(R.id.emojicon_button);
        final View attachView = rootView.findViewById(R.id.attach_image);
        final View editText = rootView.findViewById(R.id.editText);
        final int orientation = getResources().getConfiguration().orientation;
        final View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The last visible position is read before the panel changes the layout, so it
                // reflects what the user saw when tapping.
                final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
                if (keyboardPanelController == null) {
                    return;
                }
                if (view.getId() == attachView.getId()) {
                    // Opening a panel moves focus from the field to the root view, so the root's
                    // key listener receives the back key that closes the panel.
                    keyboardPanelController.setState(3, keyboardHeightStore.isMeasured(orientation));
                    lastKeyboardState = 3;
                    editText.clearFocus();
                    rootView.requestFocus();
                }
                if (view.getId() == emojiButton.getId()) {
                    keyboardPanelController.setState(2, keyboardHeightStore.isMeasured(orientation));
                    lastKeyboardState = 2;
                    editText.clearFocus();
                    rootView.requestFocus();
                }
                if (view.getId() == editText.getId()) {
                    keyboardPanelController.setState(1,
                            keyboardHeightStore.isMeasured(orientation) && !keyboardOpenPending);
                    keyboardOpenPending = false;
                    editText.requestFocus();
                    lastKeyboardState = 1;
                }
                // Worked example: 40 rows with row 38 the last visible, and 38 >= 40 - 2, so 150
                // ms later the list scrolls to row 39 to keep the newest message above the panel.
                // At row 30 it stays put.
                if (lastVisiblePosition >= layoutManager.getItemCount() - 2) {
                    editText.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            recyclerView.scrollToPosition(layoutManager.getItemCount() - 1);
                        }
                    }, 150L);
                }
            }
        };
        emojiButton.setOnClickListener(listener);
        attachView.setOnClickListener(listener);
        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Worked trace of the first tap in MainChatActivity: with state 0 or 1 the
                    // window ends in ADJUST_RESIZE either way. With a panel open (2 or 3) it is
                    // ADJUST_RESIZE when the height is unmeasured and ADJUST_NOTHING when
                    // measured.
                    if (keyboardOpenPending && isMainChatActivity(getActivity())) {
                        if (!keyboardHeightStore.isMeasured(orientation)) {
                            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                        } else {
                            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                        }
                        if (lastKeyboardState == 0 || lastKeyboardState == 1) {
                            lastKeyboardState = 1;
                            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                        }
                        keyboardOpenPending = false;
                    }
                    // The touch is routed through the shared click listener on ACTION_UP only, so
                    // a tap counts once.
                    listener.onClick(view);
                }
                // Returns false so the field still handles the touch itself, placing the cursor
                // and taking focus.
                return false;
            }
        });
        ((EmojiconEditText) editText).setOnKeyboardClose(new EmojiconEditText.OnKeyboardCloseListener() {
            @Override
            public void onKeyboardClose() {
                // A close reported while the first opening is still pending switches
                // MainChatActivity to ADJUST_RESIZE and ends the pending phase; every close then
                // sets the controller to state 0.
                if (keyboardOpenPending && isMainChatActivity(getActivity())) {
                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    keyboardOpenPending = false;
                }
                keyboardPanelController.setState(0, keyboardHeightStore.isMeasured(orientation));
                lastKeyboardState = 0;
            }
        });
        // The root must be focusable in touch mode to receive the back key once the field has
        // given up focus.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                if (keyboardPanelController == null) {
                    return false;
                }
                // Back is handled on release only. With nothing open it finishes the activity;
                // with a keyboard or panel open it closes that instead. Both cases consume the
                // key.
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyboardPanelController.getState() == 0) {
                        if (getActivity() != null) {
                            getActivity().finish();
                        }
                        return true;
                    }
                    keyboardPanelController.setState(0, keyboardHeightStore.isMeasured(orientation));
                    lastKeyboardState = 0;
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Feeds stickers into the emoji fragment for the given collection whenever the presenter's
     * media map changes, with this fragment as lifecycle owner, and selects that collection at
     * once. onResume adds a second observer that calls setStickers without a collection.
     */
    private void observeStickers(final int collection) {
        presenter.observeMediaMap().observe(this, new Observer<Map<Map<String, String>, com.rockerhieu.emojicon.emoticon.Emoticon[]>>() {
            @Override
            public void onChanged(Map<Map<String, String>, com.rockerhieu.emojicon.emoticon.Emoticon[]> stickers) {
                if (stickers == null) {
                    return;
                }
                emojiconFragment.setStickers(stickers, collection);
            }
        });
        emojiconFragment.setStickersCollection(collection);
    }

    /**
     * Switches the input between text mode and media mode. Disabled mode empties the field, shows
     * the send-media hint, right-aligns it and hides the attach button. The emoji button follows
     * the same enabled flag.
     */
    private void setInputEnabled(boolean enabled) {
        inputEditText.setEnabled(enabled);
        emojiconButton.setEnabled(enabled);
        if (enabled) {
            inputEditText.setHint(R.string.chat_activity_type_your_message_here);
            inputEditText.setGravity(Gravity.BOTTOM | Gravity.LEFT);
            attachButton.setVisibility(View.VISIBLE);
        } else {
            inputEditText.setText("");
            inputEditText.setHint(R.string.message_input_hint_send_media);
            inputEditText.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
            attachButton.setVisibility(View.GONE);
        }
    }

    /**
     * Restores ADJUST_RESIZE so the list shrinks again for the keyboard, then hides the emoji
     * container. It does nothing when detached.
     */
    private void hideEmojiPanel() {
        if (getActivity() == null) {
            return;
        }
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        emojiconsContainer.setVisibility(View.GONE);
    }

    /**
     * Creates the fragment with no arguments; the caller must supply the presenter through
     * setPresenter.
     */
    public static MucFragment newInstance() {
        return new MucFragment();
    }

    /**
     * Hides the keyboard from the field's window, clears its focus and its keyboardOpen flag. It
     * does nothing without an activity or an input method service.
     */
    public void hideSoftKeyboard() {
        if (getActivity() == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        imm.hideSoftInputFromWindow(inputEditText.getWindowToken(), 0);
        inputEditText.clearFocus();
        inputEditText.keyboardOpen = false;
    }

    private void initMessageList() {
        // Records are identified by message id and ordered by com.cylevel.youchat.message.ChatMessage.compareTo.
        messageList = new android.support.v7.util.SortedList<>(com.cylevel.youchat.message.ChatMessage.class,
                new android.support.v7.widget.util.SortedListAdapterCallback<com.cylevel.youchat.message.ChatMessage>(messageAdapter) {
                    @Override
                    public boolean areContentsTheSame(com.cylevel.youchat.message.ChatMessage oldItem, com.cylevel.youchat.message.ChatMessage newItem) {
                        // Contents are always reported equal, so re-adding a message with the same
                        // id only moves it and never triggers a rebind; content refreshes come
                        // from the event types that call notifyItemChanged.
                        return true;
                    }

                    @Override
                    public boolean areItemsTheSame(com.cylevel.youchat.message.ChatMessage item1, com.cylevel.youchat.message.ChatMessage item2) {
                        // Two records are the same message when their ids match, which lets addAll
                        // and add replace an existing entry instead of duplicating it.
                        return item1.getMessageId().equals(item2.getMessageId());
                    }

                    @Override
                    public int compare(com.cylevel.youchat.message.ChatMessage item1, com.cylevel.youchat.message.ChatMessage item2) {
                        return item1.compareTo(item2);
                    }
                });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int emoticonCollection = 0;
        // Builds the whole view tree. The presenter must already be set, because the title click,
        // send handlers and tag clicks call it directly.
        rootView = inflater.inflate(R.layout.fragment_chat, container, false);
        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        ((android.support.v7.app.AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
        // The up arrow follows isTablet, which setTablet or saved state set before this runs.
        android.support.v7.app.ActionBar actionBar = ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isTablet);
        }
        // Tapping the title area calls presenter.onLeave().
        toolbar.findViewById(R.id.titleLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onLeave();
            }
        });
        titleView = (TextView) toolbar.findViewById(R.id.title);
        titleImageView = (CircleImageView) toolbar.findViewById(R.id.titleImageView);
        TextView chatStatusView = (TextView) toolbar.findViewById(R.id.chat_status);
        offlineStatusView = rootView.findViewById(R.id.offline_status);
        LinearLayout userStatusContainer = (LinearLayout) rootView.findViewById(R.id.user_status_container);
        TextView subTitleView = (TextView) rootView.findViewById(R.id.subTitle);
        ImageView statusView = (ImageView) rootView.findViewById(R.id.status);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.list);
        tagsList = (RecyclerView) rootView.findViewById(R.id.tags_list);
        tagsList.setVisibility(View.GONE);
        // The list is given a fixed id in place of its layout id.
        recyclerView.setId(R.id.recycler_container);
        recyclerView.setItemViewCacheSize(10);
        sendButton = (ChatSendButton) rootView.findViewById(R.id.sendButton);
        mediaPreviewLayout = (LinearLayout) rootView.findViewById(R.id.media_preview_layout);
        replyLayout = (CardView) rootView.findViewById(R.id.reply_layout);
        attachButton = rootView.findViewById(R.id.attach_image);
        inputEditText = (EmojiconEditText) rootView.findViewById(R.id.editText);
        // No extract UI keeps the field inline in landscape instead of a full-screen editor.
        inputEditText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        waitingForNetworkView = (TextView) rootView.findViewById(R.id.waiting_for_network_textView);
        // The vibrator service may be null, and each vibration checks for that.
        final Vibrator vibrator = (Vibrator) rootView.getContext().getSystemService(Context.VIBRATOR_SERVICE);
        sendButton.setListener(new ChatSendButton.SendButtonListener() {
            // Recording state shared by the send button callbacks. It lives in this one listener
            // object, so a stop or cancel always refers to the last started recording.
            private String audioFilePath;
            private MediaRecorder recorder;
            private CountDownTimer countDownTimer;
            private boolean maxDurationReached;
            private boolean recordedEnough;

            // plain AAC on this device model, HE-AAC elsewhere
            private int getAudioEncoder() {
                if ("samsung".equalsIgnoreCase(Build.MANUFACTURER) && "GT-I9300".equalsIgnoreCase(Build.MODEL)) {
                    return 3;
                }
                return 4;
            }

            @Override
            public void onRecordStart() {
                // Refuses to record while a group call is active, restoring the record state and
                // text input; otherwise it sets up a 60 second recording to a new cache file and
                // starts a matching countdown.
                MucFragment.super.initAudioPlayer();
                if (GroupCallProvider.getCallService().getCall() != null) {
                    Toast.makeText(getContext(), R.string.group_call_audio_busy, Toast.LENGTH_SHORT).show();
                    sendButton.setState(ChatSendButton.STATE_RECORD);
                    setInputEnabled(true);
                    return;
                }
                try {
                    // The unread tracker stays locked for the whole recording; each failure path
                    // and stop or cancel unlocks it again.
                    unreadTracker.lock();
                    if (vibrator != null) {
                        vibrator.vibrate(50L);
                    }
                    // Flags are reset per recording so a previous recording's max-duration or
                    // length state cannot leak into this one.
                    maxDurationReached = false;
                    recordedEnough = false;
                    sendButton.setRemainingTime(60);
                    audioFilePath = app.storage.CacheDirsHolder.getInstance().getCachedLocalPath(UUID.randomUUID().toString());
                    recorder = new MediaRecorder();
                    recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                    recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                    recorder.setAudioEncoder(getAudioEncoder());
                    recorder.setAudioEncodingBitRate(256);
                    recorder.setAudioChannels(1);
                    recorder.setAudioSamplingRate(44100);
                    // 60,000 ms caps the recording at the same 60 seconds shown by the countdown.
                    // Reaching it sets maxDurationReached and vibrates once, so stop skips its own
                    // vibration.
                    recorder.setMaxDuration(60000);
                    recorder.setOutputFile(audioFilePath);
                    recorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
                        @Override
                        public void onError(MediaRecorder mediaRecorder, int what, int extra) { }
                    });
                    recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                        @Override
                        public void onInfo(MediaRecorder mediaRecorder, int what, int extra) {
                            if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                                maxDurationReached = true;
                                if (vibrator != null) {
                                    vibrator.vibrate(50L);
                                }
                            }
                        }
                    });
                    try {
                        recorder.prepare();
                    } catch (IOException e) {
                        Toast.makeText(getContext(), R.string.error_can_not_start_audio_recording, Toast.LENGTH_SHORT).show();
                        inputEditText.requestFocus();
                        emojiconButton.setEnabled(true);
                        unreadTracker.unlock();
                        recorder.release();
                        return;
                    }
                    recorder.start();
                    countDownTimer = new CountDownTimer(60000L, 1000L) {
                        @Override
                        public void onFinish() {
                            sendButton.setRemainingTime(0);
                        }

                        @Override
                        public void onTick(long millisUntilFinished) {
                            // Worked example: 59,400 ms left gives ceil(59.4) = 60, so
                            // recordedEnough stays false; 58,900 ms gives 59, so it becomes true.
                            // Only a recording that lasts about a second or more is sent.
                            double millis = millisUntilFinished;
                            int secondsLeft = (int) Math.ceil(millis / 1000.0);
                            sendButton.setRemainingTime(secondsLeft);
                            recordedEnough = secondsLeft < 60;
                        }
                    }.start();
                    inputEditText.requestFocus();
                    emojiconButton.setEnabled(false);
                } catch (Exception e) {
                    Toast.makeText(getContext(), R.string.error_can_not_start_audio_recording, Toast.LENGTH_SHORT).show();
                    if (recorder != null) {
                        recorder.release();
                    }
                    inputEditText.requestFocus();
                    emojiconButton.setEnabled(true);
                    unreadTracker.unlock();
                    sendButton.setState(ChatSendButton.STATE_RECORD);
                }
            }

            @Override
            public void onRecordStop() {
                try {
                    // MediaRecorder.stop throws when no usable data was written. A throw after
                    // recordedEnough turns the flag off so nothing is sent; a throw before that
                    // deletes the file at once.
                    recorder.stop();
                } catch (Exception e) {
                    if (recordedEnough) {
                        recordedEnough = false;
                    } else {
                        new File(audioFilePath).delete();
                    }
                }
                recorder.release();
                CountDownTimer timer = countDownTimer;
                if (timer != null) {
                    timer.cancel();
                }
                countDownTimer = null;
                // Stop vibrates unless the maximum duration already did.
                if (vibrator != null && !maxDurationReached) {
                    vibrator.vibrate(50L);
                }
                inputEditText.requestFocus();
                emojiconButton.setEnabled(true);
                unreadTracker.unlock();
                // Only a long enough recording is handed to presenter.sendSystemMessage as a file
                // path, and the reply card is cleared. Otherwise the file is deleted.
                if (recordedEnough) {
                    presenter.sendSystemMessage(audioFilePath);
                    hideReply();
                } else {
                    new File(audioFilePath).delete();
                }
            }

            @Override
            public void onSend() {
                // Queued media takes priority and goes out at once; typed text is only sent when
                // the queue is empty. Empty text returns before hideReply, so a pending reply
                // stays open.
                if (presenter.getMediaQueue().hasItems()) {
                    presenter.sendPendingMediaNow();
                } else {
                    String text = inputEditText.getText().toString();
                    if (text.length() <= 0) {
                        return;
                    }
                    if (presenter.getSuggestionViewModel() != null) {
                        // The mention-aware serialization replaces the plain text whenever it
                        // produces anything, so mention spans are sent in their serialized form.
                        String mentionText = presenter.getSuggestionViewModel().serialize(inputEditText.getText());
                        if (mentionText.length() > 0) {
                            text = mentionText;
                        }
                    }
                    inputEditText.setText("");
                    presenter.sendTextMessage(text, MessageLifetime.LIFETIME_OFF.getLifetime());
                }
                hideReply();
            }

            @Override
            public boolean hasRecordPermission() {
                // The callbacks run inside checkAndRequestPermissions before it returns, so the
                // array already holds the answer. Granted gives true. Missing gives false and a
                // request under code 16, which onRequestPermissionsResult handles without starting
                // a recording.
                final boolean[] granted = {false};
                checkAndRequestPermissions(getActivity(), new String[]{"android.permission.RECORD_AUDIO"}, 16,
                        new MultiPermissionCallback() {
                            @Override
                            public void onAllPermissionsGranted() {
                                granted[0] = true;
                            }

                            @Override
                            public void onPermissionDenied(String permission) {
                                granted[0] = false;
                            }

                            @Override
                            public void onPermissionGranted(String permission) {
                                granted[0] = true;
                            }
                        });
                return granted[0];
            }

            @Override
            public void onSendWithLifetime() {
                if (getContext() == null) {
                    return;
                }
                // Lets the user pick a lifetime for the next send. The array carries the choice
                // out of the radio listener. The listener is set before check(30m), so the default
                // choice is already 30 minutes when the dialog opens.
                final MessageLifetime[] lifetimes = new MessageLifetime[1];
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(R.string.chat_delete_message_after);
                RadioGroup lifetimeGroup = (RadioGroup) getLayoutInflater().inflate(R.layout.dialog_message_lifetime_radio_group, null);
                // Padding values are pixels, not dp.
                lifetimeGroup.setPadding(24, 20, 36, 0);
                lifetimeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        switch (checkedId) {
                            case R.id.button_lifetime_12h:
                                lifetimes[0] = MessageLifetime.LIFETIME_12H;
                                break;
                            case R.id.button_lifetime_1h:
                                lifetimes[0] = MessageLifetime.LIFETIME_1H;
                                break;
                            case R.id.button_lifetime_30m:
                                lifetimes[0] = MessageLifetime.LIFETIME_30MIN;
                                break;
                            case R.id.button_lifetime_3h:
                                lifetimes[0] = MessageLifetime.LIFETIME_3H;
                                break;
                            case R.id.button_lifetime_6h:
                                lifetimes[0] = MessageLifetime.LIFETIME_6H;
                                break;
                            default:
                                lifetimes[0] = MessageLifetime.LIFETIME_OFF;
                                break;
                        }
                    }
                });
                lifetimeGroup.check(R.id.button_lifetime_30m);
                builder.setView(lifetimeGroup);
                builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel restores the button: record only when the queue is empty and the
                        // trimmed text is blank, send otherwise.
                        int state = !presenter.getMediaQueue().hasItems()
                                && inputEditText.getText().toString().trim().length() <= 0 ? ChatSendButton.STATE_RECORD : ChatSendButton.STATE_SEND;
                        sendButton.setState(state);
                        dialog.dismiss();
                    }
                });
                builder.setPositiveButton(R.string.action_send, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (lifetimes[0] == null) {
                            lifetimes[0] = MessageLifetime.LIFETIME_OFF;
                        }
                        // Queued media is sent through sendPendingMedia with the chosen lifetime;
                        // text otherwise, following the same empty and mention rules as onSend.
                        if (presenter.getMediaQueue().hasItems()) {
                            presenter.sendPendingMedia(lifetimes[0].getLifetime());
                        } else {
                            String text = inputEditText.getText().toString();
                            if (text.length() <= 0) {
                                return;
                            }
                            if (presenter.getSuggestionViewModel() != null) {
                                String mentionText = presenter.getSuggestionViewModel().serialize(inputEditText.getText());
                                if (mentionText.length() > 0) {
                                    text = mentionText;
                                }
                            }
                            inputEditText.setText("");
                            presenter.sendTextMessage(text, lifetimes[0].getLifetime());
                        }
                        hideReply();
                    }
                });
                // Dismissing by back or outside touch restores the button state just like the
                // cancel button.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        int state = !presenter.getMediaQueue().hasItems()
                                && inputEditText.getText().toString().trim().length() <= 0 ? ChatSendButton.STATE_RECORD : ChatSendButton.STATE_SEND;
                        sendButton.setState(state);
                    }
                });
                builder.show();
            }

            @Override
            public void onRecordCancel() {
                // Cancel always deletes the recording file, whatever stop did, cancels the
                // countdown and gives back focus, the emoji button and the tracker. It neither
                // vibrates nor sends.
                try {
                    recorder.stop();
                } catch (Exception e) {
                    if (recordedEnough) {
                        recordedEnough = false;
                    } else if (!StringUtils.isEmpty(audioFilePath) && new File(audioFilePath).exists()) {
                        new File(audioFilePath).delete();
                    }
                }
                recorder.release();
                if (!StringUtils.isEmpty(audioFilePath)) {
                    new File(audioFilePath).delete();
                }
                CountDownTimer timer = countDownTimer;
                if (timer != null) {
                    timer.cancel();
                }
                countDownTimer = null;
                inputEditText.requestFocus();
                emojiconButton.setEnabled(true);
                unreadTracker.unlock();
            }
        });
        // The chat module's MessageAdapter is used here only as a factory for view holders and
        // view types; the inner MessageAdapter of this class owns the data.
        com.cylevel.youchat.chat.messages.MessageAdapter viewHolderFactory = new com.cylevel.youchat.chat.messages.MessageAdapter();
        // The display width is read once and becomes the maximum width of text bubbles in
        // onBindViewHolder.
        screenWidth = getActivity().getWindow().getWindowManager().getDefaultDisplay().getWidth();
        messageAdapter = new MessageAdapter(viewHolderFactory);
        // Stable ids are the message id hash codes, which lets the event handlers find on-screen
        // rows through findViewHolderForItemId.
        messageAdapter.setHasStableIds(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(messageAdapter);
        tagsAdapter = new TagListAdapter(new ArrayList<>(), VCardLoaderFactory.create(),
                new TagListAdapter.TagClickListener() {
                    @Override
                    public void onTagClick(Mention mention) {
                        // Worked example, if findMentionStart returns 3 for "hi @jo" with the
                        // cursor at 6: chars 3 to 6 become "Anna ", the span covers 3 to 8, and
                        // the cursor moves to 8 after the space.
                        int start = presenter.getSuggestionViewModel().findMentionStart(mention,
                                inputEditText.getSelectionStart(), inputEditText.getSelectionEnd());
                        String mentionText = mention.getDisplayName() + " ";
                        Editable editable = inputEditText.getText().replace(start,
                                inputEditText.getSelectionEnd(), mentionText);
                        inputEditText.setText(editable);
                        new MentionSpan(mention, null, getResources().getColor(R.color.colorAccent))
                                .applySpan(inputEditText, start, mentionText.length() + start);
                        inputEditText.setSelection(start + mentionText.length());
                    }
                });
        tagsAdapter.setHasStableIds(true);
        LinearLayoutManager tagsLayoutManager = new LinearLayoutManager(getContext());
        tagsList.setLayoutManager(tagsLayoutManager);
        tagsList.setAdapter(tagsAdapter);
        DividerDecoration.DividerBuilder dividerBuilder = new DividerDecoration.DividerBuilder(getActivity());
        dividerBuilder.setMargins((int) DeviceUtils.dpToPx(4.0F), (int) DeviceUtils.dpToPx(4.0F));
        dividerBuilder.setSize(1);
        DividerDecoration divider = dividerBuilder.build();
        tagsList.addItemDecoration(divider);
        // Must follow the adapter's creation, since the SortedList callback forwards to
        // messageAdapter.
        initMessageList();
        setupAttachmentPanel();
        int selectedTab;
        int stickersCollection;
        // Without saved state, tab and both collections start at 0.
        if (savedInstanceState != null) {
            selectedTab = savedInstanceState.getInt(SAVED_INSTANCE_STATE_TAB_KEY, 0);
            stickersCollection = savedInstanceState.getInt(SAVED_INSTANCE_STATE_SELECTED_STICKERS_COLLECTION, 0);
            emoticonCollection = savedInstanceState.getInt(SAVED_INSTANCE_STATE_SELECTED_EMOTICON_COLLECTION, 0);
        } else {
            selectedTab = 0;
            stickersCollection = 0;
        }
        // A new emoji fragment is created on each view creation and then placed and configured by
        // setupInputListeners and observeStickers.
        emojiconFragment = com.rockerhieu.emojicon.EmojiconsFragment.newInstance(true, new HashMap());
        setupInputListeners(rootView, emoticonCollection);
        observeStickers(stickersCollection);
        emojiconFragment.setSelectedTab(selectedTab);
        final ImageView bearButton = (ImageView) rootView.findViewById(R.id.bear_button);
        bearButton.setClickable(true);
        bearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap sends SymbolChecker's key symbol as a plain message, greys the button with
                // a 30-alpha black filter, and allows the next tap only after 5000 ms.
                if (!bearButtonEnabled) {
                    return;
                }
                bearButtonEnabled = false;
                bearButton.setColorFilter(Color.argb(30, 0, 0, 0));
                presenter.sendTextMessage(SymbolChecker.getKeySymbol(),
                        MessageLifetime.LIFETIME_OFF.getLifetime());
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bearButton.clearColorFilter();
                        bearButtonEnabled = true;
                    }
                }, 5000L);
            }
        });
        chatStateInfoLayout = rootView.findViewById(R.id.chatStateInfoLayout);
        messageInputLayout = rootView.findViewById(R.id.messageInputLayout);
        // The report-and-leave bar is added hidden; updateReportSpamVisibility decides when to
        // show it.
        setupReportSpamView();
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Without a presenter nothing is handled and super is skipped. Only RESULT_OK results are
        // handled, by request code, and super then runs.
        if (presenter == null) {
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                // Favorites return the target contacts and a lifetime; an empty contact string
                // sends nothing.
                String contacts = data.getStringExtra("yc:INTENT_SEND_FAVORITE_TO_CONTACTS");
                long lifetime = data.getLongExtra("yc:INTENT_SEND_FAVORITE_LIFETIME", 0L);
                if (StringUtils.isEmpty(contacts)) {
                    return;
                }
                presenter.sendFile(contacts, lifetime);
                hideReply();
            } else if (requestCode == 2) {
                try {
                    // The photo is compressed over itself. An OutOfMemoryError is swallowed, so
                    // the uncompressed file still goes on to the editor under code 10.
                    ImageUtils.compressToFile(tempImageFile.getAbsolutePath(), tempImageFile.getAbsolutePath());
                } catch (OutOfMemoryError e) {
                }
                ArrayList<String> paths = new ArrayList<>();
                paths.add(tempImageFile.getAbsolutePath());
                Intent editorIntent = ImagesEditorActivity.createEditorIntent(getContext(), paths, R.string.action_done);
                startActivityForResult(editorIntent, 10);
            } else if (requestCode == 3) {
                // Worked example for the random id: Math.random() of 0.4271 gives 427,100; ids
                // range from 0 to 999,999.
                addMediaPreview(data.getData().getPath(), 500, (int) (Math.random() * 1E06));
            } else if (requestCode == 4) {
                if (getContext() != null) {
                    Place place = PlacePicker.getPlace(getContext(), data);
                    presenter.sendMedia(place);
                    hideReply();
                }
            } else if (requestCode == 7) {
                ArrayList<String> jids = PickerActivity.getSelectedContacts(data);
                presenter.syncMessages(jids);
            } else if (requestCode == 8) {
                // The reply target is read before and put back after each sendContact, so every
                // picked contact goes out with the same reply target whatever sendContact does to
                // it. The reply card is hidden after the loop.
                for (String jid : PickerActivity.getSelectedContacts(data)) {
                    String replyId = presenter.getReplyTarget();
                    presenter.sendContact(jid);
                    presenter.setReplyTarget(replyId);
                }
                hideReply();
            } else if (requestCode == 10) {
                ArrayList<EditedImage> images = ImagesEditorActivity.getEditedImages(data);
                if (images != null) {
                    for (EditedImage image : images) {
                        // An edited image is queued by its edited path with the edited flag set;
                        // an untouched one keeps its original path.
                        String path = image.getOriginalPath();
                        boolean edited = false;
                        if (image.getEditedPath() != null) {
                            path = image.getEditedPath();
                            edited = true;
                        }
                        addMediaPreview(path, 400, (int) (Math.random() * 1E06), edited);
                    }
                }
            } else if (requestCode == 11) {
                addMediaPreview(data.getStringExtra("result_file_path"), 900, (int) (Math.random() * 1E06));
            } else if (requestCode == com.sangcomz.fishbun.define.Define.ALBUM_REQUEST_CODE) {
                int resultType = data.getIntExtra(com.sangcomz.fishbun.define.Define.INTENT_RESULT_TYPE, -1);
                ArrayList<String> paths = data.getStringArrayListExtra(com.sangcomz.fishbun.define.Define.INTENT_PATH);
                // Gallery images go to the editor first (code 10) and come back as previews from
                // there. Videos become previews directly. Any other result type is ignored.
                if (resultType != com.sangcomz.fishbun.define.Define.RESULT_IMAGES) {
                    if (resultType == com.sangcomz.fishbun.define.Define.RESULT_VIDEOS && paths != null) {
                        for (String path : paths) {
                            addMediaPreview(path, 500, (int) (Math.random() * 1E06));
                        }
                    }
                } else {
                    Intent editorIntent = ImagesEditorActivity.createEditorIntent(getContext(), paths, R.string.action_done);
                    startActivityForResult(editorIntent, 10);
                }
            } else if (requestCode == 322) {
                // Handles the result of the group info screen opened by openMucInfo. In
                // MainChatActivity a chosen user is passed on through the view model; with none,
                // this chat's fragment is removed. Elsewhere the hosting activity finishes.
                Activity activity = getActivity();
                if (activity != null) {
                    if (isMainChatActivity(activity)) {
                        String selectedJid = data.getStringExtra("RESULT_SELECTED_USER_JID");
                        if (selectedJid != null) {
                            android.arch.lifecycle.ViewModelProviders.of(getActivity()).get(MainMenuViewModel.class).setDisplayName(selectedJid);
                        } else {
                            String chatJid = presenter.getChatId();
                            String tag = chatJid.contains("@conference.youchat") ? "Muc" + chatJid : "";
                            Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag(tag);
                            if (fragment != null) {
                                android.support.v4.app.FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                                transaction.remove(fragment);
                                transaction.commit();
                            }
                        }
                    } else {
                        activity.finish();
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission results are routed by request code: 12 goes to the camera photo, 14 to video
        // recording, 16 to the microphone. In each case the first denied permission shows either
        // the settings dialog or a toast, depending on shouldShowRequestPermissionRationale(permission), and stops. The capture
        // starts only if all were granted.
        if (requestCode != 12) {
            if (requestCode != 14) {
                // For code 16 the loop only reports a denial; when everything is granted it starts
                // nothing itself.
                if (requestCode == 16 && permissions.length != 0) {
                    for (int i = 0; i < permissions.length; i++) {
                        if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                            if (!shouldShowRequestPermissionRationale(permissions[0])) {
                                showPermissionSettingsDialog(R.string.permission_explanation_microphone_enable_manually);
                            } else {
                                Toast.makeText(getContext(), R.string.permission_explanation_microphone, Toast.LENGTH_SHORT).show();
                            }
                            return;
                        }
                    }
                }
            } else if (permissions.length != 0) {
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        if (!shouldShowRequestPermissionRationale(permissions[i])) {
                            showPermissionSettingsDialog(R.string.permission_explanation_video_camera_enable_manually);
                        } else {
                            Toast.makeText(getContext(), R.string.permission_explanation_video_camera, Toast.LENGTH_SHORT).show();
                        }
                        return;
                    }
                }
                startVideoRecording();
            }
        } else if (permissions.length != 0) {
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    if (!shouldShowRequestPermissionRationale(permissions[i])) {
                        showPermissionSettingsDialog(R.string.permission_explanation_camera_enable_manually);
                    } else {
                        Toast.makeText(getContext(), R.string.permission_explanation_camera, Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
            }
            launchCamera();
        }
        // Reached only when no permission was denied, since every denial branch returns first.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates the chat menu with the activity's inflater. The group call item is fully opaque
        // and hidden while the user is kicked; setKicked invalidates the menu so this runs again.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.getMenuInflater().inflate(R.menu.menu_chat_activity, menu);
        MenuItem item = menu.findItem(R.id.start_group_call);
        if (item != null) {
            item.getIcon().setAlpha(255);
            item.setVisible(!isKicked);
        }
    }

    @Override
    public void onAddStickersClicked(View view) {
        // Opens the sticker store under request code 5.
        startActivityForResult(new Intent(getContext(), StickerStoreCategoriesActivity.class), 5);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Runs after onCreateView and before onActivityCreated. The panel listeners set up here
        // read keyboardHeightStore only when clicked, after setupKeyboardListeners has created it.
        super.onViewCreated(view, savedInstanceState);
        recyclerView.addItemDecoration(new DateHeaderDecoration(getContext()));
        initKeyboardComponents(view.getContext(), view);
        setupPanelSwitching(view);
        // The presenter is attached before the scroll button controller, which reads the
        // presenter's message store.
        presenter.attachView(getContext());
        unreadTracker = new ScrollButtonController(recyclerView, presenter.getMessageStore(), rootView);
        unreadTracker.attach();
    }

    /**
     * Shows the reply card for a message. The card is bound through a FavoriteViewHolder and a
     * MessageHolder chosen by message type, and that holder becomes the presenter's action
     * handler. Cancel sets the presenter's reply target to null. The restored id is cleared so
     * later pages stop re-applying it.
     */
    public void showReply(ChatMessage message) {
        ImageButton cancelButton = (ImageButton) replyLayout.findViewById(R.id.cancel_reply);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.setReplyTarget(null);
            }
        });

        FavoriteViewHolder viewHolder = new FavoriteViewHolder(replyLayout);
        viewHolder.bindData(message);
        MessageHolder holder = MessageHolderFactory.create(
                MessageType.valueOf(message), viewHolder
        );

        viewHolder.bindItem(holder);
        presenter.setActionHandler(holder);

        holder.bind(message);
        replyLayout.setVisibility(View.VISIBLE);

        replyToMessageId = null;
    }

    public void setPresenter(MucChatPresenter presenter) {
        // Must be called before the fragment is added, since onCreateView and the lifecycle
        // callbacks use the presenter without checking.
        this.presenter = presenter;
    }

    public void updateChatHeader(Contact contact) {
        // Always overwrites the title with the contact name. An empty avatar path shows the group
        // placeholder; a path to a missing file leaves the current image.
        titleView.setText(
                contact.getName());

        String avatarPath = contact.getAvatarPath();
        if (StringUtils.isEmpty(avatarPath)) {
            titleImageView.setImageResource(R.drawable.ic_contact_placeholder_group);
        } else {
            File file = new File(avatarPath);
            if (file.exists()) {
                com.bumptech.glide.BitmapRequestBuilder request = Glide
                        .with(this)
                        .load(file)
                        .asBitmap();
                request.dontAnimate();
                // The last-modified signature makes a changed avatar file at the same path reload
                // instead of coming from Glide's cache.
                request.signature(new com.bumptech.glide.signature.MediaStoreSignature(".jpg", file.lastModified(), 1));
                request.into(titleImageView);
            }
        }
    }

    @Override
    public void onEmojiconClicked(com.rockerhieu.emojicon.emoji.Emojicon emoji) {
        // Inserts the emoji into the field through the emoji library, so the text watcher runs as
        // for typed text.
        com.rockerhieu.emojicon.EmojiconsFragment.input(inputEditText,
                emoji);
    }

    @Override
    public void onEmoticonClicked(com.rockerhieu.emojicon.emoticon.Emoticon sticker) {
        // Sends the sticker and clears the reply card, then ignores further sticker taps for 500
        // ms.
        if (emojiSendEnabled) {
            presenter.sendEmoji(sticker);
            hideReply();

            emojiSendEnabled = false;
            new Handler().postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            emojiSendEnabled = true;
                        }
                    }, 500L);
        }
    }

    /**
     * May be called from any thread: the change is posted to the UI thread, and the report bar is
     * re-evaluated because it hides while the offline banner shows. Nothing happens when detached.
     */
    public void setOfflineVisible(final boolean visible) {
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        offlineStatusView.setVisibility(
                                visible
                                        ? View.VISIBLE
                                        : View.GONE);
                        updateReportSpamVisibility();
                    }
                });
    }

    public boolean isActive() {
        return isAdded();
    }

    @Override
    public void onDestroyView() {
        // Tears down in view order: the scroll tracker, the presenter's onStop, the keyboard
        // watcher, then any open action mode, and finally the keyboard.
        unreadTracker.detach();
        presenter.onStop();
        keyboardWatcher.close();

        if ((messageAdapter != null) && (messageAdapter.getActionMode() != null)) {
            messageAdapter.getActionMode().finish();
        }

        if (getActivity() != null) {
            hideSoftKeyboard();
        }
        super.onDestroyView();
    }

    @Override
    public void afterTextChanged(
            Editable s) {
        String text = s.toString();
        // Same send-or-record rule as the field's click handler, applied after every edit.
        int state = (presenter.getMediaQueue().hasItems() || text.trim().length() > 0) ? ChatSendButton.STATE_SEND : ChatSendButton.STATE_RECORD;
        sendButton.setState(
                state);
        Editable inputData = inputEditText.getText();
        MentionSpan[] mentionSpans = inputData.getSpans(
                0,
                inputData.length(),
                MentionSpan.class);

        for (MentionSpan span : mentionSpans) {
            int start = inputData.getSpanStart(span);
            int end = inputData.getSpanEnd(span);
            // A mention span is dropped once its text no longer matches the name length. Worked
            // example: deleting one letter from a 4-letter name leaves a 3-char span, 3 != 4, so
            // the text stays but the mention is lost.
            if ((end - start) != span.getDisplayName().length()) {
                inputData.removeSpan(span);
            }
        }

        // The saved draft is cleared as soon as the text length differs from both the draft text
        // and the raw draft. So any edit that changes the length discards it. onStop saves a new one
        // when the screen is left.
        if ((presenter.getDraftText() != null) && (presenter.getDraftText().length() != text.length())) {
            if (presenter.getDraftMessage().length() != text.length()) {
                presenter.saveDraft("");
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Keyboard listeners are set up on every creation, restored or not; the rest only restores
        // saved state.
        super.onActivityCreated(savedInstanceState);

        setupKeyboardListeners();

        if (savedInstanceState == null) {
            return;
        }

        if (savedInstanceState.containsKey("yc:filePath")) {
            tempImageFile = new File(savedInstanceState.getString("yc:filePath"));
        }

        if (savedInstanceState.getBoolean(ACTION_MODE_ENABLED) && getActivity() != null) {
            // The action mode is restarted before the selection is restored; the invalidate below
            // then reruns onPrepareActionMode with the restored count.
            actionMode = ((android.support.v7.app.AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);
            if (messageAdapter != null) {
                messageAdapter.setActionMode(actionMode);
            }
        }

        if (savedInstanceState.containsKey("yc:selectedList")) {
            ArrayList<String> multiSelectList = savedInstanceState
                    .getStringArrayList("yc:selectedList");
            if (multiSelectList != null) {
                // A null list restores nothing, but the action mode is still invalidated when
                // present.
                presenter.restoreSelection(multiSelectList);
            }
            if (actionMode != null) {
                actionMode.invalidate();
            }
        }
    }

    @Override
    public void onEmojiconBackspaceClicked(View view) {
        // Deletes one emoji-aware character before the cursor through the emoji library.
        com.rockerhieu.emojicon.EmojiconsFragment.backspace(inputEditText);
    }

    /**
     * Callable from any thread. On the main thread it closes the progress dialog and shows the
     * error's message resource as a short toast.
     */
    public void showError(
            final ApiError apiError) {
        ThreadUtils.runOnMainThread(
                new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog
                                != null) {
                            progressDialog.dismiss();
                        }
                        Toast.makeText(getContext(),
                                apiError
                                        .getMessageResourceId(),
                                Toast.LENGTH_SHORT).show();
                    }
                }
        );
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.start_group_call:
                // With no active group call a new one is started and the keyboard hidden. With one
                // active, its screen is opened from MainChatActivity's intent; without a context
                // the item is reported unhandled.
                GroupCall groupCall = GroupCallProvider.getCallService().getCall();
                if (groupCall == null) {
                    presenter.startGroupCall();
                    hideSoftKeyboard();
                } else {
                    if (getContext() != null) {
                        Intent intent = MainChatActivity.createGroupCallIntent(getContext(),
                                groupCall);
                        getContext().startActivity(intent);
                    } else {
                        return false;
                    }
                }
                return true;
            case android.R.id.home:
                if (getActivity() != null) {
                    // The up arrow acts like the back button of the hosting activity.
                    getActivity().onBackPressed();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    public void hideReply() {
        // Drops the presenter's action handler, hides the reply card and forgets the restored
        // reply id, so later pages do not reopen it.
        if (presenter.getActionHandler() != null) {
            presenter.setActionHandler(null);
        }
        replyLayout.setVisibility(View.GONE);

        replyToMessageId = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        if (savedInstanceState != null) {
            // These keys must match the ones written in onSaveInstanceState(Bundle). The -1 defaults mean there is
            // no scroll position to restore.
            isTablet = savedInstanceState.getBoolean("yc:isTablet");
            lastKeyboardState = savedInstanceState.getInt("LAST_KEYBOARD_STATE", 0);
            isKicked = savedInstanceState.getBoolean("yc:isKicked");
            String jid = savedInstanceState.getString("yc:chatId");
            lastRecyclerPosition = savedInstanceState.getInt("yc:last.recycler.position", -1);
            totalRecyclerItems = savedInstanceState.getInt("yc:total.recycler.items", -1);
            reportSpamAvailable = savedInstanceState.getBoolean("yc:report.spam.available", false);
            // Rebuilds the presenter's dependencies from the restored chat id alone, using that
            // jid for both arguments of each factory, then constructs a presenter with this
            // fragment as its view.
            MucRepository repository = MucProvider.getRepository();
            MessagePager pager = ChatSourceFactory.createChatSource(
                    jid, jid, true);
            DeleteFacade deleteFacade
                    = ChatProvider.getInstance()
                    .buildChat(
                            jid,
                            jid);
            DeleteInteractor deleteInteractor
                    = ChatUseCaseFactory.createDeleteChatUseCase(deleteFacade, deleteFacade);
            MucRemoveTask chatRemoveTask = new ChatUseCaseFactory().createMessageSender();

            new MucChatPresenter(getContext(),
                    jid,
                    this,
                    repository,
                    deleteInteractor,
                    pager,
                    chatRemoveTask);
            // The reply id waits until a page arrives in subscribeToMessages before it is applied.
            replyToMessageId = savedInstanceState.getString(
                    "yc:reply.to.message.id",
                    null);
        }
    }

    @Override
    public void onMyStickersClicked(View v) {
        // Opens the user's own sticker packs under request code 6, with an empty map for the
        // update extra.
        Intent intent = new Intent(getContext(), MyStickersActivity.class);

        intent.putExtra("PACK_REQUIRE_UPDATE",
                new HashMap());

        startActivityForResult(intent, 6);
    }

    @Override
    public void onPause() {
        // Calls the presenter's onDestroy on every pause; onResume attaches the view again and
        // calls onStart.
        presenter.onDestroy();
        super.onPause();
    }

    public void finishActionMode() {
        // Ends the mode, clears both references and redraws every row so selection controls are
        // refreshed.
        if (actionMode != null) {
            actionMode.finish();
        }
        actionMode = null;
        if (messageAdapter != null) {
            messageAdapter.setActionMode((android.support.v7.view.ActionMode) null);
            messageAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume attaches and starts the presenter. Live data observers are added only when
        // this presenter differs from the one already observed, so a plain pause and resume does
        // not stack observers; a new presenter from setPresenter gets its own.
        presenter.attachView(getContext());
        presenter.onStart();
        boolean addObservers = observedPresenter != presenter;
        if (addObservers) {
            presenter.observeMediaMap().observe(this, new Observer<Map<Map<String, String>,
                    com.rockerhieu.emojicon.emoticon.Emoticon[]>>() {
                @Override
                public void onChanged(
                        Map<Map<String, String>,
                                com.rockerhieu.emojicon.emoticon.Emoticon[]> stickers) {
                    if (stickers == null) {
                        return;
                    }
                    emojiconFragment.setStickers(
                            stickers);
                }
            });
            observeConnectionState();
        }

        Activity context
                = getActivity();

        if (context != null) {
            // The options menu is rebuilt so the group call item reflects the current kicked
            // state.
            context.invalidateOptionsMenu();
        }
        presenter.markRead();
        if (addObservers) {
            // Shows the member list for mentions: a null list is ignored, an empty one hides the
            // list, any members show it.
            presenter.getSuggestionViewModel().getSuggestions().observe(this, new Observer<List<MucMember>>() {
                @Override
                public void onChanged(final List<MucMember> membersList) {
                    if (membersList == null) {
                        return;
                    }
                    tagsAdapter.setItems(membersList);
                    tagsAdapter.notifyDataSetChanged();
                    tagsList.setVisibility(membersList.size() < 1
                            ? View.GONE
                            : View.VISIBLE);
                }
            });

            presenter.getSuggestionViewModel().getFilterText().observe(this, new Observer<String>() {
                @Override
                public void onChanged(String query) {
                    // A non-null filter starts a suggestion search for that query; null clears and
                    // hides the member list.
                    if (query != null) {
                        presenter.getSuggestionViewModel().observeSuggestions(MucFragment.this, query);
                    } else {
                        tagsAdapter.setItems(new ArrayList<>());
                        tagsAdapter.notifyDataSetChanged();
                        tagsList.setVisibility(View.GONE);
                    }
                }
            });
            observedPresenter = presenter;
        }

        String text = presenter.getDraftText();

        // The draft is loaded only when it is non-empty and the field does not already show it.
        // Suggestions are off during setText so loading does not open the member list, and
        // MentionEditHelper rebuilds the mention spans in the loaded text.
        if ((text != null) && (text.length() > 0) && (getActivity() != null)
                && !inputEditText.getText().toString().equals(text)) {
            presenter.getSuggestionViewModel().setEnabled(false);
            inputEditText.setText(presenter.getDraftMessage());
            new MentionEditHelper(inputEditText, getActivity().getResources().getColor(R.color.colorAccent)).refresh();
            presenter.getSuggestionViewModel().setEnabled(true);
        }
    }

    public void dismissProgress() {
        // Safe to call with no dialog shown; it only dismisses an existing one.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores whatever onCreate and onActivityCreated need to rebuild the screen: the capture
        // file, chat id, flags, panel state, selection, emoji panel choices, scroll position and
        // reply target.
        super.onSaveInstanceState(outState);

        // Each key written here is read back in onCreate(Bundle) or onActivityCreated(Bundle). Renaming one breaks that
        // restore.
        if (tempImageFile != null) {
            outState.putString("yc:filePath", tempImageFile.getAbsolutePath());
        }

        if (presenter.getChatId() != null) {
            outState.putString("yc:chatId", presenter.getChatId());
        }

        outState.putBoolean("yc:isTablet", isTablet);
        outState.putBoolean("yc:isKicked", isKicked);
        outState.putInt("LAST_KEYBOARD_STATE", lastKeyboardState);

        if ((messageAdapter != null) && (messageAdapter.getActionMode() != null)) {
            outState.putBoolean(ACTION_MODE_ENABLED, true);
        }

        if (presenter.hasSelection()) {
            outState.putStringArrayList("yc:selectedList",
                    presenter.getSelectedIds());
        }

        if (emojiconFragment != null) {
            outState.putInt(SAVED_INSTANCE_STATE_TAB_KEY, emojiconFragment.getSelectedTab());
            outState.putInt(SAVED_INSTANCE_STATE_SELECTED_STICKERS_COLLECTION,
                    emojiconFragment.getStickersCollection());
            outState.putInt(SAVED_INSTANCE_STATE_SELECTED_EMOTICON_COLLECTION,
                    emojiconFragment.getEmoticonCollection());
        }

        // Saves the first visible row and the item count together, so paging can load that many
        // rows before scrolling back to the row.
        if (recyclerView != null) {
            outState.putInt("yc:last.recycler.position",
                    ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition());
            outState.putInt("yc:total.recycler.items",
                    messageAdapter.getItemCount());
        }
        outState.putBoolean("yc:report.spam.available", reportSpamAvailable);

        if (presenter.getReplyTarget() != null) {
            outState.putString("yc:reply.to.message.id", presenter.getReplyTarget());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Subscribed here and torn down in onStop, so the two calls must stay paired.
        subscribeToMessages();
        subscribeToAttachments();
        // The media queue is started after both subscriptions exist.
        presenter.getMediaQueue().start();
    }

    @Override
    public void onStop() {

        // Cancelling stops event delivery while stopped; onStart subscribes again and reloads the
        // snapshot.
        if (subscription != null) {
            subscription.cancel();
        }

        if (messageDisposable != null && !messageDisposable.isDisposed()) {
            messageDisposable.dispose();
        }

        // Queued attachments survive a configuration change, but are dropped when the screen is
        // really left or has no activity.
        if (getActivity() == null || !getActivity()
                .isChangingConfigurations()) {
            presenter.getMediaQueue().clear();
        }

        // The draft is saved only when leaving for real, using the mention-aware form when it
        // produces text, and only if it differs from the stored draft. An empty field saves
        // nothing here.
        if (getActivity() != null && !getActivity().isChangingConfigurations()) {
            String currentText = inputEditText.getText().toString();
            if (currentText.length() > 0) {
                if (presenter.getSuggestionViewModel() != null) {
                    String mentionText = presenter.getSuggestionViewModel()
                            .serialize(inputEditText.getText());
                    if (mentionText.length() > 0) {
                        currentText = mentionText;
                    }
                }
                if (!presenter.getDraftMessage().equals(currentText)) {
                    presenter.saveDraft(currentText);
                }
            }
        }

        super.onStop();
    }

    /**
     * Like showError, but takes a string resource id directly.
     */
    public void showErrorMessage(final int msgId) {
        ThreadUtils.runOnMainThread(
                new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog
                                != null) {
                            progressDialog.dismiss();
                        }
                        Toast.makeText(getContext(),
                                msgId,
                                Toast.LENGTH_SHORT).show();
                    }
                }
        );
    }

    public void setTitleIfEmpty(String jid) {
        // Used as a fallback title until updateChatHeader sets the contact name.
        if (titleView.getText().length() == 0) {
            titleView.setText(jid);
        }
    }

    public void openMucInfo(String jid) {
        // Opens the group info screen for the jid under request code 322, whose result is handled
        // in onActivityResult; MainChatActivity adds the tablet layout flag.
        Intent intent
                = new Intent(getContext(),
                MucInfoActivity.class);
        intent.putExtra(
                "fragment_muc_info_key",
                jid);
        if (isMainChatActivity(getActivity())) {
            intent.putExtra("IS_TABLET_LAYOUT", true);
        }
        startActivityForResult(intent, 322);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Forwards every edit to the suggestion view model, which drives the mention filter, when
        // one exists.
        if (presenter.getSuggestionViewModel() == null) {
            return;
        }
        presenter.getSuggestionViewModel()
                .onTextChanged(s, start, before, count);
    }

    public void updateGroupCallButtons(boolean callActive) {
        // Only rows currently on screen are updated here; rows that scroll in later are set in
        // onViewAttachedToWindow. A button is enabled only when nothing is selected and no call is
        // active.
        if (recyclerView != null && presenter != null) {
            for (int i = 0; i < recyclerView.getChildCount(); i++) {
                View listItem = recyclerView.getChildAt(i);
                if (listItem != null) {
                    RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(listItem);
                    if (holder instanceof com.cylevel.youchat.chat.messages.MessageAdapter.GroupCallViewHolder) {
                        ((GroupCallMessageHolder) ((com.cylevel.youchat.chat.messages.MessageAdapter.GroupCallViewHolder) holder)
                                .getListener()).setButtonEnabled(!presenter.hasSelection() && !callActive);
                    }
                }
            }
        }
    }

    public void setConnected(boolean state) {
        // The only place that sets the flag to true; the connection observer only clears it.
        connected = state;
    }

    public void setTablet(boolean isTablet) {
        // Must be called before onCreateView to affect the up arrow.
        this.isTablet = isTablet;
    }

    public void setReportSpamAvailable(boolean available) {
        // Worked example: true followed by false leaves it true, because the value is ORed in;
        // only the bar's close button resets it.
        reportSpamAvailable = reportSpamAvailable || available;
        updateReportSpamVisibility();
    }

    public void showBearAnimation(boolean isVisible) {
        // Adds or removes a single animated bear image over the main frame. It does nothing
        // without a view.
        View parent = getView();
        if (parent == null) {
            return;
        }

        FrameLayout mainFrame = (DrawShadowFrameLayout) parent.findViewById(R.id.activity_chat_main_frame);
        if (isVisible) {
            if (loadingBearView == null) {
                loadingBearView = new ImageView(getContext());
                mainFrame.addView(
                        loadingBearView);
                Glide
                        .with(this)
                        .load(Integer.valueOf(R.drawable.ic_ace_bear_anim))
                        .into(new com.bumptech.glide.request.target.GlideDrawableImageViewTarget(loadingBearView));
            }
        } else {
            if (loadingBearView != null) {
                mainFrame.removeView(
                        loadingBearView);
                loadingBearView = null;
            }
        }
    }

    public void setupReportSpamView() {
        // Inflates the report-and-leave bar hidden into the top container. Report needs a network
        // connection, else a toast explains why. Close hides the bar and clears the flag, so later
        // visibility updates keep it hidden.
        LinearLayout topContainer
                = (LinearLayout) rootView.findViewById(R.id.chat_top_container);
        final View view = LayoutInflater.from(getContext()).inflate(
                R.layout.layout_report_spam_leave_chat,
                topContainer,
                false);
        view.setVisibility(View.GONE);
        Button reportAndLeaveButton = (Button) view.findViewById(R.id.button_report_spam_leave_chat);
        reportAndLeaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetworkUtil.isNetworkConnected()) {
                    showReportSpamDialog();
                } else {
                    Toast.makeText(v.getContext(),
                            R.string.message_internet_connection_offline,
                            Toast.LENGTH_SHORT
                    ).show();
                }
            }
        });
        ImageButton closeButton = (ImageButton) view.findViewById(R.id.button_close_view_report_and_leave);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportSpamAvailable = false;
                view.setVisibility(View.GONE);
            }
        });
        topContainer.addView(view);
    }

    public void setKicked(boolean isKickedFromMuc) {
        // Rebuilds the menu and swaps the input area for the state info. Kicking also closes any
        // open keyboard or panel once the controller exists.
        isKicked = isKickedFromMuc;
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
        if (isKickedFromMuc) {
            messageInputLayout.setVisibility(View.GONE);
            sendButton.setVisibility(View.GONE);
            chatStateInfoLayout.setVisibility(View.VISIBLE);
            if (keyboardPanelController == null) {
                return;
            }
            keyboardPanelController.setState(0,
                    keyboardHeightStore.isMeasured(getResources().getConfiguration().orientation));
            lastKeyboardState = 0;
        } else {
            messageInputLayout.setVisibility(View.VISIBLE);
            sendButton.setVisibility(View.VISIBLE);
            chatStateInfoLayout.setVisibility(View.GONE);
        }
    }

    public void scrollToBottom() {
        // An empty list is left alone, since position -1 would be out of range.
        if (messageAdapter.getItemCount() > 0) {
            recyclerView.scrollToPosition(messageAdapter.getItemCount() - 1);
        }
    }

    public void openGroupCallUserPicker() {
        Intent intent = new Intent(getActivity(), GroupCallBaseActivity.class);
        intent.putExtra("MUC_ID", presenter.getChatId());
        intent.putExtra("action",
                GroupCallAction.PICK_USERS.name());
        // A negative request code means the picker's result is not delivered back.
        startActivityForResult(intent, -1);
    }

    public void observeConnectionState() {
        // Online hides the waiting and offline banners and asks the presenter to refresh the role.
        // Offline shows the waiting banner, clears connected and marks the chat for reload. Either
        // way the report bar is re-evaluated.
        presenter.getConnectionState().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean isConnected) {
                if (isConnected == null) {
                    return;
                }
                if (isConnected) {
                    waitingForNetworkView.setVisibility(View.GONE);
                    offlineStatusView.setVisibility(View.GONE);
                    presenter.refreshRoleIfNeeded();
                } else {
                    waitingForNetworkView.setVisibility(View.VISIBLE);
                    connected = false;
                    presenter.markNeedsReload();
                }
                updateReportSpamVisibility();
            }
        });
    }

    /**
     * Adapter over messageList. Rows get binders from MessageListenerFactory, are wired for click,
     * long-press and reply preview, and report their selection state. It has stable ids from
     * message id hashes and its own reference to the selection action mode.
     */
    public class MessageAdapter extends RecyclerView.Adapter<MessageViewHolder> {
        private android.support.v7.view.ActionMode actionMode;
        /**
         * Read once when the adapter is created, then compared with each sender's localpart to
         * decide which messages are the user's own.
         */
        final String currentUserJid
                = AppPreferences.getInstance().getUserKey();
        /**
         * True for 500 ms after Forward starts a selection and passed to setSelectionVisible for
         * each bound row.
         */
        private boolean clickLocked = false;
        com.cylevel.youchat.chat.messages.MessageAdapter viewHolderFactory;

        MessageAdapter(com.cylevel.youchat.chat.messages.MessageAdapter viewHolderFactory) {
            this.viewHolderFactory = viewHolderFactory;
        }

        private void handleItemClick(int position,
                                     final BaseMessageBinder binder,
                                     final ChatItemListener childListener) {
            // Long-press path. With a selection active it toggles this message and refreshes the
            // action bar; otherwise it opens the message menu, treating the message as own when
            // the sender's localpart equals currentUserJid.
            final ChatMessage message = ChatMessage.loadFromRealm(messageList.get(position));
            if (presenter.hasSelection()) {
                presenter.toggleSelection(message, binder);
                binder.onItemClicked(MucFragment.this, message, true);
                if (MucFragment.this.actionMode != null) {
                    MucFragment.this.actionMode.invalidate();
                }
            } else {
                showMessageMenu(
                        ((BaseMessageBinder) childListener).getContentView(),
                        message,
                        binder,
                        org.jxmpp.util.XmppStringUtils.parseLocalpart(message.getSender()).equals(currentUserJid));
            }
        }

        private void showTranslateMenu(View anchor,
                                       final ChatMessage message) {
            // Offers six target languages in fixed order; each calls translateText for the
            // message, which this path expects to be a MentionMessage.
            PopupMenu popupMenu
                    = new PopupMenu(anchor
                    .getContext(),
                    anchor);

            final Menu menu = popupMenu.getMenu();
            int itemId = 0;
            int order = 0;
            MenuItem enMenu = menu.add(itemId, itemId, order, R.string.language_english);
            enMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    presenter.translateText((MentionMessage) message, Language.ENGLISH);
                    return false;
                }
            });

            MenuItem ruMenu = menu.add(itemId, itemId, 1, R.string.language_russian);
            ruMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    presenter.translateText((MentionMessage) message, Language.RUSSIAN);
                    return false;
                }
            });

            MenuItem jpMenu = menu.add(itemId, itemId, 2, R.string.language_japanese);
            jpMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    presenter.translateText((MentionMessage) message, Language.JAPANESE);
                    return false;
                }
            });

            MenuItem zhSMenu = menu.add(itemId, itemId, 3, R.string.language_chinese_simplified);
            zhSMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    presenter.translateText((MentionMessage) message, Language.CHINESE);
                    return false;
                }
            });

            MenuItem zhTMenu = menu.add(itemId, itemId, 4, R.string.language_chinese_traditional);
            zhTMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    presenter.translateText((MentionMessage) message, Language.CHINESE_T);
                    return false;
                }
            });

            MenuItem defMenu = menu.add(itemId, itemId, 5, R.string.language_locale_default);
            defMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    presenter.translateText((MentionMessage) message, Language.LOCALE);
                    return false;
                }
            });
            popupMenu.show();
        }

        private void showMessageMenu(final View anchor, final ChatMessage message,
                                     final BaseMessageBinder binder, boolean isOwnMessage) {
            hideSoftKeyboard();
            final PopupMenu popup = new PopupMenu(anchor.getContext(),
                    anchor);
            final Menu menu = popup.getMenu();
            final boolean[] actionSelected = {false};
            final boolean[] removeBackdrop = {false};
            popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
                @Override
                public void onDismiss(PopupMenu popupMenu) {
                    if (!actionSelected[0] && !removeBackdrop[0]) {
                        presenter.clearSelection();
                        return;
                    }

                    actionSelected[0] = false;
                    removeBackdrop[0] = false;
                }
            });

            // Call messages get only "call again", and kicked users get no popup at all.
            if (message instanceof CallMessage) {
                // A call message from a kicked member returns before popup.show(), so no menu is
                // shown at all.
                if (isKicked) {
                    return;
                }
                menu.add(0, 0, 0, R.string
                        .action_call_again)
                        .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                if (isKicked) {
                                    Toast.makeText(anchor.getContext(),
                                            R.string.chat_activity_not_member_of_group,
                                            Toast.LENGTH_SHORT).show();
                                    return true;
                                }
                                if (binder instanceof GroupCallMessageHolder) {
                                    ((GroupCallMessageHolder) binder).initiateGroupCall(anchor.getContext(),
                                            (CallMessage) message);
                                }
                                return true;
                            }
                        });
            } else {
                // Text (MentionMessage) messages start with Copy, which shifts every later index
                // by one.
                boolean isTextMessage = message instanceof MentionMessage;
                int menuId = 0;
                if (isTextMessage) {
                    menu.add(0, 0, 0, R.string.action_copy
                    ).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            presenter.copyMessageText(anchor.getContext(), message);
                            presenter.clearSelection();
                            return true;
                        }
                    });
                    menuId++;
                }

                if (!isKicked) {
                    menu.add(0, 0, menuId, R.string.action_reply
                    ).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            if (MucFragment.this.getActivity() == null) {
                                return false;
                            }

                            presenter.setReplyTarget(String.valueOf(message.getId()));
                            return false;
                        }
                    });
                    menuId++;

                    // Reply is added but hidden for own messages with status below 2 and for any
                    // message with status 1000.
                    if ((isOwnMessage && message.getStatus() < 2) || (message.getStatus() == 1000)) {
                        menu.getItem(menuId - 1).setVisible(false);
                    }
                }

                // Delete is offered for own messages or to admins, never when kicked. Later checks
                // override earlier ones: disabled for status below 2 or 1000, re-enabled for files
                // that failed to download, disabled again offline for others' messages.
                if ((isOwnMessage || presenter.isAdmin()) && !isKicked) {
                    menu.add(0, 0, menuId, R.string.action_delete
                    ).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            if (MucFragment.this.getActivity() == null) {
                                return false;
                            }

                            showDeleteMessageDialog(message);
                            return false;
                        }
                    });
                    menuId++;
                    if (message.getStatus() < 2 || message.getStatus() == 1000) {
                        MenuItem item = menu.getItem(menuId - 1);
                        if (item != null) {
                            item.setEnabled(false);
                        }
                    }
                    if (message instanceof FileMessage) {
                        FileState state = ((FileMessage) message).getAttachment().getState();
                        if (FileState.FAILED_TO_DOWNLOAD.equals(state)) {
                            MenuItem item = menu.getItem(menuId - 1);
                            if (item != null) {
                                item.setEnabled(true);
                            }
                        }
                    }
                    if (!connected && !isOwnMessage) {
                        MenuItem item = menu.getItem(menuId - 1);
                        if (item != null) {
                            item.setEnabled(false);
                        }
                    }
                }

                // Forward starts multi-select with this message. Both flags keep the selection
                // when the popup closes, clicks are locked for 500 ms, the action mode starts, and
                // every row is redrawn to show its selection control.
                menu.add(0, 0, menuId, R.string.action_forward
                ).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(
                            final MenuItem item) {
                        if (MucFragment.this.getActivity() == null) {
                            return false;
                        }

                        actionSelected[0] = true;
                        removeBackdrop[0] = true;
                        item.setChecked(item.isChecked());
                        MessageAdapter.this.setClickLock(true);
                        presenter.toggleSelection(message, binder);
                        MucFragment.this.actionMode =
                                ((android.support.v7.app.AppCompatActivity) MucFragment.this.getActivity()).startSupportActionMode(actionModeCallback);
                        if (messageAdapter != null) {
                            messageAdapter.setActionMode(MucFragment.this.actionMode);
                        }
                        binder.onItemClicked(MucFragment.this, message, true);
                        MessageAdapter.this.notifyDataSetChanged();
                        return false;
                    }
                });
                menuId++;

                // Forward is disabled for any message with status below 2, whoever sent it.
                if (message.getStatus() < 2) {
                    MenuItem item = menu.getItem(menuId - 1);
                    if (item != null) {
                        item.setEnabled(false);
                    }
                }

                // Spam report is offered only for other members' messages.
                if (!isOwnMessage) {
                    menu.add(0, 0, menuId, R.string.spam_report).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            if (MucFragment.this.getActivity() == null) {
                                return false;
                            }
                            presenter.reportSpam(message, MucFragment.this.getFragmentManager());
                            presenter.clearSelection();
                            return true;
                        }
                    });
                    menuId++;
                }

                if (isTextMessage) {
                    menu.add(0, 0, menuId, R.string.action_translate
                    ).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            if (MucFragment.this.getActivity() == null) {
                                return false;
                            }
                            // A message whose isReady() is true gets the language menu; otherwise
                            // it is translated straight to the device locale.
                            if (((MentionMessage) message).isReady()) {
                                showTranslateMenu(anchor, message);
                            } else {
                                presenter.translateText((MentionMessage) message, Language.LOCALE);
                            }
                            presenter.clearSelection();
                            return true;
                        }
                    });
                    menuId++;
                }

                menu.add(0, 0, menuId, R.string.action_add_to_favorites
                ).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (MucFragment.this.getActivity() == null) {
                            return false;
                        }

                        presenter.addToFavorites(message);
                        presenter.clearSelection();
                        return false;
                    }
                });
                menuId++;
                // Favorites is always the last item, so menuId - 1 reaches it here.
                updateMenuItemState(message, menu.getItem(menuId - 1), isOwnMessage);
            }
            popup.show();
        }

        private void updateMenuItemState(ChatMessage message, MenuItem favoritesItem, boolean isOwnMessage) {
            // Contact cards and stickers cannot be added to favorites; own messages with status
            // below 2 keep the item but disabled.
            if ((message instanceof ContactCardMessage) || (message instanceof StickerMessage)) {
                favoritesItem.setVisible(false);
            }

            if (isOwnMessage && message.getStatus() < 2) {
                favoritesItem.setEnabled(false);
            }
        }

        private void handleMessageClick(final ChatMessage message, final BaseMessageBinder binder) {
            // Plain click. With a selection active it toggles this message and refreshes the
            // action bar; otherwise the binder handles a normal click.
            if (presenter.hasSelection()) {
                presenter.toggleSelection(message, binder);
                binder.onItemClicked(MucFragment.this, message, true);
                if (MucFragment.this.actionMode != null) {
                    MucFragment.this.actionMode.invalidate();
                }
            } else {
                binder.onItemClicked(MucFragment.this,
                        message,
                        false);
            }
        }

        private boolean isSameDay(com.cylevel.youchat.message.ChatMessage msg1,
                                  com.cylevel.youchat.message.ChatMessage msg2) {
            // Compares calendar day and year in the default time zone. Worked example: 31 December
            // and 1 January share neither, so they count as different days.
            Calendar cal1 = Calendar.getInstance();
            Calendar cal2 = Calendar.getInstance();
            cal1.setTime(msg1.getReceivedAt());
            cal2.setTime(msg2.getReceivedAt());
            return cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR)
                    && cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR);
        }

        private void setClickLock(boolean isLock) {
            // The lock is lifted by a main-thread runnable 500 ms later, whatever value was
            // passed.
            clickLocked = isLock;
            ThreadUtils.runOnMainThreadDelayed(new Runnable() {
                @Override
                public void run() {
                    clickLocked = false;
                }
            }, 500);
        }

        // true when the message starts a new day or follows a different sender
        private boolean shouldShowDate(int position) {
            // The first row always shows its header. Worked example: the same sender on the same
            // day gives false, and a new sender or a new day gives true.
            if (position == 0) {
                return true;
            }
            com.cylevel.youchat.message.ChatMessage message = messageList.get(position);
            com.cylevel.youchat.message.ChatMessage previousItem = messageList.get(position - 1);

            if (!isSameDay(message, previousItem)) {
                return true;
            }

            return !message.getSenderJid()
                    .equals(previousItem.getSenderJid());
        }

        @Override
        public int getItemCount() {
            return messageList.size();
        }

        void setActionMode(android.support.v7.view.ActionMode actionMode) {
            this.actionMode = actionMode;
        }

        @Override
        public void onViewAttachedToWindow(MessageViewHolder holder) {
            super.onViewAttachedToWindow(holder);

            ChatItemListener childItemListener
                    = holder.getListener();

            if (childItemListener instanceof GroupCallMessageHolder) {
                ((GroupCallMessageHolder) childItemListener)
                        .setButtonEnabled(!presenter.hasSelection()
                                && !isKicked);
            }
        }

        @Override
        public void onBindViewHolder(final MessageViewHolder holder, int position) {
            // Every bind tells the store how far the user has scrolled, so the next page can be
            // fetched near the end.
            presenter.getMessageStore().prefetchIfNearEnd(position);

            final ChatMessage message
                    = ChatMessage.loadFromRealm(messageList.get(position));
            ChatItemListener existingListener
                    = holder.getListener();
            // A binder is created once per holder and reused on rebinding.
            final ChatItemListener myListener = existingListener == null
                    ? MessageListenerFactory.create(MucFragment.this, holder)
                    : existingListener;

            if (myListener instanceof BaseMessageBinder) {
                boolean showDate = shouldShowDate(position);
                final BaseMessageBinder binder
                        = (BaseMessageBinder) myListener;

                // Text bubbles get the screen width as their limit and suppress their own clicks
                // while an action mode is open; long press and release go through the same
                // selection rules as row clicks.
                if (binder instanceof TextMessagePresenter) {
                    TextMessagePresenter textPresenter =
                            (TextMessagePresenter) binder;
                    textPresenter.setMaxWidth(screenWidth);
                    textPresenter.setSuppressClick(getActionMode() != null);
                    final TextMessagePresenter.PressListener pressListener
                            = new TextMessagePresenter
                            .PressListener() {
                        @Override
                        public void onLongPress() {
                            handleItemClick(
                                    holder.getAdapterPosition(), binder, myListener
                            );
                        }

                        @Override
                        public void onRelease() {
                            if (presenter.hasSelection()) {
                                presenter.toggleSelection(message, binder);
                                binder.onItemClicked(MucFragment.this, message, true);
                                if (MucFragment.this.actionMode != null) {
                                    MucFragment.this.actionMode.invalidate();
                                }
                            } else {
                                binder.onItemClicked(MucFragment.this,
                                        message,
                                        false);
                            }
                        }
                    };

                    // With a selection active, a click on the row acts like a release; otherwise
                    // the row listener is cleared.
                    if (presenter.hasSelection()) {
                        holder.itemView
                                .setOnClickListener(v ->
                                        pressListener.onRelease());
                    } else {
                        holder.itemView
                                .setOnClickListener(null);
                    }

                    textPresenter.setPressListener(pressListener);
                }

                // Group call rows enable their button only with no selection and not kicked. File
                // rows get the fragment's audio player. Audio rows reset the shared player before
                // playing.
                if (binder instanceof GroupCallMessageHolder) {
                    ((GroupCallMessageHolder) binder).setButtonEnabled(!presenter.hasSelection()
                            && !isKicked);
                } else if (binder instanceof FileMessageHolder) {
                    ((FileMessageHolder) binder).setAudioConsumer(MucFragment.this::playAudio);
                } else if (binder instanceof AudioMessageViewHolder) {
                    ((AudioMessageViewHolder) binder).setPlayStartListener(() -> MucFragment.super.initAudioPlayer());
                }
                binder.bind(message, showDate);

                // Header rows show the sender's contact name and avatar. An unknown sender shows
                // the capitalized localpart of the sender jid, and a blank avatar path loads no
                // avatar.
                if (showDate) {
                    Contact contact =
                            VCardRepositoryProvider.getRepository().getContact(message.getSender());
                    if (contact == null) {
                        binder.setSubtitle(StringUtils.capitalize(org.jxmpp.util.XmppStringUtils.parseLocalpart(message.getSender())));
                        binder.loadAvatar(null);
                    } else {
                        binder.setSubtitle(contact.getName());
                        String avatarPath = contact.getAvatarPath();
                        if (!Strings.isEmptyOrWhitespace(avatarPath)) {
                            binder.loadAvatar(new File(
                                    avatarPath));
                        } else {
                            binder.loadAvatar(null);
                        }
                    }
                }

                final View msgView = holder.itemView;

                // Plain clicks go through handleMessageClick and long clicks through
                // handleItemClick using the holder's current adapter position.
                msgView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleMessageClick(message,
                                binder);
                    }
                });

                msgView.setOnLongClickListener(
                        new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                handleItemClick(
                                        holder.getAdapterPosition(), binder, myListener);
                                return true;
                            }
                        });

                // Rows with status 1000 skip the selection control update.
                if (message.getStatus() != 1000) {
                    holder.setSelectionVisible(presenter.hasSelection(), clickLocked);
                }
                if (message.getStatus() != 1000) {
                    holder.setSelectionVisible(presenter.hasSelection(), clickLocked);
                }

                // Files that failed to download or were not found never show a selection control,
                // even in selection mode.
                if (message instanceof FileMessage) {
                    FileState fileState = ((FileMessage) message).getAttachment().getState();
                    if (FileState.FAILED_TO_DOWNLOAD.equals(fileState)
                            || FileState.NOT_FOUND.equals(fileState)) {
                        holder.setSelectionVisible(false,
                                false);
                    }
                }

                // Checked state and activated background both follow the presenter's selection.
                holder.setChecked(
                        presenter.isSelected(
                                message));
                holder.itemView.setActivated(
                        presenter.isSelected(
                                message));

                // Binding while the fragment is resumed marks the chat read.
                if (MucFragment.this.isResumed()) {
                    presenter.markRead();
                }

                // A thread name holds the id of the replied message. When the store has that
                // message, a preview is bound and wired for click and long press, and the method
                // returns early so the reset below does not undo it.
                final String replyMessageId = message.getThreadName();
                if (!StringUtils.isEmpty(replyMessageId)) {
                    com.cylevel.youchat.message.ChatMessage replyRecord =
                            presenter.getMessageStore().getItemById(replyMessageId);

                    if (replyRecord != null) {
                        final ChatMessage replyToMessage = ChatMessage.loadFromRealm(
                                replyRecord);

                        PreviewContract previewContract = holder.getActionListener();

                        if (previewContract == null) {
                            previewContract =
                                    PreviewFactory.create(MessageType.valueOf(replyToMessage),
                                            holder);
                        }

                        previewContract.bind(
                                replyToMessage);

                        final PreviewContract finalPreviewContract = previewContract;
                        holder.replyLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                finalPreviewContract.onPrimaryChanged(
                                        MucFragment.this,
                                        replyToMessage,
                                        presenter.hasSelection());
                            }
                        });

                        holder.replyLayout.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                handleItemClick(
                                        holder.getAdapterPosition(), binder, myListener);
                                return true;
                            }
                        });
                        return;
                    }
                }
                // Rows without a resolvable reply hide their actions and dispose any preview left
                // from a previous message.
                binder.hideActions();
                PreviewContract preview = holder.getActionListener();
                if (preview != null)
                    preview.dispose();
                holder.setActionListener(null);
            } else if (myListener instanceof DateViewHolder) {
                ((DateViewHolder) myListener).setDate(message.getDate());
            } else if (myListener instanceof CallEventHolder) {
                ((CallEventHolder) myListener).render((MucHeadlineMessage) message);
            }
        }

        @Override
        public MessageViewHolder onCreateViewHolder(ViewGroup group, int viewType) {
            // View types come from viewTypeFor, so the factory and the type lookup must agree on
            // the same type values.
            return viewHolderFactory.createViewHolder(group, viewType);
        }

        @Override
        public void onViewRecycled(MessageViewHolder holder) {
            ChatItemListener childItemListener
                    = holder.getListener();
            if (childItemListener instanceof BaseMessageBinder) {
                ((BaseMessageBinder) childItemListener).cancelTask();
                // A recycled holder drops its reply preview, so onBindViewHolder(holder, position) builds a fresh
                // one for the next message.
                PreviewContract preview = holder.getActionListener();
                if (preview != null)
                    preview.dispose();
                holder.setActionListener(null);
            }
        }

        @Override
        public long getItemId(int position) {
            // The id's String hash is widened to long; collisions would make two messages share
            // one stable id.
            return messageList.get(position).getMessageId().hashCode();
        }

        @Override
        public int getItemViewType(int position) {
            // The view type depends on the message and the current user key.
            final ChatMessage message = ChatMessage.loadFromRealm(messageList.get(position));
            return viewHolderFactory.viewTypeFor(message, currentUserJid);
        }

        public android.support.v7.view.ActionMode getActionMode() {
            return actionMode;
        }

        public android.support.v7.util.SortedList<com.cylevel.youchat.message.ChatMessage> getMessages() {
            // Exposes the same SortedList the fragment fills, not a copy.
            return messageList;
        }
    }
}
