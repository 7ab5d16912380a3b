/*
 * Edits a group chat's name and cover picture. A picked image is copied into a UUID-named cache
 * file and sent through a square crop, and the cropped file becomes tempImageFile, shown at once
 * and kept across recreation through the saved state. Save, offered only for a trimmed name of 1
 * to 25 characters, runs a Realm transaction on the chat thread. If an Attachment with the group
 * id as username exists, the transaction updates it, enqueues an UpdateMucVCardItem, notifies the
 * MUC repository and closes after 100 ms. The temp image is deleted on a cancelled crop or when
 * the activity finishes without saving.
 */
package com.cylevel.youchat.muc.view.mucInfo;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.cylevel.youchat.App;
import com.cylevel.youchat.R;
import com.cylevel.youchat.base.BaseActivity;
import com.cylevel.youchat.messages.paging.WorkerProvider;
import com.cylevel.youchat.messenger.domain.workers.UpdateMucVCardItem;
import com.cylevel.youchat.muc.MucProvider;
import com.cylevel.youchat.message.Attachment;
import com.cylevel.youchat.realmthread.RealmThreads;
import com.cylevel.youchat.util.CropImageActivity;
import com.cylevel.youchat.util.FileUtils;
import com.cylevel.youchat.util.ImageUtils;
import com.cylevel.youchat.util.ProfileCardSync;
import com.cylevel.youchat.util.ThreadUtils;
import com.cylevel.youchat.vcard2.VCardRepositoryProvider;
import com.cylevel.youchat.vcard2.model.Contact;
import app.storage.CacheDirsHolder;

import io.realm.Realm;
import io.realm.RealmQuery;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

public class MucEditActivity extends BaseActivity {

    /**
     * canSave controls whether the save item is visible and is recomputed by validateSubject.
     * saving swaps that item for a spinner and stops onDestroy from deleting the temp image.
     */
    private boolean canSave = false;
    private boolean saving = false;
    /**
     * True once a crop succeeds or a temp path is restored, and it decides which branch saveGroup
     * takes.
     */
    private boolean imageChanged = false;
    /**
     * Set in onDestroy, and loadGroupInfo checks it before touching views.
     */
    private boolean finished = false;
    private String coverUrl = "";
    private String mucId;
    /**
     * Local avatar file of the group's contact, used as a placeholder while coverUrl loads.
     */
    private String avatarPath;
    /**
     * The current picked or cropped image, which this activity owns until it is saved and which
     * deleteTempImage removes.
     */
    private File tempImageFile;
    private Toolbar toolbar;
    private EditText subjectInput;
    private ImageView coverImage;
    private FloatingActionButton photoButton;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    Uri returnUri = data.getData();
                    if (returnUri != null) {
                        try {
                            // Copying first gives the crop screen a local file path next to the
                            // original URI, and if copying throws, the crop is not started.
                            copyImageFromUri(returnUri);
                            String imageUri = returnUri.toString();
                            String imagePath = tempImageFile.getPath();
                            Intent intent = CropImageActivity.createSquareCropIntent(imageUri, imagePath, this);
                            startActivityForResult(intent, 1234);
                        } catch (Exception e) {

                        }
                    } else {
                        Toast.makeText(this, R.string.error_failed_to_display_image, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case 1234:
                if (resultCode == RESULT_OK) {
                    // A crop result with a blank destination closes the whole activity. Otherwise
                    // the cropped file replaces tempImageFile and is shown.
                    imageChanged = true;
                    String resultUri = CropImageActivity.getDestinationPath(data);
                    if (com.google.android.gms.common.util.Strings.isEmptyOrWhitespace(resultUri)) {
                        finish();
                        return;
                    }
                    tempImageFile = new File(resultUri);
                    Glide.with(this).load(tempImageFile).asBitmap().into(coverImage);
                }else{
                    // On a cancelled crop the temp copy is removed and the cover falls back to the
                    // group's current avatar.
                    imageChanged = false;
                    deleteTempImage();
                    updateCoverImage();
                }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Get Muc Id
        mucId = getIntent().getStringExtra("fragment_muc_info_key");

        if (mucId == null) {
            finish();
        }

        // After recreation a restored temp path counts as a changed image, so Save uploads it.
        if (savedInstanceState != null) {
            String imagePath = savedInstanceState.getString("SAVE_INSTANCE_TEMP_IMAGE_PATH");
            if (imagePath != null) {
                tempImageFile = new File(imagePath);
                imageChanged = true;
            }
        }

        setContentView(R.layout.activity_group_chat_edit);
        initToolbar();
        initViews();
        loadGroupInfo();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_activity_group_chat_edit, menu);
        menu.findItem(R.id.action_save).setVisible(canSave);
        // While saving, the save item shows an indeterminate spinner tinted with
        // colorControlNormal instead of its icon.
        if (saving) {
            int color = getResources().getColor(R.color.colorControlNormal);
            ProgressBar progressBar = new ProgressBar(this);
            progressBar.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
            menu.findItem(R.id.action_save).setActionView(progressBar);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The temp image is kept on configuration changes, since its path survives through
        // onSaveInstanceState. It is also kept while a save is in progress, because saveGroup may
        // have stored that path as the avatar.
        if (!saving && !isChangingConfigurations() && isFinishing()) {
            deleteTempImage();
        }
        finished = true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_save) {
            saveGroup();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (tempImageFile != null) {
            outState.putString("SAVE_INSTANCE_TEMP_IMAGE_PATH", tempImageFile.getPath());
        }
    }

    private void deleteTempImage() {
        if (tempImageFile != null) {
            tempImageFile.delete();
            tempImageFile = null;
        }
    }

    private void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    private void initViews() {
        subjectInput = (EditText) findViewById(R.id.subject);
        subjectInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                validateSubject();
            }
        });
        coverImage = (ImageView) findViewById(R.id.imageView);
        photoButton = (FloatingActionButton) findViewById(R.id.photoFab);
        photoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pickImage();
            }
        });
    }

    /**
     * Opens a system chooser for any image type, and the result arrives as request 1.
     */
    private void pickImage() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction("android.intent.action.GET_CONTENT");
        startActivityForResult(Intent.createChooser(intent, getString(R.string.action_select_image)), 1);
    }

    /**
     * Fills the subject from the group's contact with the cursor at the end, then loads the cover.
     * It returns early when there is no contact, and after onDestroy only avatarPath is updated.
     */
    private void loadGroupInfo() {
        Contact contact = VCardRepositoryProvider.getRepository().getContact(mucId);
        if (contact == null) {
            return;
        }
        avatarPath = contact.getAvatarPath();
        if (finished) {
            return;
        }
        subjectInput.setText(contact.getName());
        subjectInput.setSelection(
                contact.getName().length());
        coverUrl = contact.getAvatarUrl();
        updateCoverImage();
        validateSubject();
    }

    /**
     * saving is set and the menu redrawn before the transaction so the spinner appears at once.
     */
    private void saveGroup() {
        saving = true;
        invalidateOptionsMenu();
        // Looks up the group row by username equal to mucId. With no row the transaction returns,
        // and the activity neither finishes nor resets saving.
        RealmThreads.getChatThread().executeTransaction(new Realm.Transaction() {
            public void execute(Realm realm) {
                RealmQuery<Attachment> query = realm.where(Attachment.class);
                query.equalTo("username", mucId);
                Attachment user = query.findFirst();
                if (user == null) {
                    return;
                }
                // For a new image, the local row takes the cropped path as avatar and cover plus
                // the trimmed subject, and the worker item carries that path. saving stays true
                // here, so onDestroy leaves the file in place.
                if (imageChanged) {
                    if (tempImageFile != null && tempImageFile.exists()) {
                        user.setAvatarPath(tempImageFile.getPath());
                        user.setCoverPath(tempImageFile.getPath());
                        user.setNickname(subjectInput.getText().toString().trim());
                    }
                    // Update users subject and avatar
                    UpdateMucVCardItem updateMucVCardItem = UpdateMucVCardItem
                            .create(mucId, subjectInput.getText().toString().trim(),
                                    tempImageFile.getPath(), null);
                    WorkerProvider.getMessageWorker().enqueue(updateMucVCardItem);
                } else {
                    // Updates users subject
                    user.setNickname(subjectInput.getText().toString().trim());
                    //Updates the user's avatar
                    byte[] bytes = ImageUtils.getThumbnailBytes(
                            CacheDirsHolder.getInstance().getAvatarPath(mucId));
                    // With no cached avatar thumbnail, only the subject is sent, along with the
                    // row's existing avatar URL.
                    if (bytes == null) {
                        // Update only subject
                        UpdateMucVCardItem updateMucVCardItem = UpdateMucVCardItem
                                .create(mucId, user.getNickname(), null, user.getAvatarUrl());
                        WorkerProvider.getMessageWorker().enqueue(updateMucVCardItem);
                    } else {
                        // Update both subject and avatar
                        Task<Void> task = ProfileCardSync.saveAvatarFile(mucId, bytes);
                        // The row is copied out of Realm so the completion listener, which may run
                        // after the transaction, works on a detached object. The worker item is
                        // enqueued when the avatar upload task completes, whether or not it
                        // succeeded.
                        final Attachment finalUser = realm.copyFromRealm(user);
                        task.addOnCompleteListener(new OnCompleteListener<Void>() {
                            public void onComplete(Task<Void> task) {
                                UpdateMucVCardItem updateMucVCardItem = UpdateMucVCardItem
                                        .create(mucId,
                                                finalUser
                                                        .getNickname(),
                                                null,
                                                finalUser
                                                        .getAvatarUrl());
                                WorkerProvider
                                        .getMessageWorker().enqueue(updateMucVCardItem);
                            }
                        });
                    }
                    saving = false;
                }
                // A detached copy is needed for the UI thread, because the managed object belongs
                // to the chat thread's Realm. After 100 ms the repository is told, the menu
                // redrawn and the activity closed.
                final Attachment detachedUser = realm.copyFromRealm(user);
                ThreadUtils.runOnUiThreadDelayed(new Runnable() {
                    public void run() {
                        MucProvider.getRepository().onUserUpdated(detachedUser);
                        invalidateOptionsMenu();
                        finish();
                    }
                }, 100);
            }
        });
    }

    /**
     * Picks the cover source: the temp image if there is one, otherwise coverUrl. coverUrl gets
     * the local avatar file as placeholder when that file decodes as a bitmap, and the default
     * group cover otherwise.
     */
    private void updateCoverImage() {
        com.bumptech.glide.BitmapRequestBuilder u;
        if (tempImageFile != null) {
            u = Glide.with(this).load(tempImageFile).asBitmap();
        } else {
            if (BitmapFactory.decodeFile(avatarPath) != null) {
                BitmapDrawable imageDrawable = new BitmapDrawable(getResources(), avatarPath);
                com.bumptech.glide.BitmapRequestBuilder activeImageUrl =
                        Glide.with(this).load(coverUrl).asBitmap();
                activeImageUrl.placeholder(imageDrawable);
                activeImageUrl.into(coverImage);
                return;
            }
            u = Glide.with(this).load(coverUrl).asBitmap();
            u.placeholder(R.drawable.default_group_cover);
        }
        u.into(coverImage);
    }

    private void validateSubject() {
        int length = subjectInput.getText().toString().trim().length();
        // Counts trimmed characters: "  Team  " gives 4 and enables Save, while an empty or
        // all-space name, or one over 25 characters, hides it.
        canSave = length > 0 && length <= 25;
        invalidateOptionsMenu();
    }

    /**
     * Replaces any previous temp copy with a new UUID-named file in the image cache and copies the
     * URI's content into it. An IOException shows a toast and is rethrown wrapped, and a null
     * stream leaves nothing written to the new path.
     */
    private void copyImageFromUri(Uri uri) throws Exception {
        try {
            if (tempImageFile != null && tempImageFile.exists()) {
                FileUtils.deleteFile(tempImageFile.getAbsolutePath());
            }
            String fileName = UUID.randomUUID().toString();
            String targetPath = CacheDirsHolder.getInstance().getImagePath(fileName);
            tempImageFile = new File(targetPath);
            InputStream stream = App.getAppContext().getContentResolver()
                    .openInputStream(uri);
            if (stream != null) {
                FileUtils.copyStreamToFile(stream, tempImageFile.getAbsolutePath());
            }
        } catch (IOException e) {
            Toast.makeText(this, R.string.error_generic_could_not_create_image, Toast.LENGTH_SHORT).show();
            throw new Exception(e);
        }
    }
}
