/*
 * Drives a one-to-one chat screen. It shows a sorted, paged message list and an input bar with
 * emoji, sticker, attachment and voice-recording panels, along with reply previews, message
 * selection and per-message popup menus. onCreate constructs a presenter when there is saved
 * state, and the presenter field itself is assigned only through setPresenter. User actions go to
 * the presenter or its message sender, and paging events from its data source arrive on the main
 * thread and update messagesList, which the inner adapter reads through SortedList callbacks.
 * Picker results come back through onActivityResult and become preview cards plus items in the
 * sender's attachment store, and that store's events rebuild the cards. Panel state lives in
 * keyboardState and inputPanelController, subscriptions open in onStart and close in onStop, and
 * instance state round-trips through onSaveInstanceState, onCreate and onActivityCreated.
 */
package com.cylevel.youchat.chat;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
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
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialcamera.MaterialCamera;
import com.bumptech.glide.Glide;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.cylevel.youchat.App;
import com.cylevel.youchat.R;
import com.cylevel.youchat.ServiceLocator;
import com.cylevel.youchat.api.ApiError;
import com.cylevel.youchat.chat.attachments.AttachmentEvent;
import com.cylevel.youchat.chat.attachments.AttachmentItem;
import com.cylevel.youchat.chat.data.local.FileState;
import com.cylevel.youchat.chat.delete.DeleteFacade;
import com.cylevel.youchat.chat.session.ChatProvider;
import com.cylevel.youchat.chat.domain.delete.DeleteInteractor;
import com.cylevel.youchat.chat.messages.AudioMessageViewHolder;
import com.cylevel.youchat.chat.messages.BaseMessageBinder;
import com.cylevel.youchat.chat.messages.CallButtonViewHolder;
import com.cylevel.youchat.chat.messages.ChatItemListener;
import com.cylevel.youchat.chat.messages.FileMessageHolder;
import com.cylevel.youchat.chat.messages.MessageCallback;
import com.cylevel.youchat.chat.messages.MessageViewHolder;
import com.cylevel.youchat.chat.messages.ViewHolderFactory;
import com.cylevel.youchat.chat.messages.TextMessagePresenter;
import com.cylevel.youchat.chat.preview.PreviewContract;
import com.cylevel.youchat.chat.preview.PreviewFactory;
import com.cylevel.youchat.chat.favorites.FavoriteViewHolder;
import com.cylevel.youchat.chat.favorites.type.MessageHolder;
import com.cylevel.youchat.chat.favorites.type.MessageHolderFactory;
import com.cylevel.youchat.chat.scroll.ScrollButtonController;
import com.cylevel.youchat.chat.datasource.ChatSourceFactory;
import com.cylevel.youchat.chat.symbols.SymbolChecker;
import com.cylevel.youchat.chat.stickers.MyStickersActivity;
import com.cylevel.youchat.chat.stickers.StickerStoreCategoriesActivity;
import com.cylevel.youchat.chat.usecase.ChatUseCaseFactory;
import com.cylevel.youchat.data.chat.ChatMessage;
import com.cylevel.youchat.data.chat.FileMessage;
import com.cylevel.youchat.data.chat.MessageLifetime;
import com.cylevel.youchat.data.chat.CallMessage;
import com.cylevel.youchat.data.chat.MentionMessage;
import com.cylevel.youchat.data.chat.TextMessage;
import com.cylevel.youchat.muc.headline.MucHeadlineMessage;
import com.cylevel.youchat.favorites.view.FavoritesActivity;
import com.cylevel.youchat.groupcall.session.GroupCallProvider;
import com.cylevel.youchat.state.machine.StateMachine;
import com.cylevel.youchat.state.counter.CounterStore;
import com.cylevel.youchat.keyboard.view.AttachmentFragment;
import com.cylevel.youchat.keyboard.view.AttachmentKey;
import com.cylevel.youchat.keyboard.view.KeyboardControllerFactory;
import com.cylevel.youchat.keyboard.view.KeyboardHeightListener;
import com.cylevel.youchat.keyboard.view.KeyboardPopup;
import com.cylevel.youchat.messages.paging.ChatSessionApi;
import com.cylevel.youchat.messages.paging.MessagePager;
import com.cylevel.youchat.messages.paging.MessageFacade;
import com.cylevel.youchat.messages.paging.PagerFactory;
import com.cylevel.youchat.messages.paging.PagingEvent;
import com.cylevel.youchat.messenger.data.stanzaFactory.MessageType;
import com.cylevel.youchat.picker.PickerMode;
import com.cylevel.youchat.picker.view.PickerActivity;
import com.cylevel.youchat.util.AppPreferences;
import com.cylevel.youchat.util.FileUtils;
import com.cylevel.youchat.util.ImageUtils;
import com.cylevel.youchat.util.PermissionHelper;
import com.cylevel.youchat.util.ResourceUtils;
import com.cylevel.youchat.util.StringUtils;
import com.cylevel.youchat.util.ThreadUtils;
import com.cylevel.youchat.vcard2.VCardRepository;
import com.cylevel.youchat.vcard2.VCardRepositoryProvider;
import com.cylevel.youchat.vcard2.model.Contact;
import com.cylevel.youchat.view.ChatSendButton;
import com.cylevel.youchat.view.DrawShadowFrameLayout;
import com.cylevel.youchat.view.imageseditor.DensityUtils;
import com.cylevel.youchat.view.imageseditor.EditedImage;
import com.cylevel.youchat.view.imageseditor.ImagesEditorActivity;
import com.rockerhieu.emojicon.EmojiconEditText;
import com.rockerhieu.emojicon.EmojiconGridFragment;
import com.rockerhieu.emojicon.EmoticonGridFragment;

import de.hdodenhof.circleimageview.CircleImageView;

import io.reactivex.FlowableSubscriber;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jivesoftware.smackx.chatstates.ChatState;
import org.jxmpp.util.XmppStringUtils;

/**
 * A fragment for managing private chat dialog.
 */
public class PrivateChatFragment extends ChatFragment implements ChatView, TextWatcher,
        com.rockerhieu.emojicon.EmojiconsFragment.OnEmojiconBackspaceClickedListener,
        EmojiconGridFragment.OnEmojiconClickedListener, EmoticonGridFragment.OnEmoticonClickedListener {

    /**
     * Inner adapter backed by messagesList; it is created in onCreateView and must exist before
     * setupMessageList builds the SortedList callback that notifies it.
     */
    private MessageAdapter adapter;
    /**
     * Most callbacks and listeners use this without a null check, so it must be set before the
     * view is created; onActivityResult returns early when it is null.
     */
    private ChatPresenter presenter;

    private TextView chatStatusView;
    private TextView subTitleView;
    private ImageView bearView;

    private EmojiconEditText inputEditText;
    private ImageView emojiconButton;
    private View attachButton;
    private View coordinatorLayout;
    private LinearLayout emojiconsContainer;
    private LinearLayout mediaPreviewLayout;
    /**
     * Its state is kept at 2 while there is non-blank text or a pending attachment and at 0
     * otherwise; several listeners recompute that same rule.
     */
    private ChatSendButton sendButton;

    /**
     * Full display width in pixels from the system resources, passed to text binders as their
     * maximum width.
     */
    private int screenWidth;

    /**
     * Reply target restored from saved state; each loaded page re-applies it to the presenter
     * until showMessage or clearReply sets it back to null.
     */
    private String replyToMessageId;
    private CardView replyLayout;

    private TextView waitingForNetworkView;

    // popup watcher
    private KeyboardPopup keyboardWatcher;
    /**
     * Receives keyboard height reports from keyboardWatcher; onResume attaches it to the watcher
     * again.
     */
    private KeyboardHeightListener keyboardListener;
    /**
     * Set in onStop after the watcher is closed, so onStart knows to show it again.
     */
    private boolean keyboardWatcherClosed = false;

    /**
     * Guards the bear button: false for five seconds after each press.
     */
    private boolean bearEnabled = true;
    /**
     * Throttles stickers: false for 500 ms after each sticker is sent.
     */
    private boolean emojiEnabled = true;

    /**
     * Target file of a pending camera capture; saved under yc:filePath so a recreated fragment can
     * still find the photo when the capture result arrives.
     */
    private File cameraFile;

    private MediaPlayer sendSoundPlayer;

    /**
     * Whether the toolbar shows the up button; set through setHomeButtonEnabled and saved across
     * recreation.
     */
    private boolean displayHomeButton = true;

    /**
     * Sorted store read by the adapter; its callback turns inserts, removals and moves into
     * adapter notifications.
     */
    private android.support.v7.util.SortedList<com.cylevel.youchat.message.ChatMessage> messagesList;
    private TextView titleView;
    private CircleImageView avatarView;
    private Menu actionMenu;
    /**
     * Support action mode for message selection; the adapter holds the same reference through
     * setActionMode.
     */
    private android.support.v7.view.ActionMode actionMode;

    private LinearLayout userStatusContainer;
    private View offlineStatusView;


    /**
     * Shown while a delete request runs; hideProgress or showError dismisses it.
     */
    ProgressDialog progressDialog;

    /**
     * Upstream subscription of the paging event stream; each handled event asks for exactly one
     * more.
     */
    private org.reactivestreams.Subscription subscription;
    /**
     * Created in onViewCreated and detached in onDestroyView; locked while a voice message is
     * recorded.
     */
    private ScrollButtonController messageListController;
    /**
     * Disposed in onStop; the attachment consumer checks it so an event delivered after disposal
     * is ignored.
     */
    private Disposable messagesSubscription;
    private View chatStateInfoLayout;
    private View messageInputLayout;


    /**
     * Open input panel as set by the input listeners: 0 none, 1 soft keyboard, 2 emoji panel, 3
     * attachment panel. Saved as LAST_KEYBOARD_STATE and reopened by setupKeyboard after
     * recreation.
     */
    private int keyboardState = 0;

    /**
     * Built inside setupKeyboard's posted runnable, so it is still null for callbacks that run
     * before that runnable; the back key handler checks for this.
     */
    private StateMachine inputPanelController;
    /**
     * Keyboard heights and measured flags per orientation, created in setupKeyboardListener; the
     * input listeners and setupKeyboard read it when they run.
     */
    private CounterStore keyboardHeightStore;

    /**
     * Saved first fully visible position, or -1 when nothing is to be restored; with
     * totalRecyclerItems it drives scroll restoration when pages load.
     */
    private int lastRecyclerPosition = -1;
    private int totalRecyclerItems = -1;
    private com.rockerhieu.emojicon.EmojiconsFragment emojiconFragment;


    /**
     * Keeps the preview strip in step with the sender's attachment store: type 0 clears the strip
     * and re-enables text input, type 1 rebuilds one card per item. Events are observed on the
     * main thread because they change views.
     */
    private void subscribeToLoadingState() {
        messagesSubscription = presenter
                .getMessageSender().getAttachments()
                .getSubject()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.functions.Consumer<AttachmentEvent>() {
                    @Override
                    public void accept(AttachmentEvent event) {
                        // A null event, or one delivered after onStop disposed the subscription,
                        // is dropped.
                        if(event == null || messagesSubscription.isDisposed())
                            return;

                        switch(event.getType()){
                            case 0:
                                mediaPreviewLayout.removeAllViews();
                                mediaPreviewLayout.setVisibility(View.GONE);
                                // With no attachments left the send state follows the text alone:
                                // 2 for non-blank text, 0 otherwise.
                                sendButton.setState(inputEditText.getText().toString().trim().length() > 0 ? 2 : 0);
                                setInputEnabled(true);
                                break;
                            case 1:
                                mediaPreviewLayout.removeAllViews();
                                // Each rebuilt card goes through addMediaPreviewItem, which also
                                // passes its item to the store's add and, for the first card,
                                // switches the input into attachment mode.
                                for (AttachmentItem item: event.getItems() ) {
                                    addMediaPreviewItem(item.getPath(), item.getType(), item.getId(), item.isEdited());
                                }
                                break;
                        }
                    }
                });
    }

    /**
     * Creates an empty .jpg with a random UUID prefix in the cache directory and asks a camera app
     * to write into it; the result arrives as request 2. If the file cannot be created a toast is
     * shown and no camera is started.
     */
    private void openCamera(){
        String fileName = UUID.randomUUID().toString();
        String dir = app.storage.CacheDirsHolder.getInstance().getCacheDir();
        try {
            cameraFile = File.createTempFile(fileName, ".jpg", new File(dir));
        } catch (IOException e) {
            Toast.makeText(App.getAppContext(), R.string.error_can_not_create_image_file,
                    Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes to the content URI from FileUtils instead of returning image data, so
        // cameraFile is the only handle on the photo afterwards.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileUtils.getUriForFile(cameraFile));
        startActivityForResult(intent, 2);
    }

    /**
     * Starts the in-app video recorder saving into the base storage directory, with retry allowed
     * and manual submission. The result arrives as request 3, and the path of its data URI becomes
     * a type-500 preview card.
     */
    private void openVideoCapture() {
        String pathToSaveVideo = app.storage.CacheDirsHolder.getInstance().getBaseDir();
        MaterialCamera materialCamera = new MaterialCamera(this);
        materialCamera.allowRetry(true);
        materialCamera.autoSubmit(false);
        materialCamera
                .saveDir(pathToSaveVideo);
        materialCamera.primaryColorAttr(R.attr.colorPrimary);
        materialCamera.showPortraitWarning(false);
        materialCamera.defaultToFrontFacing(false);
        // countdownSeconds(15) limits a clip to 15 seconds; the encoding bit rate is 3,000,000
        // bits per second.
        materialCamera.countdownSeconds(15.0F);
        materialCamera.videoEncodingBitRate(3000000);
        materialCamera.start(3);
    }

    /**
     * Reports each permission's current status to the callback, then either calls
     * onAllPermissionsGranted at once or asks the system for only the missing ones under
     * requestCode, whose answer arrives in onRequestPermissionsResult. Missing permissions are
     * reported as denied before any prompt appears.
     */
    private void requestPermissions(Activity activity, String[] permissions,
                                    int requestCode, PermissionHelper.MultiPermissionCallback callback) {
        ArrayList<String> permissionsForRequest = new ArrayList<>();

        for (String permission : permissions) {
            int permissionState = ContextCompat.checkSelfPermission(activity, permission);
            // -1 is PackageManager.PERMISSION_DENIED.
            if (permissionState == -1) {
                if (callback != null)
                    callback.onPermissionDenied(permission);
                permissionsForRequest.add(permission);
            } else {
                if (callback != null)
                    callback.onPermissionGranted(permission);
            }
        }
        // Example: CAMERA granted and WRITE_EXTERNAL_STORAGE missing gives one granted call, one
        // denied call and a system request for the storage permission alone.
        if(permissionsForRequest.size() == 0){
            if(callback != null)
                callback.onAllPermissionsGranted();
            return;
        }

        String[] permissionsArray =
                permissionsForRequest.toArray(new String[permissionsForRequest.size()]);
        // The fragment's own requestPermissions, so the answer is delivered to this fragment's
        // onRequestPermissionsResult.
        requestPermissions(permissionsArray, requestCode);
    }

    /**
     * Builds inputPanelController from the keyboard, emoticon and media panel states and, after
     * recreation, reopens the panel saved in keyboardState.
     */
    private void setupKeyboard(final Context context, final View v) {
        // the window token is only available once the view is attached
        v.post(new Runnable() {
            @Override
            public void run() {
                // window stays null when the fragment has no activity; the factory receives it as
                // it is.
                Window window = null;
                if (getActivity() != null)
                    window = getActivity().getWindow();
                View emoticonsBox = v.findViewById(R.id.emojicons_container);
                View mediaBox = v.findViewById(R.id.attach_container);

                KeyboardControllerFactory factory = new KeyboardControllerFactory();
                StateMachine.Builder builder = new StateMachine.Builder();
                builder.setKeyboardState(factory.createKeyboardState(context, v.getWindowToken()));
                builder.setEmoticonsState(factory.createEmoticonsState(window, emoticonsBox));
                builder.setMediaState(factory.createMediaState(window, mediaBox));
                // The controller only exists once this runnable has run, so earlier code paths
                // must allow it to be null.
                inputPanelController = builder.build();

                // Restores a panel only when one was open before recreation and getContext() is available.
                if (keyboardState != 0 && getContext() != null) {
                    int orientation = getResources().getConfiguration().orientation;

                    // With no stored height for this orientation, half the screen height is stored
                    // and marked measured before the panel is reopened. Example: a display 1920 px
                    // tall stores 960.
                    if (getActivity() != null && keyboardHeightStore.getHeight(orientation) <= 0) {
                        DisplayMetrics metrics = new DisplayMetrics();
                        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                        keyboardHeightStore.setHeight(orientation, metrics.heightPixels / 2);
                        keyboardHeightStore.setMeasured(orientation, true);
                    }

                    // Reopening the soft keyboard inside the main chat activity sets ADJUST_RESIZE
                    // so the window shrinks around it.
                    if(keyboardState == 1)
                        if (isMainChatActivity(getActivity()))
                            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

                    inputPanelController.setState(keyboardState,
                            keyboardHeightStore.isMeasured(orientation));
                }
            }
        });
    }

    /**
     * Routes taps on the emoji button, attach button and edit text into one listener that moves
     * inputPanelController and keyboardState, and adds the keyboard-close and back-key handlers.
     * orientation is captured once here, so measured flags are looked up for the orientation at
     * setup time.
     */
    private void setupInputListeners(final View root){
        final View emojiButtonView = root.findViewById(R.id.emojicon_button);
        final View attachImageView = root.findViewById(R.id.attach_image);
        final View editTextView = root.findViewById(R.id.editText);
        final int orientation = getResources().getConfiguration().orientation;

        final View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read before the panel changes, so lastVisible reflects the list as the user saw
                // it.
                final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int lastVisible = layoutManager.findLastVisibleItemPosition();

                if (v.getId() == attachImageView.getId()){
                    // The second argument tells the controller whether a real keyboard height is
                    // known for this orientation.
                    inputPanelController.setState(3, keyboardHeightStore.isMeasured(orientation));
                    keyboardState = 3;

                    // Moving focus to root keeps the edit text from reopening the soft keyboard
                    // over the panel.
                    editTextView.clearFocus();
                    root.requestFocus();
                }

                if (v.getId() == emojiButtonView.getId()) {
                    inputPanelController.setState(2, keyboardHeightStore.isMeasured(orientation));
                    keyboardState = 2;

                    // clear the buggy edit text focus
                    editTextView.clearFocus();
                    root.requestFocus();
                }

                if (v.getId() == editTextView.getId()) {
                    // While keyboardPending is still true the tap is treated as unmeasured. In the
                    // main chat activity onTouch has already cleared the flag, so only other hosts
                    // take that path, and only on the first tap.
                    inputPanelController.setState(1,
                            keyboardHeightStore.isMeasured(orientation) && !keyboardPending);
                    keyboardPending = false;

                    editTextView.requestFocus();
                    keyboardState = 1;

                }

                // When the user was at or near the bottom (lastVisible at least getItemCount() - 2, e.g. 48
                // or more for getItemCount() of 50), the scroll to getItemCount() - 1 is delayed 150 ms so it runs after
                // the panel change has resized the list.
                if (lastVisible >= layoutManager.getItemCount() - 2) {
                    editTextView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            recyclerView.scrollToPosition(layoutManager.getItemCount() - 1);
                        }
                    }, 150);
                }
            }
        };

        emojiButtonView.setOnClickListener(listener);
        attachImageView.setOnClickListener(listener);

        // On finger up it adjusts the window's soft input mode for the main chat activity, then
        // runs the shared click listener for the edit text.
        editTextView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (keyboardPending) {
                        if (isMainChatActivity(getActivity())) {
                            // An unmeasured height needs ADJUST_RESIZE so the system sizes the
                            // window; with a known height ADJUST_NOTHING leaves the window size
                            // alone.
                            if (!keyboardHeightStore.isMeasured(orientation))
                                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                            else
                                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                            // With no panel or the keyboard itself open, the mode is forced back
                            // to ADJUST_RESIZE, so ADJUST_NOTHING survives only when the emoji or
                            // attach panel is open and the height is measured.
                            if (keyboardState == 0
                                    || keyboardState == 1) {
                                keyboardState = 1;
                                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                            }

                            keyboardPending = false;
                        }
                    }

                    listener.onClick(v);

                }
                // Returning false lets the edit text still handle the touch for focus and cursor
                // placement.
                return false;
            }
        });

        ((EmojiconEditText)editTextView).setOnKeyboardClose(new EmojiconEditText.OnKeyboardCloseListener() {
            @Override
            public void onKeyboardClose() {
                // When the keyboard hides, the controller and keyboardState go back to 0; a first
                // open still pending in the main chat activity also restores ADJUST_RESIZE.
                if (keyboardPending) {
                    if (isMainChatActivity(getActivity())) {
                        getActivity().getWindow().setSoftInputMode(
                                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                        keyboardPending = false;
                    }
                }
                inputPanelController.setState(0, keyboardHeightStore.isMeasured(orientation));
                keyboardState = 0;
            }
        });

        // root must be focusable in touch mode to take focus away from the edit text and to
        // receive the back key below.
        root.setFocusableInTouchMode(true);
        root.requestFocus();
        root.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (inputPanelController == null)
                    return false;

                // Back is handled on ACTION_UP so the key is not acted on twice. With no panel
                // open it calls getActivity().finish(). Otherwise it only closes the open panel. Both cases
                // consume the key.
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    if (inputPanelController.getState() == 0) {
                        if (getActivity() != null)
                            getActivity().finish();
                        return true;
                    }

                    inputPanelController.setState(0, keyboardHeightStore.isMeasured(orientation));
                    keyboardState = 0;
                    return true;
                }
                return false;
            }
        });

    }

    /**
     * True until the first edit text tap has been handled; while it is true the keyboard is
     * treated as not yet measured.
     */
    private boolean keyboardPending = true;

    /**
     * Selects sticker collection emoticonCollection in the emoji fragment at once and fills it
     * with stickers whenever the presenter's emoticon map changes; the observer is tied to this
     * fragment's lifecycle.
     */
    private void loadEmoticons(final int emoticonCollection) {
        presenter.getEmoticons().observe(this, new Observer<Map<Map<String, String>, com.rockerhieu.emojicon.emoticon.Emoticon[]>>() {
            @Override
            public void onChanged(Map<Map<String, String>, com.rockerhieu.emojicon.emoticon.Emoticon[]> collections) {
                if(collections == null)
                    return;

                emojiconFragment.setStickers(collections, emoticonCollection);
            }
        });

        emojiconFragment.setStickersCollection(emoticonCollection);
    }

    /**
     * Registers this fragment as the text watcher, places emojiconFragment in the emojicons
     * container on tab emoticonTab, and recomputes the send state on click and on focus loss.
     */
    private void initEmojiconPanel(final View v, int emoticonTab) {
        emojiconButton = (ImageView) v.findViewById(R.id.emojicon_button);

        inputEditText.addTextChangedListener(this);
        inputEditText.setUseSystemDefault(true);
        inputEditText.setOnKeyboardClose(new EmojiconEditText.OnKeyboardCloseListener() {
            @Override
            public void onKeyboardClose() {
                hideKeyboardLayout();
            }
        });

        emojiconFragment.setEmoticonCollection(emoticonTab);


        // Committed as a child fragment, so it is restored and destroyed together with this
        // fragment.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.emojicons, emojiconFragment);
        transaction.commit();


        emojiconsContainer = (LinearLayout) v.findViewById(R.id.emojicons_container);
        // the panel is sized by the input states, which never show it (the layout, shared with the
        // group chat, starts it hidden)
        emojiconsContainer.setVisibility(View.VISIBLE);

        inputEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputEditText.keyboardOpen = true;
                // A pending attachment counts like text here: either one gives state 2.
                int state = presenter.getMessageSender().getAttachments().hasItems() || inputEditText.getText().toString().trim().length() > 0
                        ? 2
                        : 0;
                sendButton.setState(state);
            }
        });

        inputEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Only losing focus updates the send state; gaining focus leaves it unchanged.
                if (hasFocus) {
                    return;
                }

                int state = presenter.getMessageSender().getAttachments().hasItems() || inputEditText.getText().toString().trim().length() > 0
                        ? 2
                        : 0;
                sendButton.setState(state);
            }
        });
    }

    /**
     * Plays the bear animation for two seconds when SymbolChecker matches the body and message id;
     * blank bodies are skipped. A second match during the animation reuses the same view, and the
     * first timer removes it.
     */
    private void showBearForMessage(com.cylevel.youchat.message.ChatMessage message){
        String body = message.getBody();
        if(com.google.android.gms.common.util.Strings.isEmptyOrWhitespace(body))
            return;

        if(SymbolChecker.matchesSymbol(body, message.getMessageId())){
            showBearAnimation(true);
            new Handler(Looper.getMainLooper())
                    .postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showBearAnimation(false);
                        }
                    }, 2000);
        }
    }

    /**
     * Confirms deletion in a dialog. For outgoing messages a checkbox names the recipient, by
     * vCard name or else by the username from the local part of the recipient's jid. The presenter
     * receives the negation of the checkbox, so a ticked box passes false.
     */
    private void confirmDeleteMessage(Boolean isOutgoing, final ChatMessage message){
        Context ctx = getContext();
        if(ctx == null)
            return;

        View v = LayoutInflater.from(ctx).inflate(R.layout.dialog_message_delete, null);
        final CheckBox deleteForPartner = (CheckBox) v.findViewById(R.id.delete_for_checkbox);

        if(isOutgoing){
            Contact contact = VCardRepositoryProvider
                    .getRepository()
                    .findContact(message.getRecipient());

            String nickname = contact == null ? StringUtils.getUsername(XmppStringUtils.parseLocalpart(message.getRecipient())) : contact.getName();
            deleteForPartner.setText(String.format(getString(R.string.delete_dialog_for), nickname));
            deleteForPartner.setVisibility(View.VISIBLE);
        }

        new AlertDialog.Builder(ctx)
                .setView(v)
                .setPositiveButton(R.string.action_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Indeterminate and not cancelable; it stays until hideProgress or
                        // showError dismisses it.
                        progressDialog = ProgressDialog
                                .show(getContext(),
                                        getString(R.string.private_chat_delete_dialog_title),
                                        getString(R.string.private_chat_delete_dialog_wait_message),
                                        true, false);
                        presenter.deleteMessage(message, !deleteForPartner.isChecked());

                    }
                })
                .setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
        .create()
        .show();
    }

    /**
     * Adds a card for an item that has not been through the image editor.
     */
    private void addMediaPreview(String path, int messageType, int uniqueId) {
        addMediaPreviewItem(path, messageType, uniqueId, false);
    }

    /**
     * Inflates a card for one pending attachment, gives it uniqueId as its view id and stores a
     * matching AttachmentItem in the sender's attachment store. Types used in this class are 900
     * for documents, 500 for items with a play overlay and 400 for editor output. A null path adds
     * nothing.
     */
    private void addMediaPreviewItem(final String path, int messageType, int uniqueId, boolean isEdited) {
        if(path == null)
            return;

        // 900 is a document, everything else shows a media thumbnail
        final CardView cardView = (CardView) getLayoutInflater()
                .inflate(messageType == 900 ?
                        R.layout.message_file_preview_layout : R.layout.message_media_preview_layout, null);
        // The view id links the card to its attachment, so the remove button can drop the matching
        // item from the store.
        cardView.setId(uniqueId);

        View removeButton = cardView.findViewById(R.id.message_remove_button);
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.getMessageSender().getAttachments().remove(cardView.getId());

                ArrayList<String> paths = new ArrayList<>();
                paths.add(path);
                presenter.processPaths(paths);

                mediaPreviewLayout.removeView(cardView);

                // Removing the last card leaves attachment mode: the strip hides, text input
                // returns and the send state follows the text alone. Example: with an empty edit
                // text the state becomes 0.
                if (mediaPreviewLayout.getChildCount() < 1) {
                    mediaPreviewLayout.setVisibility(View.GONE);
                    sendButton.setState(inputEditText.getText().toString().trim().length() > 0
                            ? 2 : 0);
                    setInputEnabled(true);
                }
            }
        });

        if(messageType == 900) {
            TextView extensionView = (TextView) cardView.findViewById(R.id.message_media_extension);

            // The label is the text after the last dot, so report.final.pdf shows pdf; a path
            // without a dot hides the label.
            if (path.contains(".")) {
                extensionView.setText(path.substring(path.lastIndexOf(".") + 1));
                extensionView.setVisibility(View.VISIBLE);

            } else
                extensionView.setVisibility(View.GONE);

            cardView.setBackgroundResource(R.drawable.message_preview_card_background);

        } else {
            ImageView imageView = (ImageView) cardView.findViewById(R.id.message_media_icon);
            ImageView playButton = (ImageView) cardView.findViewById(R.id.message_media_play_button);
            // Only type 500 shows the play overlay.
            playButton.setVisibility(messageType == 500 ? View.VISIBLE : View.GONE);

            File file = new File(path);
            // The thumbnail is loaded only if the file exists; otherwise the image view stays as
            // inflated.
            if(file.exists()) {
                com.bumptech.glide.BitmapRequestBuilder request = Glide.with(this).load(file).asBitmap();
                request.centerCrop();
                // The signature includes the file's modification time, so Glide reloads the
                // thumbnail when the same path is rewritten, such as after editing.
                request.signature(new com.bumptech.glide.signature.MediaStoreSignature(".jpg", file.lastModified(), 1));
                request.into(imageView);
            }
        }

        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        // A 20 px right margin separates the cards.
        layoutParams.setMargins(0, 0, 20, 0);

        // The first card switches the input to attachment mode. It disables text entry, sets the
        // send state to 2 and closes any open panel. setInputEnabled(false) also empties the edit
        // text, so attachments and typed text are never sent together; its text watcher would set
        // the send state back to 0, so the state is set after it.
        if (mediaPreviewLayout.getChildCount() < 1) {
            mediaPreviewLayout.setVisibility(View.VISIBLE);
            setInputEnabled(false);
            sendButton.setState(2);
            // An open panel is closed when attachment mode starts; before setupKeyboard's runnable
            // has run the controller is null and nothing is closed.
            StateMachine controller = this.inputPanelController;
            if (controller != null && keyboardState != 0) {
                controller.setState(0, keyboardHeightStore.isMeasured(getResources().getConfiguration().orientation));
                keyboardState = 0;
            }
        }

        mediaPreviewLayout.addView(cardView, layoutParams);

        AttachmentItem.Builder builder = new AttachmentItem.Builder();
        builder.setId(uniqueId);
        builder.setPath(path);
        builder.setType(messageType);
        builder.setEdited(isEdited);

        // Cards rebuilt from a type 1 attachment event also reach this add.
        AttachmentItem item = builder.build();
        presenter.getMessageSender().getAttachments().add(item);
    }

    /**
     * Soft input mode changes in this class are applied only when the host is MainChatActivity.
     */
    private boolean isMainChatActivity(Activity activity) {
        return activity instanceof MainChatActivity;
    }

    /**
     * Restores ADJUST_RESIZE on the window and collapses the emoji container to zero height.
     */
    private void hideKeyboardLayout() {
        if (getActivity() != null)
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        ViewGroup.LayoutParams layoutParams = emojiconsContainer.getLayoutParams();
        layoutParams.height = DensityUtils.dpToPx(0.0F);
        emojiconsContainer.setLayoutParams(layoutParams);
    }

    public static PrivateChatFragment newInstance() {
        return new PrivateChatFragment();
    }

    /**
     * Hides the soft keyboard for the edit text's window and drops its focus. Does nothing when
     * getActivity() or the input service is null.
     */
    private void hideKeyboard2() {
        if(getActivity() == null)
            return;
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if(imm == null)
            return;
        imm.hideSoftInputFromWindow(inputEditText.getWindowToken(), 0);
        inputEditText.clearFocus();
        inputEditText.keyboardOpen = false;
    }

    /**
     * Switches the input bar between text mode and attachment mode. Disabling clears the text,
     * shows the send-media hint aligned right and hides the attach button; enabling puts back the
     * normal hint, left alignment and attach button.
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
     * Creates messagesList with a callback bound to adapter, so adapter must already exist. Order
     * comes from the messages' compareTo and identity from the message id.
     */
    private void setupMessageList(){
        messagesList = new android.support.v7.util.SortedList<com.cylevel.youchat.message.ChatMessage>(com.cylevel.youchat.message.ChatMessage.class,
                new android.support.v7.widget.util.SortedListAdapterCallback<com.cylevel.youchat.message.ChatMessage>(adapter) {
            @Override
            public int compare(com.cylevel.youchat.message.ChatMessage o1, com.cylevel.youchat.message.ChatMessage o2) {
                return o1.compareTo(o2);
            }

            @Override
            public boolean areContentsTheSame(com.cylevel.youchat.message.ChatMessage oldItem, com.cylevel.youchat.message.ChatMessage newItem) {
                // Always true, so re-adding a message with the same id replaces it in place
                // without a change notification; visible changes are signalled by paging events
                // that notify the holder directly.
                return true;
            }

            @Override
            public boolean areItemsTheSame(com.cylevel.youchat.message.ChatMessage item1, com.cylevel.youchat.message.ChatMessage item2) {
                return item1.getMessageId().equals(item2.getMessageId());
            }
        });
    }

    /**
     * Places the attachment panel fragment and reacts to each chosen key by checking permissions
     * or starting the matching picker. Results come back in onActivityResult under the request
     * code given here.
     */
    private void setupAttachmentMenu(){
        AttachmentFragment attachmentFragment = AttachmentFragment.newInstance();

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.attach_layout, attachmentFragment);
        transaction.commit();

        attachmentFragment.getAttachmentSelection()
                .observe(this, new Observer<AttachmentKey>() {
                    @Override
                    public void onChanged(AttachmentKey key) {

                        if(key == null)
                            return;

                        switch (key) {
                            case PHOTO:
                                // Photo capture needs both permissions; if any is missing the
                                // answer arrives as request 12, and onRequestPermissionsResult
                                // opens the camera there.
                                requestPermissions(getActivity(),
                                        new String[]{Manifest.permission.CAMERA,
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        12, new PermissionHelper.MultiPermissionCallback() {
                                            @Override
                                            public void onPermissionGranted(String permission) {}

                                            @Override
                                            public void onPermissionDenied(String permission) {}

                                            @Override
                                            public void onAllPermissionsGranted() {
                                                openCamera();
                                            }
                                        });
                                break;
                            case VIDEO:
                                // Video needs the camera and microphone; if either is missing the
                                // answer arrives as request 14.
                                requestPermissions(getActivity(),
                                        new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                                        14, new PermissionHelper.MultiPermissionCallback() {
                                            @Override
                                            public void onPermissionGranted(String permission) {}

                                            @Override
                                            public void onPermissionDenied(String permission) {}

                                            @Override
                                            public void onAllPermissionsGranted() {
                                                openVideoCapture();
                                            }
                                        });
                                break;

                            case CONTACT:
                                PickerActivity.startPickerFromFragment(PrivateChatFragment.this,
                                        PickerMode.SEND_CONTACT, new ArrayList<String>());
                                break;

                            case LOCATION:
                                // The place picker answers as request 4, and the place is sent as
                                // a location with no preview.
                                PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder();
                                try {
                                    // The location intent is built only while getActivity() is non-null. A
                                    // Play Services error shows a toast instead.
                                    if (PrivateChatFragment.this.getActivity() != null)
                                        PrivateChatFragment.this.startActivityForResult(builder.build(PrivateChatFragment.this.getActivity()),
                                                4);
                                } catch (GooglePlayServicesRepairableException
                                        | GooglePlayServicesNotAvailableException consumed) {
                                    Toast.makeText(getContext(), R.string.common_google_play_services_unsupported_text,
                                            Toast.LENGTH_SHORT).show();
                                }
                                break;

                            case GALLERY:
                                // Up to five album items, with no camera inside the picker;
                                // onActivityResult reads the result from the picker's own extras.
                                com.sangcomz.fishbun.FishBun.with(PrivateChatFragment.this)
                                        .setActionBarColor(ResourceUtils.getColor(getContext(), R.color.colorPrimary),
                                                ResourceUtils.getColor(getContext(), R.color.colorPrimaryDark))
                                        .setPickerCount(5)
                                        .setCamera(false)
                                        .startAlbum();
                                break;

                            case FILE:
                                // Document picker answering as request 11 with result_file_path;
                                // directories are filtered and hidden files are left out.
                                com.nbsp.materialfilepicker.MaterialFilePicker filePicker = new com.nbsp.materialfilepicker.MaterialFilePicker();
                                filePicker.withSupportFragment(PrivateChatFragment.this);
                                filePicker.withRequestCode(11);
                                filePicker.withFilterDirectories(true);
                                filePicker.withHiddenFiles(false);
                                filePicker.start();
                                break;

                            case FAVORITES:
                                // Returning here only leaves this callback; the observer stays
                                // registered.
                                if(getActivity() == null)
                                    return;

                                // Inside the main chat activity the chat id goes to the shared
                                // MainMenuViewModel through setBirthday instead of a new activity.
                                if(getActivity() instanceof MainChatActivity){
                                    String chatId = presenter.getChatId();
                                    ViewModelProviders.of(getActivity())
                                            .get(MainMenuViewModel.class).setBirthday(chatId);
                                    break;
                                }

                                // Elsewhere FavoritesActivity is started with the chat id under
                                // yc:chatId and answers as request 1 with a target chat id and a
                                // lifetime.
                                Intent intent = new Intent(getActivity(), FavoritesActivity.class);
                                Bundle extra = new Bundle();
                                extra.putString("yc:chatId", presenter.getChatId());
                                intent.putExtras(extra);
                                PrivateChatFragment.this.startActivityForResult(intent, 1);
                                break;

                            default:
                                break;
                        }
                    }
                });
    }

    /**
     * Creates keyboardHeightStore, seeds it with half the screen height when nothing is stored,
     * and starts a KeyboardPopup that reports height changes. Unlike setupKeyboard, the seeded
     * height is not marked measured, so a real report is still needed.
     */
    private void setupKeyboardListener(){
        this.keyboardHeightStore = new CounterStore();
        int orientation = getResources().getConfiguration().orientation;
        Activity activity = getActivity();
        if (activity != null && keyboardHeightStore.getHeight(orientation) <= 0) {
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay()
                    .getMetrics(metrics);
            keyboardHeightStore.setHeight(orientation, metrics.heightPixels / 2);
        }

        this.keyboardListener = new KeyboardHeightListener() {
            @Override
            public void onKeyboardSizeChanged(int keyboardHeight, int orientation) {
                // Before the first measurement, a height of zero or less is recorded as this
                // orientation's offset through CounterStore's static setOffset.
                if (!keyboardHeightStore.isMeasured(orientation)
                        && keyboardHeight <= 0)
                    CounterStore.setOffset(orientation, keyboardHeight);

                int lastKeyboardHeight = keyboardHeightStore.getHeight(orientation);
                // A positive height is stored when none is stored yet or it changed. Example:
                // stored 960 and reported 840 gives 840 and a measured flag; a reported 0 keeps
                // 960.
                if (keyboardHeight > 0
                        && (lastKeyboardHeight <= 0 || keyboardHeight != lastKeyboardHeight)) {
                    keyboardHeightStore.setHeight(orientation, keyboardHeight);
                    keyboardHeightStore.setMeasured(orientation, true);
                }

                // Once measured, the shared view model is told whether a keyboard is showing: true
                // for any positive height.
                if(getActivity() != null && keyboardHeightStore.isMeasured(orientation)) {
                    MainMenuViewModel viewModel = ViewModelProviders.of(getActivity())
                            .get(MainMenuViewModel.class);
                    viewModel.setMuted(keyboardHeight > 0);
                }
            }
        };

        // The popup is shown from a post on the chat frame once it is laid out; with no view yet
        // it is created but not shown here.
        keyboardWatcher = new KeyboardPopup(getActivity());
        keyboardWatcher.setListener(keyboardListener);
        keyboardWatcherClosed = false;

        if(getView() == null)
            return;

        getView().findViewById(R.id.activity_chat_main_frame)
                .post(keyboardWatcher::show);
    }

    /**
     * Subscribes to paging events on the main thread with a demand of one at a time. On subscribe
     * it copies the data source's current items into messagesList; each event type then updates
     * the list or a single bound holder.
     */
    private void subscribeToEvents(){
        presenter.getDataSource().getEventStream().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new FlowableSubscriber<PagingEvent>() {
            @Override
            public void onSubscribe(org.reactivestreams.Subscription s) {
                subscription = s;
                List<com.cylevel.youchat.message.ChatMessage> messages = presenter.getDataSource().getItems();
                // The list is reloaded on each subscribe, so it matches the data source again
                // after onStop cancelled the previous subscription.
                messagesList.clear();
                messagesList.addAll(messages);
                adapter.notifyDataSetChanged();

                s.request(1);
            }

            @Override
            public void onNext(PagingEvent pagingEvent) {
                RecyclerView.ViewHolder viewHolder;
                switch (pagingEvent.getType()){
                    case 0: {
                        // The holder is found by the same hashCode that getItemId returns as
                        // stable id; a message that is not bound is skipped and shows its changes
                        // at the next bind.
                        int msgId = pagingEvent.getItem().getMessageId().hashCode();
                        viewHolder = recyclerView.findViewHolderForItemId(msgId);
                        if(viewHolder == null)
                            break;
                        adapter.notifyItemChanged(viewHolder.getAdapterPosition());
                        break;
                    }

                    case 1: {
                        com.cylevel.youchat.message.ChatMessage message = pagingEvent.getItem();
                        // SortedList places the new message by compareTo and notifies the adapter
                        // itself.
                        messagesList.add(message);
                        showBearForMessage(message);
                        break;
                    }

                    case 2: {
                        com.cylevel.youchat.message.ChatMessage message = pagingEvent.getItem();
                        messagesList.remove(message);

                        // A removed message leaves the selection, and the forward item's
                        // visibility is re-checked against the limit of five.
                        presenter.removeFromSelection(message.getMessageId());
                        if(actionMode != null && actionMenu != null) {
                            if(presenter.getSelectedCount() > 5)
                                actionMenu.findItem(R.id.action_message_action_forward).setVisible(false);

                            else actionMenu.findItem(R.id.action_message_action_forward).setVisible(true);
                        }
                        break;
                    }

                    case 3: {
                        // A full reload; SortedList's own callbacks inform the adapter, so no
                        // extra notify is needed.
                        List<com.cylevel.youchat.message.ChatMessage> messages = presenter.getDataSource().getItems();
                        messagesList.clear();
                        messagesList.addAll(messages);
                        break;
                    }

                    case 5: {
                        // last is the size before this page, which tells the first page apart from
                        // later ones.
                        int last = messagesList.size();
                        messagesList.addAll(pagingEvent.getItems());
                        // Scroll restoration after recreation: while fewer items are loaded than
                        // were saved, another page is prefetched and the list scrolls to the top;
                        // once enough are back it scrolls to the saved position and stops.
                        // Example: saved position 120 of 200 and a first page of 50 gives 50 <
                        // 200, so loading goes on.
                        if(lastRecyclerPosition > -1) {
                            if(messagesList.size() < totalRecyclerItems){
                                presenter.getDataSource().prefetchIfNearEnd(totalRecyclerItems);
                                recyclerView.scrollToPosition(0);
                            }
                            else {
                                recyclerView.scrollToPosition(lastRecyclerPosition);
                                lastRecyclerPosition = -1;
                                totalRecyclerItems = 0;
                            }
                        }else
                        if(last == 0)
                            recyclerView.scrollToPosition(messagesList.size() - 1);

                        // Without restoration only the first page scrolls to the newest message. A
                        // saved reply id is re-applied after each page until showMessage clears
                        // it.
                        if(!StringUtils.isEmpty(replyToMessageId))
                            presenter.setReplyMessageId(replyToMessageId);

                        break;
                    }

                    case 6: {
                        // Looks up the holder whose stable id equals the event's timestamp; the
                        // status value travels in the event's position field.
                        viewHolder = recyclerView.findViewHolderForItemId(pagingEvent.getTimestamp());
                        if(viewHolder instanceof MessageViewHolder){
                            ChatItemListener itemBinder = ((MessageViewHolder) viewHolder).getListener();
                            if(itemBinder instanceof MessageCallback){
                                ((MessageCallback) itemBinder)
                                        .setStatus(pagingEvent.getPosition());
                            }
                        }
                        break;
                    }

                    case 7:
                        viewHolder = recyclerView.findViewHolderForItemId(pagingEvent.getTimestamp());
                        if(viewHolder == null)
                            break;
                        adapter.notifyItemChanged(viewHolder.getAdapterPosition());
                        break;

                    case 8: {
                        // Found by the hashCode of the event key, the same scheme as getItemId,
                        // and the key itself is the caption passed on.
                        viewHolder = recyclerView.findViewHolderForItemId(pagingEvent.getKey().hashCode());
                        if(viewHolder instanceof MessageViewHolder){
                            ChatItemListener itemBinder = ((MessageViewHolder) viewHolder).getListener();
                            if(itemBinder instanceof MessageCallback){
                                ((MessageCallback) itemBinder)
                                        .setCaption(pagingEvent.getKey());
                            }
                        }
                        break;
                    }

                    default:
                        break;
                }

                // The next event is requested only after this one is applied, so UI updates never
                // queue up here.
                subscription.request(1);
            }

            @Override
            public void onError(Throwable t) {

            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Inflates the chat layout, sets the toolbar as the support action bar, and builds the send
     * button recorder, adapter, message list, attachment menu and emoji panel. Depends on
     * presenter already being set and on getContext() being non-null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_chat, container, false);
        Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);

        setHasOptionsMenu(true);
        // The toolbar becomes the activity's support action bar; the name is shown by the custom
        // title views found below, not by the action bar title.
        if (getActivity() != null) {
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
            ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if(ab != null)
                ab.setDisplayHomeAsUpEnabled(displayHomeButton);
        }

        toolbar.findViewById(R.id.titleLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.openProfile(getContext());
            }
        });

        titleView = (TextView) toolbar.findViewById(R.id.title);
        avatarView = (CircleImageView) toolbar.findViewById(R.id.titleImageView);
        chatStatusView = (TextView) toolbar.findViewById(R.id.chat_status);

        offlineStatusView = v.findViewById(R.id.offline_status);
        userStatusContainer = (LinearLayout) v.findViewById(R.id.user_status_container);
        subTitleView = (TextView) v.findViewById(R.id.subTitle);
        ImageView statusView = (ImageView) v.findViewById(R.id.status);

        recyclerView = (RecyclerView) v.findViewById(R.id.list);
        recyclerView.setId(R.id.recycler_container);


        sendButton = (ChatSendButton) v.findViewById(R.id.sendButton);

        coordinatorLayout = v.findViewById(R.id.coordinatorLayout);
        mediaPreviewLayout = (LinearLayout) coordinatorLayout.findViewById(R.id.media_preview_layout);
        replyLayout = (CardView) coordinatorLayout.findViewById(R.id.reply_layout);
        attachButton = coordinatorLayout.findViewById(R.id.attach_image);

        inputEditText = (EmojiconEditText) v.findViewById(R.id.editText);
        // Prevents the full-screen extract editor in landscape, so the chat stays visible while
        // typing.
        inputEditText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        waitingForNetworkView = (TextView) v.findViewById(R.id.waiting_for_network_textView);

        // getContext() must be non-null here; vibrator may still be null, and each use checks it.
        final Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        // Send button callbacks cover tap to send, sending with a lifetime, and holding to record
        // a voice message. The recorder state lives in this anonymous listener and is reset at
        // each recording start.
        sendButton.setListener(new ChatSendButton.SendButtonListener() {
            private MediaRecorder recorder;
            private String outputPath;
            private CountDownTimer timer;
            private boolean maxDurationReached;
            private boolean locked;

            // One specific manufacturer and model get plain AAC; every other device gets HE_AAC.
            private int selectAudioEncoder() {
                if ("samsung".equalsIgnoreCase(Build.MANUFACTURER) && "GT-I9300".equalsIgnoreCase(Build.MODEL)) {
                    return MediaRecorder.AudioEncoder.AAC;
                } else {
                    return MediaRecorder.AudioEncoder.HE_AAC;
                }
            }

            @Override
            public void onRecordStart() {
                PrivateChatFragment.super.initAudioPlayer();

                // While a group call is active the microphone is left alone and the input bar is
                // reset.
                if(GroupCallProvider.getCallService().getCall() != null){
                    Toast.makeText(getContext(), R.string.group_call_audio_busy, Toast.LENGTH_SHORT).show();
                    sendButton.setState(0);
                    setInputEnabled(true);
                    return;
                }

                try {
                    messageListController.lock();
                    if(vibrator != null)
                        vibrator.vibrate(50);

                    // Per-recording flags start false: maxDurationReached suppresses the stop
                    // vibration and locked decides whether the file is sent.
                    maxDurationReached = false;
                    locked = false;
                    sendButton.setRemainingTime(60);
                    outputPath = app.storage.CacheDirsHolder.getInstance().getCachedLocalPath(UUID.randomUUID().toString());
                    recorder = new MediaRecorder();
                    recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                    recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                    recorder.setAudioEncoder(selectAudioEncoder());
                    // The bit rate argument is in bits per second; output is mono MPEG-4 at 44.1
                    // kHz.
                    recorder.setAudioEncodingBitRate(256);
                    recorder.setAudioChannels(1);
                    recorder.setAudioSamplingRate(44100);
                    // The recorder stops itself at 60,000 ms, matching the 60-second countdown
                    // below.
                    recorder.setMaxDuration(60000);
                    recorder.setOutputFile(outputPath);

                    recorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
                        @Override
                        public void onError(MediaRecorder mr, int what, int extra) {
                        }
                    });

                    recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                        @Override
                        public void onInfo(MediaRecorder mr, int what, int extra) {
                            if(what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                                maxDurationReached = true;

                                if(vibrator != null)
                                    vibrator.vibrate(50);
                            }
                        }
                    });

                    // A failed prepare releases the recorder and unlocks the list without starting
                    // the timer.
                    try {
                        recorder.prepare();
                    } catch (IOException e) {
                        Toast.makeText(getContext(), R.string.error_can_not_start_audio_recording, Toast.LENGTH_SHORT).show();
                        inputEditText.requestFocus();
                        emojiconButton.setEnabled(true);
                        messageListController.unlock();
                        recorder.release();
                        return;
                    }
                    recorder.start();

                    // Ticks each second to show the remaining time, and locked turns true once the
                    // shown value drops below 60. Example: 59,400 ms left rounds up to 60 and
                    // leaves it false; 58,990 ms rounds up to 59 and sets it.
                    timer = new CountDownTimer(60000, 1000) {
                        @Override
                        public void onTick(long msUntilFinished) {
                            double seconds = msUntilFinished / 1000d;
                            int remainingSeconds = (int) Math.ceil(seconds);
                            sendButton.setRemainingTime(remainingSeconds);
                            locked = remainingSeconds < 60;
                        }

                        @Override
                        public void onFinish() {
                            sendButton.setRemainingTime(0);
                        }
                    };

                    timer.start();

                    inputEditText.requestFocus();
                    emojiconButton.setEnabled(false);
                } catch (Exception e) {
                    e.printStackTrace();
                    if(timer != null)
                        timer.cancel();
                    timer = null;
                    if(recorder != null)
                        recorder.release();
                    Toast.makeText(getContext(), R.string.error_can_not_start_audio_recording, Toast.LENGTH_SHORT).show();
                    emojiconButton.setEnabled(true);
                    messageListController.unlock();
                }
            }

            @Override
            public void onRecordStop() {
                // stop() throws a RuntimeException when no valid data was recorded; then a locked
                // recording is unlocked so it is not sent, and an unlocked one's file is deleted
                // at once.
                try {
                    recorder.stop();
                } catch (Exception e) {
                    if(locked)
                        locked = false;
                    else {
                        File audioFile = new File(outputPath);
                        audioFile.delete();
                    }
                }
                recorder.release();

                if(timer != null)
                    timer.cancel();
                timer = null;

                // No stop vibration when reaching the maximum duration already vibrated.
                if(vibrator != null && !maxDurationReached)
                    vibrator.vibrate(50);

                inputEditText.requestFocus();
                emojiconButton.setEnabled(true);
                messageListController.unlock();

                // only recordings that passed the first timer tick are sent
                if(locked) {
                    presenter.getMessageSender().sendVoice(outputPath);
                    clearReply();
                } else {
                    new File(outputPath).delete();
                }
            }

            @Override
            public void onSend() {
                // Pending attachments take priority over the text field.
                boolean attachmentPresent = presenter.getMessageSender().getAttachments().hasItems();
                if(attachmentPresent)
                    presenter.getMessageSender().sendPendingAttachments();
                else {
                    String body = inputEditText.getText().toString();
                    // An empty body returns before clearReply, so the reply preview stays open.
                    if (body.length() <= 0)
                        return;

                    inputEditText.setText("");
                    presenter.getMessageSender().sendText(body, MessageLifetime.LIFETIME_OFF.getLifetime());
                }

                clearReply();
            }

            // Asks for RECORD_AUDIO and answers from the callbacks, which requestPermissions calls
            // before returning. Example: already granted gives true; missing gives false and
            // starts the system prompt, answered as request 16.
            @Override
            public boolean hasRecordPermission() {
                final boolean[] allowRecord = {false};

                requestPermissions(getActivity(), new String[]{Manifest.permission.RECORD_AUDIO}, 16,
                        new PermissionHelper.MultiPermissionCallback() {
                            @Override
                            public void onPermissionGranted(String permission) {
                                allowRecord[0] = true;
                            }

                            @Override
                            public void onPermissionDenied(String permission) {
                                allowRecord[0] = false;
                            }

                            @Override
                            public void onAllPermissionsGranted() {
                                allowRecord[0] = true;
                            }
                        });
                return allowRecord[0];
            }

            // Cancelling deletes the output file whatever stop() did.
            @Override
            public void onRecordCancel() {
                try {
                    recorder.stop();
                } catch (Exception e) {
                    if(locked)
                        locked = false;
                    else {
                        File audioFile = new File(outputPath);
                        audioFile.delete();
                    }
                }
                recorder.release();
                new File(outputPath).delete();

                if(timer != null)
                    timer.cancel();
                timer = null;

                inputEditText.requestFocus();
                emojiconButton.setEnabled(true);
                messageListController.unlock();
            }

            // The same sending rules as onSend, but a dialog picks a message lifetime first.
            @Override
            public void onSendWithLifetime() {
                if(getContext() == null)
                    return;

                // One-element array so the radio listener inside the anonymous class can set the
                // lifetime.
                final MessageLifetime[] lifetime = new MessageLifetime[1];

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(R.string.chat_delete_message_after);
                RadioGroup group = (RadioGroup) getLayoutInflater().inflate(R.layout.dialog_message_lifetime_radio_group, null);
                // Padding values are pixels.
                group.setPadding(24, 20, 36, 0);
                group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        switch (checkedId) {
                            case R.id.button_lifetime_1h:
                                lifetime[0] = MessageLifetime.LIFETIME_1H;
                                break;
                            case R.id.button_lifetime_3h:
                                lifetime[0] = MessageLifetime.LIFETIME_3H;
                                break;
                            case R.id.button_lifetime_6h:
                                lifetime[0] = MessageLifetime.LIFETIME_6H;
                                break;
                            case R.id.button_lifetime_12h:
                                lifetime[0] = MessageLifetime.LIFETIME_12H;
                                break;
                            case R.id.button_lifetime_30m:
                                lifetime[0] = MessageLifetime.LIFETIME_30MIN;
                                break;
                            default:
                                lifetime[0] = MessageLifetime.LIFETIME_OFF;
                        }
                    }
                });
                // check() fires the listener, so the lifetime starts at 30 minutes; LIFETIME_OFF
                // covers only an id not listed above.
                group.check(R.id.button_lifetime_30m);
                builder.setView(group);
                // Leaving without sending sets the send state from attachments and text again.
                builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        boolean attachmentPresent = presenter.getMessageSender().getAttachments().hasItems();
                        sendButton.setState(attachmentPresent || inputEditText.getText().toString().trim().length() > 0 ?
                                2 : 0);
                        dialog.dismiss();
                    }
                });
                builder.setPositiveButton(R.string.action_send, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (lifetime[0] == null)
                            lifetime[0] = MessageLifetime.LIFETIME_OFF;

                        boolean attachmentPresent = presenter.getMessageSender().getAttachments().hasItems();
                        if(attachmentPresent)
                            presenter.getMessageSender().sendPendingAttachments(lifetime[0].getLifetime());
                        else {
                            String body = inputEditText.getText().toString();
                            if (body.length() <= 0)
                                return;

                            inputEditText.setText("");
                            presenter.getMessageSender().sendText(body, lifetime[0].getLifetime());
                        }

                        clearReply();
                    }
                });
                // Back or an outside tap cancels the dialog, and the send state is set the same
                // way as for the cancel button.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        boolean attachmentPresent = presenter.getMessageSender().getAttachments().hasItems();
                        sendButton.setState(attachmentPresent || inputEditText.getText().toString().trim().length() > 0 ?
                                2 : 0);
                    }
                });
                builder.show();
            }
        });

        // Creates view holders and maps each message to a view type.
        com.cylevel.youchat.chat.messages.MessageAdapter viewHolderFactory = new com.cylevel.youchat.chat.messages.MessageAdapter();
        screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;

        adapter = new MessageAdapter(viewHolderFactory, presenter.getDataSource());
        // Stable ids come from getItemId(), the hashCode of each message id.
        adapter.setHasStableIds(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // Must follow the adapter's creation, because the SortedList callback holds it.
        setupMessageList();
        setupAttachmentMenu();

        // Emoji tab, sticker collection and emoticon sub-collection are restored from the keys
        // written in onSaveInstanceState(Bundle). Each defaults to 0.
        int emojiSelectedTab = 0;
        int emoticonCollection = 0;
        int emoticonSubCollection = 0;
        if(savedInstanceState != null) {
            emojiSelectedTab = savedInstanceState.getInt("yc:saved.instance.selected.tab", 0);
            emoticonCollection = savedInstanceState.getInt("yc:saved.instance.selected.stickers.collection", 0);
            emoticonSubCollection = savedInstanceState.getInt("yc:saved.instance.selected.emoticon.collection", 0);
        }

        // A new emoji fragment on every view creation; its tab and collections come from saved
        // state.
        emojiconFragment = com.rockerhieu.emojicon.EmojiconsFragment.newInstance(true, new HashMap());
        initEmojiconPanel(v, emoticonSubCollection);
        loadEmoticons(emoticonCollection);
        emojiconFragment.setSelectedTab(emojiSelectedTab);

        // The bear button sends SymbolChecker's key symbol and stays dimmed and disabled for five
        // seconds.
        final ImageView bearButton = (ImageView) v.findViewById(R.id.bear_button);
        bearButton.setClickable(true);
        bearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!bearEnabled)
                    return;

                bearEnabled = false;
                // A black filter with alpha 30 of 255 dims the icon while it is disabled.
                bearButton.setColorFilter(Color.argb(30, 0, 0, 0));
                presenter.getMessageSender()
                        .sendText(SymbolChecker.getKeySymbol(), MessageLifetime.LIFETIME_OFF.getLifetime());

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bearButton.clearColorFilter();
                        bearEnabled = true;
                    }
                }, 5000);
            }
        });

        chatStateInfoLayout = v.findViewById(R.id.chatStateInfoLayout);
        messageInputLayout = v.findViewById(R.id.messageInputLayout);

        return v;
    }

    /**
     * presenter.initialize runs before any result is handled. Only RESULT_OK results are handled
     * here. super.onActivityResult always runs afterwards.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A result that arrives with no presenter is dropped, without calling super.
        if(presenter == null)
            return;

        presenter.initialize(getContext());
        if (resultCode == Activity.RESULT_OK) {
            // Camera capture: the photo in cameraFile is resized in place and sent to the editor,
            // whose result arrives as request 10.
            if (requestCode == 2) {
                try {
                    ImageUtils.resizeInPlace(cameraFile.getAbsolutePath());
                }catch (OutOfMemoryError outOfMemoryError){
                    // continue with the original image
                }
                ArrayList<String> paths = new ArrayList<>();
                paths.add(cameraFile.getAbsolutePath());
                Intent editorIntent = ImagesEditorActivity.createEditorIntent(getContext(), paths, R.string.action_done);
                startActivityForResult(editorIntent, 10);

            } else if(requestCode == 4) {
                // The picked place is sent at once, with no preview card.
                Place place = PlacePicker.getPlace(getContext(), intent);
                presenter.getMessageSender().sendLocation(place);
                clearReply();

            } else if(requestCode == 3){
                // Video recorder result: the data URI's path becomes a type-500 card with a random
                // id below 1,000,000.
                String path = intent.getData().getPath();
                ArrayList<String> paths = new ArrayList<>();
                paths.add(path);
                int random = (int)(Math.random() * 1000000);
                addMediaPreview(path, 500, random);
                presenter.processPaths(paths);

            } else if (requestCode == 10) {
                // check response from editor activity
                ArrayList<String> images = ImagesEditorActivity.getPaths(intent);
                ArrayList<EditedImage> editedImages = ImagesEditorActivity.getEditedImages(intent);

                // Each image uses its edited path when there is one, which marks the item edited,
                // and otherwise its original path; all become type-400 cards.
                if(editedImages != null) {
                    for (EditedImage image : editedImages) {
                        String imagePath = image.getOriginalPath();
                        boolean itemEdited = false;
                        if(image.getEditedPath() != null) {
                            imagePath = image.getEditedPath();
                            itemEdited = true;
                        }

                        int random = (int)(Math.random() * 1000000);
                        addMediaPreviewItem(imagePath, 400, random, itemEdited);
                    }

                    presenter.processPaths(images);
                }

            } else if (requestCode == 1) {
                String chatId = intent.getStringExtra("yc:INTENT_SEND_FAVORITE_TO_CONTACTS");
                long lifetime = intent.getLongExtra("yc:INTENT_SEND_FAVORITE_LIFETIME", 0);

                // An empty chat id returns here, so super.onActivityResult is not called for it.
                if(StringUtils.isEmpty(chatId))
                    return;

                presenter.sendFavorite(chatId, lifetime);
                clearReply();

            } else if(requestCode == 27) {

                int resultCode_ = intent.getIntExtra(com.sangcomz.fishbun.define.Define.INTENT_RESULT_TYPE, -1);
                ArrayList<String> paths = intent.getStringArrayListExtra(com.sangcomz.fishbun.define.Define.INTENT_PATH);

                // Images go through the editor first; videos become type-500 cards directly; any
                // other result type adds nothing.
                if(resultCode_ != com.sangcomz.fishbun.define.Define.RESULT_IMAGES) {
                    if(resultCode_ == com.sangcomz.fishbun.define.Define.RESULT_VIDEOS && paths != null) {
                        for (String path : paths) {
                            addMediaPreview(path, 500, (int)(Math.random() * 1000000));
                        }
                    }
                } else {
                    Intent editorIntent = ImagesEditorActivity.createEditorIntent(getContext(), paths, R.string.action_done);
                    startActivityForResult(editorIntent, 10);
                }

            } else if(requestCode == 11){
                String file = intent.getStringExtra("result_file_path");
                // A null file path adds nothing, because addMediaPreviewItem returns on null.
                addMediaPreview(file, 900, (int)(Math.random() * 1000000));

            } else if(requestCode == 7){
                ArrayList<String> contacts = PickerActivity.getSelectedContacts(intent);
                // The picked contacts are handed to the presenter as pending ids.
                presenter.setPendingIds(contacts);

            } else if(requestCode == 8){
                // Sends each selected contact's card, each as a reply to the same message.
                for(String address : PickerActivity.getSelectedContacts(intent)){
                    String replyMessageId = presenter.getMessageSender().getReplyMessageId();
                    presenter.getMessageSender().sendContactCard(address);
                    presenter.getMessageSender().setReplyMessageId(replyMessageId);
                }
                clearReply();
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Photo request: the camera opens only when every permission in the answer is granted.
            case 12:
                // Empty arrays mean the request was interrupted, and nothing happens.
                if(permissions.length == 0)
                    break;

                for (int i = 0; i < permissions.length; i++){
                    // On the first refusal it shows a settings dialog when shouldShowRequestPermissionRationale(...) is false for
                    // that permission, otherwise a short explanation. Then it stops.
                    if(grantResults[i] == -1){
                        if(!shouldShowRequestPermissionRationale(permissions[i]))
                            showPermissionSettingsDialog(R.string.permission_explanation_camera_enable_manually);
                        else
                            Toast.makeText(getContext(), R.string.permission_explanation_camera,
                                    Toast.LENGTH_SHORT).show();

                        return;
                    }
                }

                openCamera();
                break;

            // Video request: the same checks, then the video recorder opens.
            case 14:

                if(permissions.length == 0)
                    break;

                for (int i = 0; i < permissions.length; i++){
                    if (grantResults[i] == -1){
                        if (!shouldShowRequestPermissionRationale(permissions[i]))
                            showPermissionSettingsDialog(R.string.permission_explanation_video_camera_enable_manually);
                        else
                            Toast.makeText(getContext(), R.string.permission_explanation_video_camera,
                                    Toast.LENGTH_SHORT).show();

                        return;
                    }
                }

                openVideoCapture();
                break;

            // Microphone request: a refusal is explained; a grant causes no action here.
            case 16:
                if(permissions.length == 0)
                    break;

                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] == -1) {
                        if(!shouldShowRequestPermissionRationale(permissions[0]))
                            showPermissionSettingsDialog(R.string.permission_explanation_microphone_enable_manually);
                        else
                            Toast.makeText(getContext(), R.string.permission_explanation_microphone,
                                    Toast.LENGTH_SHORT).show();

                        return;
                    }
                }
                break;
        }

        // Reached only when no refusal returned early.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Activity activity = getActivity();
        if(activity == null)
            return;

        // Uses the activity's inflater, then hides the group call item in this private chat.
        activity.getMenuInflater().inflate(R.menu.menu_chat_activity, menu);
        MenuItem callItem = menu.findItem(R.id.start_group_call);
        if(callItem != null)
            callItem.setVisible(false);
    }

    @Override
    public void onAddStickersClicked(View v) {
        startActivityForResult(new Intent(getContext(), StickerStoreCategoriesActivity.class), 5);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Date headers are drawn by an item decoration over the list.
        recyclerView.addItemDecoration(new DateHeaderDecoration(getContext()));

        // Both setups read keyboardHeightStore only when their runnable or listeners run;
        // setupKeyboardListener creates it in onActivityCreated.
        setupKeyboard(view.getContext(), view);
        setupInputListeners(view);

        presenter.initialize(getContext());
        // Created after presenter.initialize so the controller sees the initialized data source.
        // Detached in onDestroyView.
        messageListController = new ScrollButtonController(recyclerView, presenter.getDataSource(), coordinatorLayout);
        messageListController.attach();
    }

    @Override
    public void showError(final ApiError exception) {
        // May be called off the main thread, so dismissing the dialog and showing the toast are
        // posted to it.
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(progressDialog != null)
                    progressDialog.dismiss();
                Toast.makeText(getContext(), exception.getMessageResourceId(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void setPresenter(ChatPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void showMessage(ChatMessage response) {

        // The reply bar binds the replied message through a FavoriteViewHolder over replyLayout
        // and a MessageHolder chosen by message type; its cancel button clears the presenter's
        // reply id.
        View closeButton = replyLayout.findViewById(R.id.cancel_reply);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.setReplyMessageId((String) null);
            }
        });
        FavoriteViewHolder preview = new FavoriteViewHolder(replyLayout);
        preview.bindData(response);
        MessageHolder holder = MessageHolderFactory
                .create(MessageType.valueOf(response), preview);
        preview.bindItem(holder);
        // The presenter keeps the holder so clearReply can drop it later.
        presenter.setReplyHolder(holder);
        holder.bind(response);

        replyLayout.setVisibility(View.VISIBLE);
        // The saved reply id has been shown now, so loaded pages stop re-applying it.
        replyToMessageId = null;
    }

    @Override
    public void showAttachment(Contact contact) {
        // An empty avatar path shows the placeholder; a path whose file is missing leaves the
        // current image.
        titleView.setText(contact.getName());

        String id = contact.getAvatarPath();
        if (StringUtils.isEmpty(id)) {
            avatarView.setImageResource(R.drawable.ic_contact_placeholder_avatar);
        } else {
            final File file = new File(id);
            if (file.exists()) {
                com.bumptech.glide.BitmapRequestBuilder request = Glide.with(this).load(file).asBitmap();
                request.dontAnimate();
                request.signature(new com.bumptech.glide.signature.MediaStoreSignature(".jpg", file.lastModified(), 1));
                request.into(avatarView);
            }
        }
    }

    @Override
    public void onEmojiconClicked(com.rockerhieu.emojicon.emoji.Emojicon emoji) {
        com.rockerhieu.emojicon.EmojiconsFragment.input(inputEditText, emoji);
    }

    @Override
    public void onEmoticonClicked(com.rockerhieu.emojicon.emoticon.Emoticon emoticon) {
        // A sticker is sent at once and ends any reply; another tap within 500 ms is ignored.
        if (emojiEnabled) {
            presenter.getMessageSender().sendSticker(emoticon);
            clearReply();
            emojiEnabled = false;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    emojiEnabled = true;
                }
            }, 500);
        }
    }

    @Override
    public void clearReply() {
        if(presenter.getReplyHolder() != null)
            presenter.setReplyHolder((MessageHolder) null);

        replyLayout.setVisibility(View.GONE);
        replyToMessageId = null;
    }

    @Override
    public void setLoading(boolean loading) {
        // The options menu is rebuilt on each change.
        if(getActivity() != null)
            getActivity().invalidateOptionsMenu();

        // true shows the input bar and send button; false replaces them with the not-friend notice
        // and hides the emoji container.
        if(loading) {
            messageInputLayout.setVisibility(View.VISIBLE);
            sendButton.setVisibility(View.VISIBLE);
            chatStateInfoLayout.setVisibility(View.GONE);
        } else {
            messageInputLayout.setVisibility(View.GONE);
            sendButton.setVisibility(View.GONE);
            chatStateInfoLayout.setVisibility(View.VISIBLE);
            TextView textView = (TextView) chatStateInfoLayout.findViewById(R.id.chatStateTextView);
            textView.setText(R.string.private_chat_not_friend);
            emojiconsContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void showChatState(ChatState state) {
        // While the partner is composing, the typing label replaces the status row; any other
        // state shows the row only when the subtitle has text.
        switch (state) {
            case composing:
                userStatusContainer.setVisibility(View.GONE);
                chatStatusView.setVisibility(View.VISIBLE);
                break;
            default:
                chatStatusView.setVisibility(View.GONE);
                CharSequence text = subTitleView.getText();
                if(text != null && text.length() > 0) {
                    userStatusContainer.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    @Override
    public void setRefreshing(final boolean refreshing) {
        if(getActivity() == null)
            return;

        // Posted to the UI thread because callers may run on another thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                offlineStatusView.setVisibility(refreshing ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public boolean isRefreshing() {
        // Reports whether the fragment is added, not any refresh state.
        return isAdded();
    }

    /**
     * Releases the presenter before super.onPause.
     */
    @Override
    public void onPause() {
        presenter.release(getContext());
        super.onPause();
    }

    /**
     * Detaches the list controller, pauses the presenter, finishes the adapter's action mode and
     * hides the keyboard before super.onDestroyView.
     */
    @Override
    public void onDestroyView() {
        messageListController.detach();

        presenter.pause(getContext());
        if (adapter != null && adapter.getActionMode() != null)
            adapter.getActionMode().finish();

        hideKeyboard2();

        // The send sound player from onActivityCreated is released together with the view.
        if (sendSoundPlayer != null) {
            sendSoundPlayer.release();
            sendSoundPlayer = null;
        }

        super.onDestroyView();
    }

    @Override
    public void afterTextChanged(Editable s) {
        // State 0 only when there are no attachments and the trimmed text is empty.
        int state = !presenter.getMessageSender().getAttachments().hasItems() && s.toString().trim().length() <= 0
                ? 0
                : 2;
        sendButton.setState(state);
        // A stored draft is cleared once the text length differs from it. Example: draft hello
        // restored in onStart has length 5, so the draft is kept; typing a sixth character clears
        // it.
        if (!com.google.android.gms.common.util.Strings.isEmptyOrWhitespace(presenter.getDraft())
                && presenter.getDraft().length() != s.length())
            presenter.setDraft("");
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Sets up the keyboard listener, then restores the camera file, the action mode and the
     * selected ids. cameraFile is restored before the getActivity() null return, so a pending capture
     * survives even then.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupKeyboardListener();
        // MediaPlayer.create returns null when creation fails; onDestroyView checks before
        // releasing.
        sendSoundPlayer = MediaPlayer.create(getContext(), R.raw.message_send);

        if(savedInstanceState == null)
            return;

        if(savedInstanceState.containsKey("yc:filePath")) {
            final String filePath = savedInstanceState.getString("yc:filePath");
            if(filePath != null)
                cameraFile = new File(filePath);
        }

        if(getActivity() == null)
            return;

        // The action mode is restarted with the same callback and handed to the adapter, whose
        // text binders then ignore clicks.
        if(savedInstanceState.getBoolean("ACTION_MODE_ENABLED")) {
            actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);
            if (adapter != null)
                adapter.setActionMode(actionMode);
        }

        if(savedInstanceState.containsKey("yc:selectedList")){
            final ArrayList<String> ids = savedInstanceState
                    .getStringArrayList("yc:selectedList");

            // Selection is restored after the action mode, so invalidate() can refresh the forward
            // item for the restored count.
            presenter.setSelectedIds(ids);
            if(actionMode != null)
                actionMode.invalidate();
        }
    }

    /**
     * Selection action mode: offers forwarding and stops selection syncing when the mode is
     * destroyed.
     */
    private android.support.v7.view.ActionMode.Callback actionModeCallback = new android.support.v7.view.ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
            // Kept so paging removals can update the forward item while the mode is open.
            actionMenu = menu;
            mode.getMenuInflater().inflate(R.menu.menu_forward_selected, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
            // forwarding is limited to five selected messages
            if (presenter.getSelectedCount() > 5) {
                menu.findItem(R.id.action_message_action_forward).setVisible(false);
            }else {
                menu.findItem(R.id.action_message_action_forward).setVisible(true);
            }
            return true;
        }

        @Override
        public boolean onActionItemClicked(android.support.v7.view.ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_message_action_forward:
                    // Opens the contact picker in forward mode; the action mode stays open.
                    PickerActivity.startPickerFromFragment(PrivateChatFragment.this, PickerMode.FORWARD, new ArrayList<String>());
                    return true;
                default:
                    // Any other item ends the mode and drops both references.
                    mode.finish();
                    actionMode = null;
                    actionMenu = null;
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(android.support.v7.view.ActionMode mode) {
            presenter.stopSync();
        }
    };


    /**
     * Keys written here are read back in onCreate(Bundle), onActivityCreated(Bundle) and the view-creation method. The
     * chat id is needed to rebuild the presenter after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        File cameraFile = this.cameraFile;
        if(cameraFile != null)
            outState.putString("yc:filePath", cameraFile.getAbsolutePath());

        // Without a chat id onCreate has nothing to rebuild the presenter from.
        if(presenter.getChatId() != null)
            outState.putString("yc:chatId", presenter.getChatId());

        outState.putBoolean("DISPLAY_HOME_BUTTON", displayHomeButton);
        outState.putInt("LAST_KEYBOARD_STATE", keyboardState);

        MessageAdapter adapter = this.adapter;
        if(adapter != null && adapter.getActionMode() != null) {
            outState.putBoolean("ACTION_MODE_ENABLED", true);
        }

        if(presenter.isSelectionMode()) {
            outState.putStringArrayList("yc:selectedList", presenter.getSelectedIds());
        }

        com.rockerhieu.emojicon.EmojiconsFragment emojiconsFragment = this.emojiconFragment;
        if(emojiconsFragment != null) {
            outState.putInt("yc:saved.instance.selected.tab", emojiconsFragment.getSelectedTab());
            outState.putInt("yc:saved.instance.selected.stickers.collection", this.emojiconFragment.getStickersCollection());
            outState.putInt("yc:saved.instance.selected.emoticon.collection", this.emojiconFragment.getEmoticonCollection());
        }

        RecyclerView recyclerView = this.recyclerView;
        if(recyclerView != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no item fits fully, and then
            // no scroll is restored.
            outState.putInt("yc:last.recycler.position", ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
            // Compared with the loaded size after recreation to decide when enough pages are back.
            outState.putInt("yc:total.recycler.items", this.adapter.getItemCount());
        }
        if(presenter.getReplyMessageId() != null)
            outState.putString("yc:reply.to.message.id", presenter.getReplyMessageId());

    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        if(savedState == null)
            return;

        // Keys written by onSaveInstanceState; a fresh start returns above and keeps the field
        // defaults.
        displayHomeButton = savedState.getBoolean("DISPLAY_HOME_BUTTON", true);
        this.keyboardState = savedState.getInt("LAST_KEYBOARD_STATE", 0);
        String chatId = savedState.getString("yc:chatId");
        lastRecyclerPosition = savedState.getInt("yc:last.recycler.position", -1);
        totalRecyclerItems = savedState.getInt("yc:total.recycler.items", -1);

        // The presenter is rebuilt from the saved chat id: a chat facade, a delete use case, a
        // data source and two paging sessions share one display name and id. The new
        // ChatPresenterImpl is not stored here; the presenter field is filled only through
        // setPresenter.
        ChatRepository2 chatService = ServiceLocator.getChatService();
        DeleteFacade factory = ChatProvider
                .getInstance()
                .buildChat(chatService.getDisplayName(chatId), chatId);
        DeleteInteractor deleteInteractor = ChatUseCaseFactory
                .createDeleteChatUseCase(factory, factory);

        String address = chatService.getDisplayName(chatId);
        MessagePager dataSource = ChatSourceFactory.createChatSource(address, chatId, false);
        MessageFacade session = PagerFactory
                .createSession(address, chatId, dataSource);
        ChatSessionApi pagerSession = PagerFactory
                .create(getContext(), address, chatId, dataSource);
        new ChatPresenterImpl(getContext(), chatId, this, chatService, deleteInteractor, pagerSession, session, dataSource);

        this.replyToMessageId = savedState.getString("yc:reply.to.message.id", null);
    }

    @Override
    public void finishActionMode() {
        android.support.v7.view.ActionMode actionMode = this.actionMode;
        if(actionMode != null)
            actionMode.finish();

        this.actionMode = null;

        MessageAdapter adapter = this.adapter;
        if(adapter != null) {
            adapter.setActionMode((android.support.v7.view.ActionMode) null);
            // Rebinding every item updates selection checkboxes and click suppression.
            this.adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void hideProgress() {
        ProgressDialog progressDialog = this.progressDialog;
        if(progressDialog != null)
            progressDialog.dismiss();
    }

    public void setHomeButtonEnabled(boolean enabled){
        displayHomeButton = enabled;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // The up button resets keyboardState to 0 and then defers to the activity's back
            // handling.
            case android.R.id.home:
                if(getActivity() != null) {
                    this.keyboardState = 0;
                    getActivity().onBackPressed();
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onEmojiconBackspaceClicked(View emojiconBackspaceView) {
        com.rockerhieu.emojicon.EmojiconsFragment.backspace(inputEditText);
    }

    /**
     * A field so onResume passes the same instance each time; LiveData ignores a repeat observe
     * with the same observer and owner. Unlike loadEmoticons, it sets stickers without a
     * collection index.
     */
    private final Observer<Map<Map<String, String>, com.rockerhieu.emojicon.emoticon.Emoticon[]>> emoticonsObserver =
            new Observer<Map<Map<String, String>, com.rockerhieu.emojicon.emoticon.Emoticon[]>>() {
        @Override
        public void onChanged(Map<Map<String, String>, com.rockerhieu.emojicon.emoticon.Emoticon[]> collections) {
            if(collections == null)
                return;

            emojiconFragment.setStickers(collections);
        }
    };

    /**
     * Shows the waiting-for-network label while disconnected; reconnecting hides it and the
     * offline status.
     */
    private final Observer<Boolean> connectionObserver = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean connected) {
            if(connected == null)
                return;

            if(!connected)
                waitingForNetworkView.setVisibility(View.VISIBLE);
            else {
                waitingForNetworkView.setVisibility(View.GONE);
                offlineStatusView.setVisibility(View.GONE);
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        // The keyboard listener is set on the watcher again at each resume.
        keyboardWatcher.setListener(keyboardListener);

        presenter.start(getContext());

        presenter.getEmoticons().observe(this, emoticonsObserver);

        presenter.getConnectionState().observe(this, connectionObserver);

        presenter.refresh();
    }

    @Override
    public void onViewStateRestored(Bundle extras) {
        super.onViewStateRestored(extras);
        // Initialized again after view state is restored, as in onViewCreated and onStart.
        presenter.initialize(getContext());
    }

    /**
     * Subscriptions made here are cancelled in onStop. The draft is put into the edit text only when
     * it is non-empty and differs from the current text.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The watcher closed in onStop is shown again once the frame is laid out.
        if (keyboardWatcherClosed && getView() != null) {
            keyboardWatcherClosed = false;
            getView().findViewById(R.id.activity_chat_main_frame)
                    .post(keyboardWatcher::show);
        }

        presenter.initialize(getContext());
        subscribeToEvents();
        subscribeToLoadingState();

        // The attachment store is started after the loading-state subscription is in place.
        presenter.getMessageSender().getAttachments().start();

        String uncommittedBody = presenter.getDraft();
        if (uncommittedBody != null && uncommittedBody.length() > 0
                && !inputEditText.getText().toString().equals(uncommittedBody)) {
            inputEditText.setText(uncommittedBody);
        }
    }

    @Override
    public void onStop() {
        // Closes the watcher and flags it so onStart reopens it.
        keyboardWatcher.close();
        keyboardWatcherClosed = true;

        if(subscription != null)
            subscription.cancel();

        if(messagesSubscription != null && !messagesSubscription.isDisposed())
            messagesSubscription.dispose();

        // A configuration change keeps pending attachments; any other stop clears them, including
        // when the activity is gone.
        Activity activity = getActivity();
        if (activity == null || !activity.isChangingConfigurations())
            presenter.getMessageSender().getAttachments().clear();

        // The draft is saved only on a stop that is not a configuration change, with an attached
        // activity, and only when it changed.
        if(activity != null && !activity.isChangingConfigurations()) {
            String currentInput = inputEditText.getText().toString();
            if (!currentInput.equals(presenter.getDraft()))
                presenter.setDraft(currentInput);
        }

        super.onStop();
    }

    /**
     * On show, adds the animated bear image to the chat frame, loading it once per view; on hide,
     * removes it. Without a view it does nothing.
     */
    public void showBearAnimation(boolean show){
        View rootView = getView();
        if(rootView == null)
            return;

        DrawShadowFrameLayout mainFrame = (DrawShadowFrameLayout) rootView.findViewById(R.id.activity_chat_main_frame);

        if(show) {
            if(bearView == null) {
                bearView = new ImageView(getContext());
                mainFrame.addView(bearView);
                Glide
                        .with(this)
                        .load(Integer.valueOf(R.drawable.ic_ace_bear_anim))
                        .into(new com.bumptech.glide.request.target.GlideDrawableImageViewTarget(bearView));
            }

        } else
        if(bearView != null) {
            mainFrame.removeView(bearView);
            bearView = null;
        }
    }

    @Override
    public void onMyStickersClicked(View view) {
        // Opens the sticker manager with an empty update map; its answer arrives as request 6.
        Intent intent = new Intent(getContext(), MyStickersActivity.class);
        HashMap<String, String> stickers = new HashMap<>();
        intent.putExtra("PACK_REQUIRE_UPDATE", stickers);
        startActivityForResult(intent, 6);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Any non-empty text change notifies the presenter of typing.
        if (s.length() > 0) {
            presenter.onTyping();
        }
    }

    /**
     * Adapter over messagesList that binds each message through a binder from ViewHolderFactory,
     * routes clicks to selection or the popup menu and shows reply previews. Item ids are
     * hashCodes of message ids.
     */
    class MessageAdapter extends RecyclerView.Adapter<MessageViewHolder> {

        com.cylevel.youchat.chat.messages.MessageAdapter messageFactory;
        private MessagePager pager;

        /**
         * Read once when the adapter is created; used for view types and to tell outgoing messages
         * apart.
         */
        final String currentUserId = AppPreferences.getInstance().getUserKey();
        private android.support.v7.view.ActionMode actionMode;
        /**
         * True for 500 ms after Forward starts selection; binds in that window pass it to
         * setSelectionVisible.
         */
        private boolean selectingTemporarily = false;

        MessageAdapter(com.cylevel.youchat.chat.messages.MessageAdapter messageFactory, MessagePager
                                                 dataSource) {
            this.messageFactory = messageFactory;
            this.pager = dataSource;
        }

        public android.support.v7.util.SortedList<com.cylevel.youchat.message.ChatMessage> getMessages() {
            return messagesList;
        }

        @Override
        public MessageViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            return messageFactory.createViewHolder(parent, type);
        }

        @Override
        public long getItemId(int position) {
            com.cylevel.youchat.message.ChatMessage message = messagesList.get(position);
            return message.getMessageId().hashCode();
        }

        @Override
        public int getItemCount() {
            return messagesList.size();
        }

        @Override
        public int getItemViewType(int position) {
            com.cylevel.youchat.message.ChatMessage message = messagesList.get(position);
            // The view type comes from the converted message together with the current user id.
            return messageFactory.viewTypeFor(ChatMessage.loadFromRealm(message), currentUserId);
        }

        /**
         * Compares day of year and year. Example: 31 December and 1 January differ in both; the
         * same day number in two different years differs in year.
         */
        private boolean isSameDay(com.cylevel.youchat.message.ChatMessage message, com.cylevel.youchat.message.ChatMessage previous){
            Calendar messageCal = Calendar.getInstance();
            Calendar previousCal = Calendar.getInstance();
            messageCal.setTime(message.getReceivedAt());
            previousCal.setTime(previous.getReceivedAt());

            return (messageCal.get(Calendar.DAY_OF_YEAR) == previousCal.get(Calendar.DAY_OF_YEAR)
                    && messageCal.get(Calendar.YEAR) == previousCal.get(Calendar.YEAR));
        }

        /**
         * A date row appears for the first item, on a day change, or when the group id differs
         * from the previous message's.
         */
        private boolean shouldShowDate(int position){
            if(position == 0)
                return true;

            com.cylevel.youchat.message.ChatMessage message = messagesList.get(position);
            com.cylevel.youchat.message.ChatMessage previous = messagesList.get(position - 1);
            if(!isSameDay(message, previous))
                return true;

            return !message.getGroupId().equals(previous.getGroupId());
        }

        private void setSelectingTemporarily(boolean selectingTemporarily) {
            this.selectingTemporarily = selectingTemporarily;
            ThreadUtils.runDelayed(new Runnable() {
                @Override
                public void run() {
                    MessageAdapter.this.selectingTemporarily = false;
                }
            }, 500);
        }

        /**
         * In selection mode a long press toggles selection. Otherwise it opens the popup menu,
         * treating the message as outgoing when the sender's bare jid equals currentUserId.
         */
        private void bindMessageMenu(int position, BaseMessageBinder mediaBinder,
                                     ChatItemListener listener){
            ChatMessage response = ChatMessage.loadFromRealm(messagesList.get(position));
            // In selection mode the press toggles selection and invalidates the action mode so the
            // forward limit is checked again.
            if(presenter.isSelectionMode()) {
                presenter.toggleSelection(response, mediaBinder);
                mediaBinder.onItemClicked(PrivateChatFragment.this, response, true);

                if(PrivateChatFragment.this.actionMode != null)
                    PrivateChatFragment.this.actionMode.invalidate();

            } else {
                // The listener is the binder itself; its content view anchors the popup.
                View anchor = ((BaseMessageBinder) listener).getContentView();
                if(response == null)
                    return;
                showMessageMenu(anchor, response, mediaBinder,
                        XmppStringUtils.parseBareJid(response.getSender()).equals(currentUserId));
            }

        }

        /**
         * In selection mode a tap toggles selection, except on text messages; otherwise the binder
         * handles the click.
         */
        private void handleMessageClick(ChatMessage response_, BaseMessageBinder extractor){
            if(presenter.isSelectionMode()){
                if(response_ instanceof TextMessage)
                    return;

                presenter.toggleSelection(response_, extractor);
                extractor.onItemClicked(PrivateChatFragment.this, response_, true);

                if(PrivateChatFragment.this.actionMode != null)
                    PrivateChatFragment.this.actionMode.invalidate();

            } else
                extractor.onItemClicked(PrivateChatFragment.this, response_, false);
        }

        @Override
        public void onBindViewHolder(final MessageViewHolder crowd, int position) {
            // Binding a position may prefetch the next page when it is near the loaded edge.
            presenter.getDataSource().prefetchIfNearEnd(position);
            final ChatMessage response = ChatMessage.loadFromRealm(messagesList.get(position));
            ChatItemListener listener = crowd.getListener();
            if(listener == null){
                // A holder gets its binder on first bind and keeps it across rebinds.
                listener = ViewHolderFactory.create(PrivateChatFragment.this, crowd);
            }

            if(!(listener instanceof BaseMessageBinder))
                return;

            if(response == null)
                return;

            final boolean showDate = shouldShowDate(position);
            final ChatItemListener listener_ = listener;
            final BaseMessageBinder binder = (BaseMessageBinder) listener;

            // Text binders are capped at the screen width, ignore clicks while the adapter has an
            // action mode, and route long press and release into the menu and tap handlers.
            if(binder instanceof TextMessagePresenter){
                TextMessagePresenter textPresenter  = (TextMessagePresenter) binder;
                textPresenter.setMaxWidth(screenWidth);
                textPresenter.setSuppressClick(getActionMode() != null);

                final TextMessagePresenter.PressListener pressListener = new TextMessagePresenter.PressListener() {
                    @Override
                    public void onLongPress() {
                        // Uses the adapter position at press time rather than the bound position,
                        // which can be stale after inserts.
                        bindMessageMenu(crowd.getAdapterPosition(), binder, listener_);
                    }

                    @Override
                    public void onRelease() {
                        handleMessageClick(response, binder);
                    }
                };
                if(presenter.isSelectionMode())
                    crowd.itemView.setOnClickListener(view -> pressListener.onRelease());
                else
                    crowd.itemView.setOnClickListener(null);
                textPresenter.setPressListener(pressListener);
            }

            // Call buttons are disabled in selection mode, file holders play audio through this
            // fragment's playAudio, and audio holders set up the inherited player when playback
            // starts.
            if(binder instanceof CallButtonViewHolder)
                ((CallButtonViewHolder) binder).setCallEnabled(!presenter.isSelectionMode());

            else
            if(binder instanceof FileMessageHolder) {

                FileMessageHolder holder = (FileMessageHolder) binder;
                holder.setAudioConsumer(PrivateChatFragment.this::playAudio);

            } else
            if(binder instanceof AudioMessageViewHolder){
                AudioMessageViewHolder holder = (AudioMessageViewHolder) binder;
                holder.setPlayStartListener(() -> PrivateChatFragment.super.initAudioPlayer());
            }

            binder.bind(response, showDate);

            // Rows that start a date group also get the avatar and the title as subtitle.
            if(showDate) {
                binder.loadAvatar(presenter.getCaption());
                binder.setSubtitle(titleView.getText().toString());
            }

            View messageView = crowd.itemView;
            messageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleMessageClick(response, binder);
                }
            });

            messageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    bindMessageMenu(crowd.getAdapterPosition(), binder, listener_);
                    return true;
                }
            });

            // 1000 marks service notifications, which cannot be selected
            if(response.getStatus() != 1000)
                crowd.setSelectionVisible(presenter.isSelectionMode(), selectingTemporarily);

            if(response instanceof FileMessage) {
                // Files that failed to download or were not found cannot be selected.
                FileState fileState = ((FileMessage) response)
                        .getAttachment().getState();

                if(FileState.FAILED_TO_DOWNLOAD.equals(fileState)
                        || FileState.NOT_FOUND.equals(fileState))
                    crowd.setSelectionVisible(false, false);
            }

            // Checkbox and activated state both follow the presenter's selection.
            crowd.setChecked(presenter.isSelected(response));
            crowd.itemView.setActivated(presenter.isSelected(response));

            // Messages are marked read only while the fragment is resumed; binds at other times do
            // not mark them.
            if(PrivateChatFragment.this.isResumed())
                presenter.markAsRead(response);

            // The thread name holds the id of the replied message; a preview appears only when
            // that message is loaded in the data source.
            String replyId = response.getThreadName();
            if(!StringUtils.isEmpty(replyId)){
                com.cylevel.youchat.message.ChatMessage replyMessage = presenter.getDataSource().getItemById(replyId);
                if(replyMessage != null){
                    final ChatMessage repliedResponse = ChatMessage.loadFromRealm(replyMessage);
                    PreviewContract previewPresenter = crowd.getActionListener();
                    // A recycled holder's preview is reused; otherwise a legacy preview matching
                    // the replied message's type is created.
                    if(previewPresenter == null)
                        previewPresenter = PreviewFactory
                                .createLegacy(MessageType.valueOf(repliedResponse), crowd);

                    previewPresenter.bind(repliedResponse);
                    final PreviewContract previewFinal = previewPresenter;
                    crowd.replyLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            previewFinal.onPrimaryChanged(PrivateChatFragment.this,
                                    repliedResponse, presenter.isSelectionMode());
                        }
                    });
                    crowd.replyLayout.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            bindMessageMenu(crowd.getAdapterPosition(), binder, listener_);
                            return true;
                        }
                    });
                    // Returns before hideActions so the reply preview stays visible.
                    return;
                }
            }

            // No reply to show: actions are hidden and any old preview is detached.
            binder.hideActions();
            crowd.setActionListener((PreviewContract) null);
        }

        @Override
        public void onViewRecycled(MessageViewHolder holder) {
            // Recycling cancels the binder's pending task and disposes the reply preview so it no
            // longer touches this holder.
            ChatItemListener listener = holder.getListener();
            if(listener instanceof BaseMessageBinder){
                ((BaseMessageBinder) listener).cancelTask();
                PreviewContract preview = holder.getActionListener();
                if(preview != null)
                    preview.dispose();
                holder.setActionListener((PreviewContract) null);
            }
        }

        public android.support.v7.view.ActionMode getActionMode() {
            return actionMode;
        }

        void setActionMode(android.support.v7.view.ActionMode actionMode) {
            this.actionMode = actionMode;
        }

        /**
         * Six language choices, each passing the message and binder to presenter.translate; the
         * message is cast to MentionMessage.
         */
        private void showTranslateMenu(View v, final ChatMessage message, final BaseMessageBinder
                extractor){
            PopupMenu popupMenu = new PopupMenu(v.getContext(), v);
            Menu menu = popupMenu.getMenu();
            menu.add(0, 0, 0, R.string.language_english).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    presenter.translate((MentionMessage) message, extractor, Language.ENGLISH);
                    return false;
                }
            });
            menu.add(0, 0, 1, R.string.language_russian).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    presenter.translate((MentionMessage) message, extractor, Language.RUSSIAN);
                    return false;
                }
            });
            menu.add(0, 0, 2, R.string.language_japanese).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    presenter.translate((MentionMessage) message, extractor, Language.JAPANESE);
                    return false;
                }
            });
            menu.add(0, 0, 3, R.string.language_chinese_simplified).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    presenter.translate((MentionMessage) message, extractor, Language.CHINESE);
                    return false;
                }
            });
            menu.add(0, 0, 4, R.string.language_chinese_traditional)
                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            presenter.translate((MentionMessage) message, extractor, Language.CHINESE_T);
                            return false;
                        }
                    });
            menu.add(0, 0, 5, R.string.language_locale_default)
                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            presenter.translate((MentionMessage) message, extractor, Language.LOCALE);
                            return false;
                        }
                    });

            popupMenu.show();
        }

        /**
         * Applied to the favorites entry: hidden for call and headline messages, disabled for
         * outgoing messages with status below 2.
         */
        private void updateMenuItem(ChatMessage message, MenuItem item, boolean isOutgoing){
            if(message instanceof CallMessage
                    || message instanceof MucHeadlineMessage)
                item.setVisible(false);

            if(isOutgoing && message.getStatus() < 2)
                item.setEnabled(false);
        }

        /**
         * Builds the long-press menu with consecutive order values, so position equals order:
         * Delete for outgoing, Copy for mention messages, Reply, Forward, Spam for incoming,
         * Translate for mention messages, then Favorites. Example: an incoming mention message
         * gets Copy 0, Reply 1, Forward 2, Spam 3, Translate 4, Favorites 5.
         */
        private void showMessageMenu(final View v, final ChatMessage message, final BaseMessageBinder extractor, final boolean isOutgoing){
            if(message instanceof TextMessage)
                return;

            // The soft keyboard is hidden before the popup opens.
            hideKeyboard2();

            PopupMenu popupMenu = new PopupMenu(v.getContext(), v);
            Menu menu = popupMenu.getMenu();

            // Set by Forward so the dismiss listener skips stopSync while selection starts.
            final boolean[] showDispatchListener = { false };
            final boolean[] isForwardClicked = { false };

            int index;
            if(isOutgoing) {

                menu.add(0, 0, 0, R.string.action_delete)
                        .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                if (PrivateChatFragment.this.getActivity() == null)
                                    return false;

                                confirmDeleteMessage(Boolean.valueOf(isOutgoing), message);
                                return false;
                            }
                        });

                // Delete is disabled for outgoing status below 2 and for status 1000.
                if(message.getStatus() < 2
                        || message.getStatus() == 1000)
                    menu.getItem(0).setEnabled(false);

                // A file that failed to download can still be deleted; findItem(0) finds Delete,
                // the only item so far.
                if(message instanceof FileMessage){
                    ChatMessage fileResponse = (FileMessage) message;
                    if(FileState.FAILED_TO_DOWNLOAD.equals(((FileMessage) fileResponse).getAttachment().getState()))
                        menu.findItem(0).setEnabled(true);
                }
                index = 1;
            } else {
                index = 0;
            }

            boolean isText = message instanceof MentionMessage;
            if(isText) {

                menu.add(0, 0, index, R.string.action_copy)
                        .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                if (PrivateChatFragment.this.getActivity() == null)
                                    return false;

                                presenter.copyMessage(v.getContext(), message);
                                presenter.stopSync();
                                return true;
                            }
                        });
                index++;
            }

            menu.add(0, 0, index, R.string.action_reply)
                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            if (PrivateChatFragment.this.getActivity() == null)
                                return false;

                            presenter.setReplyMessageId(String.valueOf(message.getId()));
                            return false;
                        }
                    });
            index++;

            // Reply is hidden for outgoing messages with status below 2 and for status 1000.
            if((isOutgoing && message.getStatus() < 2)
                    || message.getStatus() == 1000)
                menu.getItem(index - 1).setVisible(false);

            menu.add(0, 0, index, R.string.action_forward)
                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            if (PrivateChatFragment.this.getActivity() == null)
                                return false;

                            // Forward starts selection with this message, opens the action mode,
                            // hands it to the adapter and rebinds everything to show checkboxes.
                            showDispatchListener[0] = true;
                            isForwardClicked[0] = true;
                            item.setChecked(item.isChecked());

                            setSelectingTemporarily(true);

                            presenter.toggleSelection(message, extractor);
                            PrivateChatFragment.this.actionMode = ((AppCompatActivity) PrivateChatFragment.this.getActivity())
                                    .startSupportActionMode(actionModeCallback);
                            if (adapter != null)
                                adapter.setActionMode(PrivateChatFragment.this.actionMode);
                            extractor.onItemClicked(PrivateChatFragment.this, message, true);
                            MessageAdapter.this.notifyDataSetChanged();

                            return false;
                        }
                    });
            index++;

            // Forward is disabled, not hidden, for outgoing status below 2.
            if(isOutgoing && message.getStatus() < 2)
                menu.getItem(index - 1)
                        .setEnabled(false);

            if(!isOutgoing) {
                menu.add(0, 0, index, R.string.spam_report)
                        .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                if (PrivateChatFragment.this.getActivity() == null)
                                    return false;

                                presenter.reportSpam(message, PrivateChatFragment.this.getFragmentManager());
                                presenter.stopSync();
                                return true;
                            }
                        });
                index++;
            }

            // the translate entry comes just before the favorites entry
            if(isText) {
                menu.add(0, 0, index, R.string.action_translate)
                        .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                if (PrivateChatFragment.this.getActivity() == null)
                                    return false;

                                // A ready mention message offers the language menu; otherwise it
                                // is translated straight to the device locale.
                                if (((MentionMessage) message).isReady())
                                    showTranslateMenu(v, message, extractor);
                                else
                                    presenter.translate((MentionMessage) message, extractor, Language.LOCALE);

                                presenter.stopSync();
                                return true;
                            }
                        });
                index++;
            }

            menu.add(0, 0, index, R.string.action_add_to_favorites)
                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            if (PrivateChatFragment.this.getActivity() == null)
                                return false;

                            presenter.addToFavorites(message);

                            presenter.stopSync();
                            return false;
                        }
                    });
            index++;

            // index - 1 is the favorites entry.
            updateMenuItem(message, menu.getItem(index - 1), isOutgoing);

            popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                @Override
                public void onDismiss(PopupMenu menu) {
                    // Closing the menu without Forward stops syncing; after Forward the flags are
                    // reset for the next menu.
                    if(!showDispatchListener[0] && !isForwardClicked[0]) {
                        presenter.stopSync();
                        return;
                    }

                    showDispatchListener[0] = false;
                    isForwardClicked[0] = false;
                }
            });

            popupMenu.show();

        }
    }

}
