/*
 * Lets the user edit their own profile: nickname and status text, plus an avatar picked from the
 * gallery or camera and cropped square. Phone, email and member ID are shown read-only, with copy
 * and QR-code actions. Reads and writes of the self Attachment run on
 * RealmThreads.getChatThread(), and the results are posted back to the main thread before any
 * widget is touched. A picked or captured image lives in tempImageFile until a save renames it to
 * the avatar path. The flags shouldDeleteTempFile, avatarChanged and textChanged survive
 * recreation through onSaveInstanceState and onCreateView, and decide whether that file is shown,
 * kept or deleted.
 */
package com.cylevel.youchat.setup.editprofile;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.storage.CacheDirsHolder;

import com.cylevel.youchat.App;
import com.cylevel.youchat.R;
import com.cylevel.youchat.chat.media.ImageViewActivity;
import com.cylevel.youchat.messages.paging.WorkerProvider;
import com.cylevel.youchat.messenger.domain.workers.UpdateThisVCardItem;
import com.cylevel.youchat.message.Attachment;
import com.cylevel.youchat.realmthread.RealmConsumer;
import com.cylevel.youchat.realmthread.RealmThreads;
import com.cylevel.youchat.realm.util.RealmUtil;
import com.cylevel.youchat.util.AppPreferences;
import com.cylevel.youchat.util.AvatarLoader;
import com.cylevel.youchat.util.CropImageActivity;
import com.cylevel.youchat.util.CryptUtil;
import com.cylevel.youchat.util.DeviceUtils;
import com.cylevel.youchat.util.FileUtils;
import com.cylevel.youchat.util.ImageUtils;
import com.cylevel.youchat.util.PermissionHelper;
import com.cylevel.youchat.util.ProfileCardSync;
import com.cylevel.youchat.util.ProgressBarUtils;
import com.cylevel.youchat.util.StringUtils;
import com.cylevel.youchat.util.ThreadUtils;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmModel;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Implements PopupMenu.OnMenuItemClickListener so that the avatar popup built in onCreateView
 * sends gallery and camera choices to onMenuItemClick.
 */
public class EditProfileFragment extends Fragment implements PopupMenu.OnMenuItemClickListener {

    private EditText usernameField;
    private EditText statusField;
    private TextView phoneView;
    private TextView emailView;
    private TextView memberIdView;
    private LinearLayout memberIdCopyRow;
    private ImageView avatarView;
    private View avatarProgressBar;
    private ProgressBar progressBar;
    private String avatarUrl;
    /**
     * Working file for a picked or captured image, which the cropper also writes its result into.
     * saveProfileChanges() renames it to the avatar path, and it is null when no image is pending.
     */
    private File tempImageFile;
    /**
     * Read from the launching intent's extra.first.edit flag and used only to choose the title.
     */
    private boolean firstEdit = false;
    /**
     * Set true only after a crop succeeds. Together with a non-null tempImageFile it makes a save
     * replace the avatar, and it stops bindProfile from loading the stored avatar over the
     * preview.
     */
    private boolean avatarChanged = false;
    /**
     * Set by the text watcher on any edit. When true, the async load started in onCreate leaves
     * the username field alone.
     */
    private boolean textChanged = false;
    /**
     * True means onStop() deletes the temp image. It is set false before the file is handed to an
     * outside picker, camera or cropper, so the file survives this fragment being torn down
     * meanwhile. It is kept across recreation.
     */
    private boolean shouldDeleteTempFile = true;
    private View rootView;
    /**
     * Self Attachment looked up on the Realm chat thread, and only read or changed inside
     * RealmConsumer callbacks running there.
     */
    private Attachment currentUser;
    /**
     * True while userInsertListener is registered on the whole Realm, waiting for the next change
     * before moving to a per-object listener.
     */
    private boolean listeningToUser;
    /**
     * Save action of the tablet toolbar menu. It stays null if that toolbar has no menu, and
     * updateSaveButtonState() returns early in that case.
     */
    private MenuItem saveItem;

    /**
     * True while a save is running. The back-press hook then keeps the temp file, because the
     * background rename still needs it.
     */
    private boolean saving = false;
    /**
     * Fires on any change to the Realm. It re-runs bindUserListener(), which moves listening to
     * the user object once that user is found, and then reloads the fields.
     */
    private RealmChangeListener<Realm> userInsertListener = new RealmChangeListener<Realm>() {
        @Override
        public void onChange(Realm element) {
            bindUserListener();
            refreshProfile();
        }
    };

    /**
     * Reloads the fields whenever the bound self user object changes.
     */
    private RealmChangeListener<RealmModel> userChangeListener = new RealmChangeListener<RealmModel>() {
        @Override
        public void onChange(RealmModel user) {
            refreshProfile();
        }
    };

    /**
     * Registered for the local "preferences.changed" broadcast between onStart() and onStop(),
     * because status, phone, email and member ID come from AppPreferences, not from Realm.
     */
    private BroadcastReceiver preferencesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshProfile();
        }
    };

    /**
     * Lets refreshProfile() queue at most one bind to the main thread at a time, so calls arriving
     * meanwhile are dropped. It is set on the chat thread and cleared on the main thread.
     */
    private boolean loadingProfile = false;

    /**
     * Replaces any earlier temp image with a new empty file under the cache base dir's Temp
     * folder, with a random UUID as the name prefix. On IOException it shows a toast and throws a
     * bare Exception, which every caller takes as a signal to abort silently.
     */
    private void createTempImageFile() throws Exception {
        try {
            if (tempImageFile != null && tempImageFile.exists()) {
                FileUtils.deleteFile(tempImageFile.getAbsolutePath());
            }

            String fileName = UUID.randomUUID().toString();
            File storageDir = new File(CacheDirsHolder.getInstance().getBaseDir(), "Temp");

            //noinspection ResultOfMethodCallIgnored
            storageDir.mkdirs();
            // The empty suffix gives a name with no extension. The file exists on disk once this
            // returns.
            tempImageFile = File.createTempFile(fileName, "", storageDir);
        } catch (IOException e) {
            Toast.makeText(getContext(), R.string.error_generic_could_not_create_image, Toast.LENGTH_LONG).show();
            throw new Exception();
        }
    }

    /**
     * Shows a dialog with the QR layout, then fills its ImageView with a QR code of the member ID
     * after CryptUtil encrypts it. The dialog is shown first so that findViewById and getButton
     * can reach its views. Any crypto exception dismisses the dialog and shows an error toast.
     */
    private void showMemberIdQrCode() {
        if (getContext() == null) {
            return;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(getString(R.string.me_fragment_scan_qr_code_message));
        builder.setView(R.layout.dialog_share_qrcode);
        builder.setNegativeButton(R.string.action_done, null);

        final AlertDialog dialog = builder.create();
        dialog.show();

        String memberId = AppPreferences.getInstance().getMemberId();
        try {
            String encryptedString = new CryptUtil().encrypt(memberId, "QR_CODE_KEY_PLACEHOLDER", "QR_CODE_IV_PLACEHOLDER");
            ImageView imageView = (ImageView) dialog.findViewById(R.id.qrcode_image);
            if (imageView != null) {
                imageView.setImageBitmap(net.glxn.qrgen.android.QRCode.from(encryptedString).bitmap());
            }
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException |
                InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException | UnsupportedEncodingException exception) {
            dialog.dismiss();
            Toast.makeText(getContext(), R.string.me_fragment_error_generating_qr_code, Toast.LENGTH_SHORT).show();
            return;
        }

        // getButton returns the button only after show(), which has already been called above.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Reads the trimmed field values on the main thread, then does every write on the Realm chat
     * thread through saveProfileChanges(). On success the host activity finishes with RESULT_OK.
     * On any exception, loading is cleared and a generic error toast leaves the screen open to try
     * again.
     */
    private void saveProfile() {
        // Shows the spinner, hides Save and disables both fields, so the values cannot change
        // while the background save runs.
        setLoading(true);

        final AppPreferences preferences = AppPreferences.getInstance();
        final String username = usernameField.getText().toString().trim();
        final String status = statusField.getText().toString().trim();

        RealmThreads.getChatThread().postAsync(new RealmConsumer() {
            @Override
            public void accept(Realm realm) {
                try {
                    saveProfileChanges(realm, username, status, preferences);

                    ThreadUtils.runOnMainThread(() -> {
                        setLoading(false);

                        // getActivity() may be null by the time the save completes; loading is reset before
                        // this check so the widgets recover either way.
                        if (getActivity() == null) {
                            return;
                        }

                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                    });
                } catch (Exception exception) {
                    ThreadUtils.runOnMainThread(() -> {
                        setLoading(false);
                        Toast.makeText(getContext(), R.string.error_generic, Toast.LENGTH_SHORT).show();
                    });
                }
            }
        });
    }

    /**
     * Loads the self Attachment on the chat thread, then binds it and the AppPreferences values to
     * the widgets on the main thread. The fragment is held only weakly, so a queued bind does
     * nothing once the fragment is gone or no longer added.
     */
    private void refreshProfile() {
        final WeakReference<Fragment> fragmentRef = new WeakReference<Fragment>(this);

        RealmThreads.getChatThread().postAsync(new RealmConsumer() {

            // Runs on the main thread. An empty stored status leaves the status field as it is,
            // but the username is always replaced by the stored nickname. A missing phone or email
            // shows a placeholder string instead. The avatar is reloaded only when no cropped
            // image is pending, so a preview is not overwritten.
            private void bindProfile(Attachment user) {
                final AppPreferences prefs = AppPreferences.getInstance();

                String username = user.getNickname();
                String status = prefs.getProfileStatus();
                String phoneNumber = prefs.getPhoneNumber();
                String memberId = prefs.getMemberId();
                String email = prefs.getRegisterEmail();
                if (status != null && status.length() > 0) {
                    statusField.setText(status);
                }
                if (phoneNumber == null || phoneNumber.length() == 0) {
                    phoneNumber = getString(R.string.me_fragment_no_phone);
                }
                if (email == null || email.length() == 0) {
                    email = getString(R.string.me_fragment_no_email);
                }
                usernameField.setText(username);
                memberIdView.setText(memberId);
                phoneView.setText(phoneNumber);
                emailView.setText(email);
                memberIdView.setText(memberId);

                // Puts the cursor at the end of the name; for "alice" that is position 5.
                if(usernameField != null && usernameField.getText() != null)
                    usernameField.setSelection(usernameField.getText().length());

                if (!avatarChanged) {
                    AvatarLoader.loadAvatar(avatarView, user, null);
                    avatarUrl = user.getAvatarUrl();
                }
            }

            @Override
            public void accept(Realm realm) {
                final Attachment user = RealmUtil.getOrCreateSelfAttachment(realm);
                // Drops this refresh while an earlier bind is still queued. Since bindProfile
                // reads AppPreferences at the moment it runs, that queued bind still shows the
                // preference values current then.
                if(loadingProfile)
                    return;
                loadingProfile = true;

                ThreadUtils.postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        Fragment f = fragmentRef.get();
                        // Cleared before the detached check, so a skipped bind does not block
                        // every later refresh.
                        loadingProfile = false;
                        if(f == null || !f.isAdded()) {
                            return;
                        }

                        bindProfile(user);

                        loadingProfile = false;
                    }
                });
            }
        });
    }

    /**
     * Enables Save only when the trimmed username has 3 to 30 characters; for example, "  al  "
     * trims to "al" (2 characters) and disables it. With a valid username, the username field
     * shows a check icon. The status field shows one only for 1 to 120 characters, but an empty
     * status does not block saving.
     */
    private void updateSaveButtonState() {
        if(saveItem == null)
            return;

        String username = usernameField.getText().toString().trim();
        String status = statusField.getText().toString().trim();

        if (username.length() < 3 || username.length() > 30) {
            usernameField.setCompoundDrawables(null, null, null, null);
            statusField.setCompoundDrawables(null, null, null, null);
            saveItem.setEnabled(false);
        } else {
            Drawable validIcon = getResources().getDrawable(R.drawable.ic_text_edit_valid);
            usernameField.setCompoundDrawablesWithIntrinsicBounds(null, null, validIcon, null);

            if (status.length() > 0 && status.length() <= 120) {
                Drawable validStatusIcon = getResources().getDrawable(R.drawable.ic_text_edit_valid);
                statusField.setCompoundDrawablesWithIntrinsicBounds(null, null, validStatusIcon, null);
            } else {
                statusField.setCompoundDrawables(null, null, null, null);
            }

            saveItem.setEnabled(true);
        }
    }

    /**
     * Runs on the chat thread. Only a changed nickname or status is written, each with a new
     * version from System.currentTimeMillis(), so an unchanged value keeps its old version. After
     * the attachment and preferences are stored, the profile is marked unsynced and an
     * UpdateThisVCardItem for the user key is enqueued.
     */
    private void saveProfileChanges(Realm realm, String username, String status, AppPreferences preferences) {
        Attachment user = RealmUtil.getOrCreateSelfAttachment(realm);
        if (!username.equals(user.getNickname())) {
            user.setNickname(username);
            user.setNicknameVersion(System.currentTimeMillis());
        }

        if (!status.equals(preferences.getProfileStatus())) {
            preferences.setProfileStatus(status);
            preferences.setProfileStatusVersion(System.currentTimeMillis());
        }

        // Taken only after a successful crop whose temp file still exists. renameFile moves it to
        // this member's avatar path, and a null or empty result leaves the stored avatar
        // untouched.
        if (avatarChanged && tempImageFile != null) {
            String memberId = AppPreferences.getInstance().getMemberId();
            String destinationPath = CacheDirsHolder.getInstance().getAvatarPath(memberId);
            String resultPath = FileUtils.renameFile(tempImageFile.getAbsolutePath(), destinationPath);
            if (!StringUtils.isNullOrEmpty(resultPath)) {
                // The remote avatar URL is cleared and replaced by the local path, the thumbnail
                // bytes and a new version.
                user.setAvatarUrl(null);
                user.setAvatar(ImageUtils.getThumbnailBytes(destinationPath));
                user.setAvatarPath(destinationPath);
                user.setAvatarVersion(System.currentTimeMillis());

                // Evicts any cached image at the new path, so the image loader does not show an
                // older avatar saved there.
                ImageUtils.clearCache("file://" + resultPath);
                ProfileCardSync.saveAvatarFile(memberId, user.getAvatar());
            }
        }

        RealmUtil.saveAttachment(realm, user);

        // Marks the profile unsynced before saveAll() persists the preferences, then queues the
        // vCard update for the user key.
        preferences.setProfileSynced(false);
        preferences.saveAll();
        UpdateThisVCardItem vCardItem = UpdateThisVCardItem.create(preferences.getUserKey());
        WorkerProvider.getMessageWorker().enqueue(vCardItem);
        App.getCacheManager().trackProfileEdit();
    }

    /**
     * Also records saving for the back-press hook. saveItem must be non-null here because it is
     * dereferenced without a check.
     */
    private void setLoading(boolean loading) {
        saving = loading;

        if (loading) {
            progressBar.setVisibility(View.VISIBLE);
            saveItem.setVisible(false);
        } else {
            progressBar.setVisibility(View.GONE);
            saveItem.setVisible(true);
        }

        usernameField.setEnabled(!loading);
        statusField.setEnabled(!loading);
    }

    /**
     * Two-step binding, run on the chat thread. It looks up the self Attachment by user key first,
     * then by the stored user name. When listeningToUser is false, the Realm-wide
     * userInsertListener is added and the flag set, even if the user already exists. The next
     * call, made after a Realm change, removes that listener once the user is found and attaches
     * userChangeListener to the user object instead.
     */
    private void bindUserListener() {
        // Read on the main thread and captured for the fallback lookup.
        final String username = AppPreferences.getInstance().getUserName();
        RealmThreads.getChatThread().postAsync(new RealmConsumer() {
            @Override
            public void accept(Realm realm) {
                currentUser = realm.where(Attachment.class).equalTo("username", AppPreferences.getInstance().getUserKey()).findFirst();
                if (currentUser == null) {
                    currentUser = realm.where(Attachment.class).equalTo("username", username).findFirst();
                }
                if (currentUser != null && listeningToUser) {
                    realm.removeChangeListener(userInsertListener);

                    currentUser.addChangeListener(userChangeListener);
                    listeningToUser = false;
                } else {
                    realm.addChangeListener(userInsertListener);
                    listeningToUser = true;

                }
            }
        });
    }

    /**
     * Also clears shouldDeleteTempFile so that onStop() does not repeat the deletion, and nulls the
     * field so a later save ignores the avatar.
     */
    private void deleteTempFile() {
        shouldDeleteTempFile = false;
        if (tempImageFile != null) {
            //noinspection ResultOfMethodCallIgnored
            tempImageFile.delete();
            tempImageFile = null;
        }
    }

    private void showTempAvatar() {
        String fixedUri = "file://" + tempImageFile.getAbsolutePath();
        ImageUtils.clearCache(fixedUri);
        ImageUtils.getImageLoader().displayImage(fixedUri, avatarView, ImageUtils.createDisplayOptions(false), null);
        avatarUrl = fixedUri;
    }

    public static EditProfileFragment newInstance() {
        return new EditProfileFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_tablet_edit_profile, container, false);
        avatarView = (ImageView) rootView.findViewById(R.id.imageView);
        avatarProgressBar = rootView.findViewById(R.id.avatarProgressBar);
        usernameField = (EditText) rootView.findViewById(R.id.username);
        statusField = (EditText) rootView.findViewById(R.id.status);
        phoneView = (TextView) rootView.findViewById(R.id.phoneNumber);
        emailView = (TextView) rootView.findViewById(R.id.email);
        memberIdView = (TextView) rootView.findViewById(R.id.memberId);
        memberIdCopyRow = (LinearLayout) rootView.findViewById(R.id.member_id_copy);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);

        ProgressBarUtils.tintProgressBar(progressBar);

        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        // The title follows extra.first.edit: the create-profile title on a first edit, otherwise
        // the edit title.
        if(getActivity() != null) {
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);

            Bundle extras = getActivity().getIntent().getExtras();
            if (extras != null) {
                firstEdit = extras.getBoolean("extra.first.edit", false);
            }
            if (firstEdit) {
                getActivity().setTitle(R.string.profile_create_title);
            } else {
                getActivity().setTitle(R.string.profile_edit_title);
            }
        }

        // Reset on each view creation. A saved value then overrides it, so an outside app still
        // running for this screen keeps its file.
        shouldDeleteTempFile = true;
        if (savedInstanceState != null) {
            String tempFile = savedInstanceState.getString("temp_file");
            if (!TextUtils.isEmpty(tempFile)) {
                tempImageFile = new File(tempFile);
            }
            shouldDeleteTempFile = savedInstanceState.getBoolean("should_delete_temp_file", true);
            avatarChanged = savedInstanceState.getBoolean("profile_avatar_changed", false);
            textChanged = savedInstanceState.getBoolean("profile_text_changed", false);

            String phoneNumber = savedInstanceState.getString("phone_number");
            String memberId = savedInstanceState.getString("member_id");
            String email = savedInstanceState.getString("email");

            // An empty saved value falls back to the placeholder text.
            if (phoneNumber == null || phoneNumber.length() == 0) {
                phoneNumber = getString(R.string.me_fragment_no_phone);
            }
            if (email == null || email.length() == 0) {
                email = getString(R.string.me_fragment_no_email);
            }

            emailView.setText(email);
            phoneView.setText(phoneNumber);
            memberIdView.setText(memberId);
        } else {
            refreshProfile();
        }

        // Any text change sets textChanged, which stops onCreate(Bundle) from overwriting the username
        // with the stored one. A programmatic setText fires it as well.
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                textChanged = true;
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateSaveButtonState();
            }
        };
        usernameField.addTextChangedListener(watcher);
        statusField.addTextChangedListener(watcher);

        // This toolbar carries the save menu. Its navigation icon opens avatar selection: a
        // gallery or camera popup when the device has a camera, otherwise the gallery chooser
        // directly.
        Toolbar t = (Toolbar) rootView.findViewById(R.id.tablet_edit_profile_toolbar);
        t.inflateMenu(R.menu.menu_profile_edit_activity);
        t.setNavigationIcon(R.drawable.baseline_add_photo_alternate_24);
        final PopupMenu popupMenu = new PopupMenu(getContext(), t);
        popupMenu.inflate(R.menu.menu_edit_avatar_popup);
        popupMenu.setOnMenuItemClickListener(this);
        if(DeviceUtils.hasCamera()) {
            t.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    popupMenu.show();
                }
            });
        } else {
            t.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pickFromGallery();
                }
            });
        }

        Menu menu = t.getMenu();
        // With no menu, saveItem stays null and Save is never wired.
        if(menu != null) {
            saveItem = menu.findItem(R.id.action_save);
            saveItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    saveProfile();
                    return true;
                }
            });
        }

        rootView.findViewById(R.id.memberIdQRCode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMemberIdQrCode();
            }
        });

        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the full view only when there is a URI to show, with a scale-up animation
                // from the avatar's bounds.
                if (!StringUtils.isNullOrEmpty(avatarUrl)) {
                    Intent intent = ImageViewActivity.createIntent(avatarUrl);
                    ActivityOptions options = ActivityOptions.makeScaleUpAnimation(avatarView, 0, 0, avatarView.getWidth(), avatarView.getHeight());
                    view.getContext().startActivity(intent, options.toBundle());
                }
            }
        });

        setupReferrerCopy();
        // Copies whatever the member ID view currently shows, which may be the text restored from
        // saved state.
        memberIdCopyRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Context context = getContext();
                if (context == null) {
                    return;
                }

                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard == null) {
                    return;
                }

                ClipData clip = ClipData.newPlainText("label", memberIdView.getText());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(context, R.string.me_fragment_member_id_copied_message, Toast.LENGTH_SHORT).show();
            }
        });

        // Sets the first Save and icon state, since the watcher only reacts to later text changes.
        updateSaveButtonState();

        return rootView;
    }

    /**
     * Request code 1 is the gallery chooser, 2 the camera and 1234 the square cropper. Both
     * successful picks go to CropImageActivity with the temp file as output, and only the crop
     * result sets avatarChanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            Intent cropIntent = null;
            switch (requestCode) {
                case 1:
                    try {
                        // A gallery pick gets a fresh temp file as the crop destination, while the
                        // picked URI stays the source.
                        createTempImageFile();
                    } catch (Exception e) {
                        return;
                    }
                    // Keeps the file if this fragment is torn down while the cropper runs.
                    shouldDeleteTempFile = false;
                    Uri selectedImage = data.getData();

                    String fixedUri = "file://" + tempImageFile.getAbsolutePath();
                    cropIntent = CropImageActivity.createSquareCropIntent(String.valueOf(selectedImage), fixedUri, getContext());
                    startActivityForResult(cropIntent, 1234);

                    break;
                case 2:
                    shouldDeleteTempFile = false;
                    // The camera already wrote into tempImageFile, so the same URI serves as both
                    // the crop source and the crop destination.
                    fixedUri = "file://" + tempImageFile.getAbsolutePath();
                    cropIntent = CropImageActivity.createSquareCropIntent(fixedUri, fixedUri, getContext());
                    startActivityForResult(cropIntent, 1234);

                    break;
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            switch (requestCode) {
                // A cancelled gallery pick made no temp file, so any earlier cropped image stays
                // pending.
                case 1:
                    break;
                case 2:
                    // Deletes the temp file made for the cancelled shot. Any earlier pending image
                    // was already replaced when createTempImageFile ran.
                    deleteTempFile();
                    break;
            }
        }

        // Checked apart from the switch above, since 1234 matches neither case there. A failed or
        // cancelled crop discards the pending image, resets avatarChanged and shows the stored
        // avatar again.
        if (requestCode == 1234) {
            if (resultCode == Activity.RESULT_OK) {
                avatarChanged = true;

                showTempAvatar();
            } else {
                avatarChanged = false;
                deleteTempFile();
                // Looks up the self user on the chat thread, then shows its stored avatar again on
                // the main thread.
                RealmThreads.getChatThread().postAsync(new RealmConsumer() {
                    @Override
                    public void accept(Realm realm) {
                        Attachment user = RealmUtil.getOrCreateSelfAttachment();
                        ThreadUtils.runOnMainThread(() -> {
                            AvatarLoader.loadAvatar(avatarView, user, avatarProgressBar);
                            avatarUrl = user.getAvatarUrl();
                        });
                    }
                });
            }
        }
    }

    /**
     * Creates the destination temp file and passes its URI from FileUtils as EXTRA_OUTPUT, so the
     * camera app writes the full image into that file.
     */
    private void launchCamera() {
        try {
            createTempImageFile();
        } catch (Exception e) {
            return;
        }

        // Cleared only once the file exists, so a failed creation leaves the flag as it was.
        shouldDeleteTempFile = false;
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileUtils.getUriForFile(tempImageFile));
        startActivityForResult(takePictureIntent, 2);
    }

    /**
     * The camera launches only when every requested permission is granted. Single grants and
     * denials are ignored here.
     */
    private void requestCameraPermission() {
        PermissionHelper.requestCameraAndStoragePermissions(getActivity(), new PermissionHelper.MultiPermissionCallback() {
            @Override
            public void onAllPermissionsGranted() {
                launchCamera();
            }

            @Override
            public void onPermissionGranted(String permission) {
            }

            @Override
            public void onPermissionDenied(String permission) {
            }
        });
    }

    /**
     * No temp file is made yet, since the gallery result creates one. The flag is cleared now so
     * that onStop() does not delete a pending cropped image while the chooser covers this screen.
     */
    private void pickFromGallery() {
        shouldDeleteTempFile = false;
        Intent photoPickerIntent = new Intent();
        photoPickerIntent.setType("image/*");
        photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(photoPickerIntent, getString(R.string.action_select_image)), 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 12 is handled here; a denial leaves the camera unused.
        if (requestCode == 12) {
            PermissionHelper.handleCameraStorageResult(getActivity(), permissions, grantResults, new PermissionHelper.PermissionResultCallback() {
                @Override
                public void onGranted() {
                    launchCamera();
                }

                @Override
                public void onDenied() {
                }
            });
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TabletEditProfileActivity.attachInterceptor(this, new TabletEditProfileActivity.BackPressInterceptor() {
            @Override
            public boolean intercept() {
                if(!saving) {
                    deleteTempFile();
                }
                return false;
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        RealmThreads.getChatThread().postAsync(new RealmConsumer() {
            @Override
            public void accept(Realm realm) {
                final Attachment user = RealmUtil.getOrCreateSelfAttachment();
                ThreadUtils.postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (avatarChanged && tempImageFile != null) {
                            showTempAvatar();
                        } else {
                            AvatarLoader.loadAvatar(avatarView, user, avatarProgressBar);
                            avatarUrl = user.getAvatarUrl();
                        }
                        if (!textChanged && user != null) {
                            String username = user.getNickname();
                            usernameField.setText(username);
                            if(username != null)
                                usernameField.setSelection(username.length());
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (tempImageFile != null) {
            outState.putString("temp_file", tempImageFile.getAbsolutePath());
        }

        outState.putBoolean("should_delete_temp_file", shouldDeleteTempFile);
        outState.putBoolean("profile_avatar_changed", avatarChanged);
        outState.putBoolean("profile_text_changed", textChanged);

        // String.valueOf stores the text as shown, placeholders included.
        outState.putString("member_id", String.valueOf(memberIdView.getText()));
        outState.putString("phone_number", String.valueOf(phoneView.getText()));
        outState.putString("email", String.valueOf(emailView.getText()));

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();

        if (getContext() != null) {
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(preferencesReceiver, new IntentFilter("preferences.changed"));
        }

        bindUserListener();
    }

    @Override
    public void onStop() {
        // Deletes the temp image unless an outside picker, camera or cropper still needs it.
        if (shouldDeleteTempFile) {
            deleteTempFile();
        }

        if (getContext() == null) {
            return;
        }

        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(preferencesReceiver);

        // currentUser was obtained on the Realm thread, and Realm objects may only be used on
        // their own thread, so the listeners are removed there.
        RealmThreads.getChatThread().postAsync(new RealmConsumer() {
            @Override
            public void accept(Realm realm) {
                realm.removeChangeListener(userInsertListener);
                listeningToUser = false;
                if (currentUser != null) {
                    currentUser.removeChangeListener(userChangeListener);
                    currentUser = null;
                }
            }
        });

        super.onStop();
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.action_gallery:
                pickFromGallery();
                return true;
            case R.id.action_camera:
                requestCameraPermission();
                return true;

        }

        return false;
    }

    /**
     * Hides the referral row when there is no clipboard service or no stored referral link;
     * otherwise a tap copies the link and shows a toast. rootView must already be inflated, so
     * this runs from onCreateView.
     */
    public void setupReferrerCopy() {
        final Context context = getContext();
        if (context == null) {
            return;
        }

        final ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        View copyRow = rootView.findViewById(R.id.referrer_link_copy);

        if (clipboard == null) {
            copyRow.setVisibility(View.GONE);
            return;
        }

        final String referrerLink = AppPreferences.getInstance().getReferrerLink();
        if (!StringUtils.isNullOrEmpty(referrerLink)) {
            copyRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ClipData clip = ClipData.newPlainText("label", referrerLink);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(context, R.string.me_fragment_referral_link_copied_message, Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            copyRow.setVisibility(View.GONE);
        }
    }
}
