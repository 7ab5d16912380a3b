/*
 * Lets the user edit their own nickname, status text and avatar, and saves the changes. The stored
 * profile is read and written on the chat Realm thread, and each UI update is posted back to the
 * main thread. A new avatar goes through a gallery pick (request 1) or a camera capture (request
 * 2), then a square crop (request 1234) that writes into tempFile, which is previewed until save.
 * On save, the cropped file is moved to the member's avatar path, the profile and preferences are
 * updated and a vCard update is queued. tempFile, shouldDeleteTempFile and avatarChanged are kept
 * across recreation through the saved instance state.
 */
package com.cylevel.youchat.setup;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Toast;

import com.gordonwong.materialsheetfab.MaterialSheetFab;
import com.gordonwong.materialsheetfab.MaterialSheetFabEventListener;
import com.cylevel.youchat.App;
import com.cylevel.youchat.R;
import com.cylevel.youchat.base.BaseActivity;
import com.cylevel.youchat.message.Attachment;
import com.cylevel.youchat.realmthread.RealmConsumer;
import com.cylevel.youchat.realmthread.RealmThreads;
import com.cylevel.youchat.messages.paging.WorkerProvider;
import com.cylevel.youchat.messenger.domain.workers.UpdateThisVCardItem;
import com.cylevel.youchat.realm.util.RealmUtil;
import com.cylevel.youchat.util.AppPreferences;
import com.cylevel.youchat.util.AvatarLoader;
import com.cylevel.youchat.util.CropImageActivity;
import com.cylevel.youchat.util.DeviceUtils;
import com.cylevel.youchat.util.FileUtils;
import com.cylevel.youchat.util.ImageUtils;
import com.cylevel.youchat.util.KeyboardUtils;
import com.cylevel.youchat.util.PermissionHelper;
import com.cylevel.youchat.util.ProfileCardSync;
import com.cylevel.youchat.util.ProgressBarUtils;
import com.cylevel.youchat.util.StringUtils;
import com.cylevel.youchat.util.ThreadUtils;
import com.cylevel.youchat.view.AnimatableFab;
import app.storage.CacheDirsHolder;

import io.realm.Realm;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class ProfileEditActivity extends BaseActivity {

    /**
     * True from the start of saveProfile until its result reaches the main thread; while it is
     * set, onBackPressed ignores the back key.
     */
    private boolean saving = false;
    /**
     * Read from the "extra.first.edit" extra; it picks the screen title and relabels the save
     * action as Done.
     */
    private boolean firstEdit = false;
    /**
     * Set only when the crop returns OK. It decides whether save moves tempFile into place and
     * whether a reload shows tempFile instead of the stored avatar.
     */
    private boolean avatarChanged = false;
    /**
     * Cleared before each external picker, camera or crop activity is started, so onDestroy does
     * not delete a file that activity is still writing or that the crop will return.
     */
    private boolean shouldDeleteTempFile = true;
    /**
     * Camera output and crop destination, created under the cache "Temp" directory.
     */
    private File tempFile;
    /**
     * Cleared while the photo sheet is open, so scrolling can hide the FAB but never bring it back
     * over the sheet.
     */
    private boolean fabAutoShow = true;

    private ScrollView scrollView;
    private ImageView avatarView;
    private View avatarProgress;
    private EditText usernameEdit, statusEdit;
    private ProgressBar progressBar;
    private MenuItem saveMenuItem;

    private AnimatableFab photoFab;
    private MaterialSheetFab fabSheet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_edit);

        // The posted UI block reads fields that are assigned further down in onCreate, so it must
        // not run before onCreate has finished.
        RealmThreads.getChatThread().postAsync(new RealmConsumer() {
            @Override
            public void accept(Realm realm) {
                Attachment profile = RealmUtil.getOrCreateSelfAttachment();

                ThreadUtils.runOnMainThreadLater(new Runnable() {
                    @Override
                    public void run() {
                        String username = profile.getNickname();
                        usernameEdit.setText(username);
                        if (username != null) {
                            // Moves the caret to the end of the loaded nickname; a null nickname
                            // leaves it where it is.
                            usernameEdit.setSelection(username.length());
                        }

                        // After recreation with a cropped but unsaved image, the restored temp
                        // file is shown instead of the stored avatar.
                        if (avatarChanged && tempFile != null) {
                            refreshAvatarPreview();
                        } else {
                            AvatarLoader.loadAvatar(avatarView, profile, avatarProgress);
                        }
                    }
                });
            }
        });

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            firstEdit = extras.getBoolean("extra.first.edit", false);
        }
        setTitle(firstEdit ? R.string.profile_create_title : R.string.profile_edit_title);

        // Starts as true on a fresh launch; a recreated instance takes the saved value on the next
        // lines.
        shouldDeleteTempFile = true;
        if (savedInstanceState != null) {
            String tempFilePath = savedInstanceState.getString("temp_file");
            if (!TextUtils.isEmpty(tempFilePath)) {
                tempFile = new File(tempFilePath);
            }
            shouldDeleteTempFile = savedInstanceState.getBoolean("should_delete_temp_file", true);
            avatarChanged = savedInstanceState.getBoolean("profile_avatar_changed", false);
        }

        scrollView = (ScrollView) findViewById(R.id.scrollView);
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // Example: a 600 px avatar at density 2 gives a threshold of 600 - 100 = 500, so
                // scrollY 499 shows the FAB and 500 hides it.
                int scrollY = scrollView.getScrollY();

                // The FAB hides once the scroll reaches the avatar height minus 50dp. While
                // fabAutoShow is false, scrolling only ever hides it.
                if (fabAutoShow && scrollY < (avatarView.getHeight() - DeviceUtils.dpToPx(50.0F))) {
                    showFab();
                } else {
                    hideFab();
                }
            }
        });
        avatarView = (ImageView) findViewById(R.id.imageView);
        avatarProgress = findViewById(R.id.avatarProgressBar);
        usernameEdit = (EditText) findViewById(R.id.username);
        statusEdit = (EditText) findViewById(R.id.status);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        ProgressBarUtils.tintProgressBar(progressBar);

        AppPreferences prefs = AppPreferences.getInstance();
        statusEdit.setText(prefs.getProfileStatus());

        // One watcher serves both fields, and only afterTextChanged does anything: it revalidates
        // after every edit.
        TextWatcher bundledTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateSaveButtonState();
            }
        };
        usernameEdit.addTextChangedListener(bundledTextWatcher);
        statusEdit.addTextChangedListener(bundledTextWatcher);

        photoFab = (AnimatableFab) findViewById(R.id.photoFab);

        // With a camera, the FAB opens a sheet that offers gallery or camera; without one, the FAB
        // opens the gallery picker directly.
        if (DeviceUtils.hasCamera()) {
            View sheetView = findViewById(R.id.fab_sheet);
            View overlay = findViewById(R.id.overlay);
            fabSheet = new MaterialSheetFab<>(photoFab, sheetView, overlay, -1, -1);

            ListView list = (ListView) findViewById(R.id.list);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Row 0 is the gallery and row 1 is the camera; the sheet is hidden after any
                    // row is tapped.
                    if (position == 0) {
                        pickImageFromGallery();
                    } else if (position == 1) {
                        requestCameraPermission();
                    }

                    fabSheet.hideSheet();
                }
            });

            fabSheet.setEventListener(new MaterialSheetFabEventListener() {
                @Override
                public void onSheetHidden() {
                    fabAutoShow = true;
                    super.onSheetHidden();
                }

                @Override
                public boolean onShowSheet() {
                    // Blocks scroll-driven showing while the sheet is open and hides the keyboard
                    // so it does not cover the sheet.
                    fabAutoShow = false;
                    KeyboardUtils.hideKeyboard(ProfileEditActivity.this);
                    return true;
                }
            });
        } else {
            photoFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pickImageFromGallery();
                }
            });
        }

        // The menu does not exist yet at this point, so this call returns early;
        // onCreateOptionsMenu runs the check again once saveMenuItem is set.
        updateSaveButtonState();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_profile_edit_activity, menu);
        saveMenuItem = menu.findItem(R.id.action_save);
        if (this.firstEdit) {
            saveMenuItem.setTitle(R.string.action_done);
        }
        // Applies the current field values now that the menu item exists.
        this.updateSaveButtonState();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_save) {
            saveProfile();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open sheet, is ignored during a save, and otherwise deletes any
        // unsaved temp image before leaving.
        if (fabSheet != null && fabSheet.isSheetVisible()) {
            fabSheet.hideSheet();
        } else if (!saving) {
            resetTempFile();
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Deletes the temp image only when no external activity is expected to hand it back.
        if (shouldDeleteTempFile) {
            resetTempFile();
        }

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones onCreate reads from savedInstanceState.
        if (tempFile != null) {
            outState.putString("temp_file", tempFile.getAbsolutePath());
        }
        outState.putBoolean("should_delete_temp_file", shouldDeleteTempFile);
        outState.putBoolean("profile_avatar_changed", avatarChanged);

        super.onSaveInstanceState(outState);
    }

    // Request codes: 1 = gallery pick, 2 = camera capture, 1234 = crop
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            Intent intent;
            String uri;

            // The camera has already written the photo into tempFile, so the crop reads and
            // overwrites that same file.
            if (requestCode == 2) {
                shouldDeleteTempFile = false;

                uri = "file://" + tempFile.getAbsolutePath();
                intent = CropImageActivity.createSquareCropIntent(uri, uri, this);
                startActivityForResult(intent, 1234);
            } else if (requestCode == 1) {
                // A gallery pick has no temp file yet, so one is created here as the crop
                // destination. If that fails, createTempFile has already shown a toast and the
                // pick is dropped.
                try {
                    createTempFile();
                } catch (Exception e) {
                    return;
                }

                shouldDeleteTempFile = false;

                Uri rawUri = data.getData();
                uri = "file://" + tempFile.getAbsolutePath();

                // The crop source is the URI returned by the picker, and its output goes to the
                // new temp file.
                intent = CropImageActivity.createSquareCropIntent(rawUri.toString(), uri, this);
                startActivityForResult(intent, 1234);
            }
        } else if (resultCode == RESULT_CANCELED) {
            // A cancelled capture leaves an unused temp file, so it is deleted; a cancelled
            // gallery pick never created one.
            if (requestCode == 2) {
                resetTempFile();
            }
        }

        // Checked separately from the branches above, because the crop result needs handling for
        // every result code. Requests 1 and 2 never match here.
        if (requestCode == 1234) {
            if (resultCode == RESULT_OK) {
                avatarChanged = true;

                refreshAvatarPreview();
            } else {
                // Any result other than OK discards the crop: the temp file is deleted and the
                // stored avatar is loaded again.
                avatarChanged = false;
                resetTempFile();
                RealmThreads.getChatThread().postAsync(new RealmConsumer() {
                    @Override
                    public void accept(Realm realm) {
                        Attachment profile = RealmUtil.getOrCreateSelfAttachment();
                        ThreadUtils.runOnMainThread(() -> AvatarLoader.loadAvatar(avatarView, profile, avatarProgress));
                    }
                });
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // 12 is the camera-and-storage request. A denial leaves the camera unused.
        if (requestCode == 12) {
            PermissionHelper.handleCameraStorageResult(
                    this,
                    permissions,
                    grantResults,
                    new PermissionHelper.PermissionResultCallback() {
                        @Override
                        public void onGranted() {
                            // Reached when the system permission dialog grants camera and storage
                            // access, on the same path as the helper's own success callback.
                            launchCamera();
                        }

                        @Override
                        public void onDenied() {
                        }
                    }
            );
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    /**
     * Disables input and reads the trimmed text on the main thread, then applies it on the chat
     * thread. Success returns RESULT_OK and closes the screen. Any exception re-enables the form,
     * shows a toast and keeps the screen open.
     */
    private void saveProfile() {
        setSavingState(true);

        final AppPreferences prefs = AppPreferences.getInstance();
        final String username = usernameEdit.getText().toString().trim();
        final String status = statusEdit.getText().toString().trim();

        RealmThreads.getChatThread().postAsync(new RealmConsumer() {
            @Override
            public void accept(Realm realm) {
                try {
                    applyProfileChanges(realm, username, status, prefs);

                    ThreadUtils.runOnMainThread(() -> {
                        setSavingState(false);
                        setResult(RESULT_OK);
                        finish();
                    });
                } catch (Exception e) {
                    ThreadUtils.runOnMainThread(() -> {
                        setSavingState(false);
                        Toast.makeText(getBaseContext(), R.string.error_generic, Toast.LENGTH_SHORT).show();
                    });
                }
            }
        });
    }

    private void applyProfileChanges(Realm realm, String username, String status, AppPreferences prefs) {
        Attachment profile = RealmUtil.getOrCreateSelfAttachment(realm);

        // Each version timestamp changes only when its value changed. A null stored nickname never
        // equals the entered text, so it is always replaced.
        if (!username.equals(profile.getNickname())) {
            profile.setNickname(username);
            profile.setNicknameVersion(System.currentTimeMillis());
        }

        // The status lives in AppPreferences, not on the profile attachment, and gets its own
        // version timestamp.
        if (!status.equals(prefs.getProfileStatus())) {
            prefs.setProfileStatus(status);
            prefs.setProfileStatusVersion(System.currentTimeMillis());
        }

        // Moves the cropped file to the member's avatar path. If the move returns an empty path,
        // the avatar fields stay as they were, but the name and status are still saved.
        if (avatarChanged && tempFile != null) {
            String memberId = AppPreferences.getInstance().getMemberId();
            String dest = CacheDirsHolder.getInstance().getAvatarPath(memberId);
            String movedPath = FileUtils.renameFile(tempFile.getAbsolutePath(), dest);

            if (!StringUtils.isEmpty(movedPath)) {
                // The remote URL is cleared and a thumbnail is built from the moved file. The
                // image cache entry for that path is cleared so the new picture is not served from
                // memory.
                profile.setAvatarUrl(null);
                profile.setAvatar(ImageUtils.getThumbnailBytes(dest));
                profile.setAvatarPath(dest);
                profile.setAvatarVersion(System.currentTimeMillis());
                ImageUtils.clearCache("file://" + movedPath);

                ProfileCardSync.saveAvatarFile(memberId, profile.getAvatar());
            }
        }
        // Writes the updated attachment, then clears the pending flag in the preferences and
        // persists them before the vCard update is queued.
        RealmUtil.saveAttachment(realm, profile);

        prefs.setPendingUserInfo(false);
        prefs.saveAll();

        UpdateThisVCardItem work = UpdateThisVCardItem.create(prefs.getUserKey());
        WorkerProvider.getMessageWorker().enqueue(work);

        App.getCacheManager().trackProfileEdit();
    }

    /**
     * The save action is enabled only for a trimmed nickname of 3 to 30 characters. For example, "
     * ab " trims to "ab", which has length 2, so save stays disabled. The status check only
     * controls its checkmark, which appears for 1 to 120 characters and only while the nickname is
     * valid.
     */
    private void updateSaveButtonState() {
        if (null == saveMenuItem) {
            return;
        }

        String username = usernameEdit.getText().toString().trim();
        String status = statusEdit.getText().toString().trim();

        boolean canSave = username.length() >= 3 && username.length() <= 30;
        if (canSave) {
            Drawable d = getResources().getDrawable(R.drawable.ic_text_edit_valid);
            usernameEdit.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);

            if (status.length() > 0 && status.length() <= 120) {
                d = getResources().getDrawable(R.drawable.ic_text_edit_valid);
                statusEdit.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
            } else {
                statusEdit.setCompoundDrawables(null, null, null, null);
            }
        } else {
            // Clears both checkmarks when the nickname is out of range, whatever the status text
            // is.
            usernameEdit.setCompoundDrawables(null, null, null, null);
            statusEdit.setCompoundDrawables(null, null, null, null);
        }

        saveMenuItem.setEnabled(canSave);
    }

    /**
     * Only reached from the save action, so the menu and saveMenuItem already exist here. Hiding
     * the menu item and disabling the fields and FAB blocks a second save or an avatar change
     * mid-save.
     */
    private void setSavingState(boolean saving) {
        this.saving = saving;
        boolean enabled = !saving;

        if (saving) {
            progressBar.setVisibility(View.VISIBLE);
            saveMenuItem.setVisible(false);
        } else {
            progressBar.setVisibility(View.GONE);
            saveMenuItem.setVisible(true);
        }

        usernameEdit.setEnabled(enabled);
        statusEdit.setEnabled(enabled);
        photoFab.setEnabled(enabled);
    }

    /**
     * Also clears shouldDeleteTempFile, so a later onDestroy does not try to delete it again. The
     * result of delete is ignored.
     */
    private void resetTempFile() {
        shouldDeleteTempFile = false;

        if (tempFile != null) {
            tempFile.delete();
            tempFile = null;
        }
    }

    /**
     * When a sheet is in use, the sheet controls the FAB; otherwise the plain FAB is shown
     * directly.
     */
    private void showFab() {
        if (null != fabSheet) {
            fabSheet.showFab();
        } else if (null != photoFab) {
            photoFab.show();
        }
    }

    private void hideFab() {
        if (null != fabSheet) {
            // Closes an open sheet before hiding the FAB, so the sheet is never left visible
            // without it.
            fabSheet.hideSheetThenFab();
        } else if (null != photoFab) {
            photoFab.hide();
        }
    }

    /**
     * The same temp path is reused for new content, so its cache entry is cleared before display;
     * otherwise the old image could appear. It requires tempFile to be non-null.
     */
    private void refreshAvatarPreview() {
        String uri = "file://" + tempFile.getAbsolutePath();
        ImageUtils.clearCache(uri);
        ImageUtils.getImageLoader().displayImage(uri, avatarView, ImageUtils.createDisplayOptions(false), null);
    }

    /**
     * Opens the camera only when every requested permission is granted; a single grant or denial
     * does nothing. A result delivered to onRequestPermissionsResult with code 12 can also open
     * the camera.
     */
    private void requestCameraPermission() {
        PermissionHelper.requestCameraAndStoragePermissions(this,
                new PermissionHelper.MultiPermissionCallback() {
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
                }
        );
    }

    /**
     * Creates a fresh temp file and passes its URI as EXTRA_OUTPUT, so the camera writes the full
     * image there; the result then arrives as request 2.
     */
    private void launchCamera() {
        try {
            createTempFile();
        } catch (Exception e) {
            return;
        }

        shouldDeleteTempFile = false;
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileUtils.getUriForFile(tempFile));
        startActivityForResult(intent, 2);
    }

    private void pickImageFromGallery() {
        // No temp file is created until the pick returns, in onActivityResult.
        shouldDeleteTempFile = false;
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, getString(R.string.action_select_image)),
                1);
    }

    /**
     * Deletes any earlier temp file first, so only one stays on disk. The UUID is used as the
     * prefix, and File.createTempFile adds its own unique part; the empty suffix means no
     * extension. An IOException shows a toast and is rethrown as a plain Exception, so callers
     * only need to return.
     */
    private void createTempFile() throws Exception {
        try {
            if (null != tempFile && tempFile.exists()) {
                FileUtils.deleteFile(tempFile.getAbsolutePath());
            }

            String fileName = UUID.randomUUID().toString();
            File outputDirectory = new File(CacheDirsHolder.getInstance().getCacheDir(), "Temp");
            outputDirectory.mkdirs();
            tempFile = File.createTempFile(fileName, "", outputDirectory);
        } catch (IOException e) {
            Toast.makeText(this, R.string.error_generic_could_not_create_image, Toast.LENGTH_LONG).show();
            throw new Exception();
        }
    }
}
