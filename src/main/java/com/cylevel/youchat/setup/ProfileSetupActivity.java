/*
 * Lets a new user set a display name, an optional status and an optional square avatar, then saves
 * them and opens the chat tab. Once the options menu exists, onCreateOptionsMenu prefills the name
 * from a server lookup. An avatar comes from the gallery (request code 1) or the camera (request
 * code 2). Either way it goes through a square crop (request code 1234) into tempFile, and the
 * result is previewed. saveProfile writes the self attachment, moves the cropped file to the
 * member's avatar path, queues a vCard update, finishes and routes to chat. tempFile and
 * shouldDeleteTempFile decide whether onDestroy deletes the image, and both are kept in the
 * instance state bundle so they survive recreation while another app is in front.
 */
package com.cylevel.youchat.setup;

import android.app.Activity;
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
import android.view.MenuInflater;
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
import com.cylevel.youchat.ServiceLocator;
import com.cylevel.youchat.api.ApiError;
import com.cylevel.youchat.api.http.ChatApiService;
import com.cylevel.youchat.api.http.ResponseCallback;
import com.cylevel.youchat.base.BaseActivity;
import com.cylevel.youchat.message.Attachment;
import com.cylevel.youchat.messenger.domain.workers.UpdateThisVCardItem;
import com.cylevel.youchat.realm.util.RealmUtil;
import com.cylevel.youchat.messages.paging.WorkerProvider;
import com.cylevel.youchat.util.AppPreferences;
import com.cylevel.youchat.util.CropImageActivity;
import com.cylevel.youchat.util.DeviceUtils;
import com.cylevel.youchat.util.FileUtils;
import com.cylevel.youchat.util.ImageUtils;
import com.cylevel.youchat.util.KeyboardUtils;
import com.cylevel.youchat.util.PermissionHelper;
import com.cylevel.youchat.util.ProfileCardSync;
import com.cylevel.youchat.util.ProgressBarUtils;
import com.cylevel.youchat.util.StartupRouter;
import com.cylevel.youchat.util.StringUtils;
import com.cylevel.youchat.view.AnimatableFab;

import app.storage.CacheDirsHolder;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.UUID;

public class ProfileSetupActivity extends BaseActivity
{

    private ImageView avatarView;
    private EditText usernameField;
    private EditText statusField;
    private ScrollView scrollView;
    private AnimatableFab photoFab;
    private MaterialSheetFab materialSheet;
    private MenuItem saveItem;
    private ProgressBar progressBar;

    /**
     * When true, onCreateOptionsMenu retitles the save item with action_done; it is read nowhere
     * else.
     */
    private boolean useDoneTitle = false;

    /**
     * Becomes true only after an accepted crop, and saveProfile moves tempFile into the avatar
     * slot only while this is true, so a picked but uncropped image is never saved.
     */
    private boolean avatarChanged = false;
    /**
     * Holds the camera photo or crop output, created by createTempFile under the cache base dir's
     * Temp folder; null until an image flow starts or after discardTempFile.
     */
    private File tempFile;
    /**
     * onDestroy deletes tempFile only while this is true. Opening the camera or gallery clears it
     * so the file survives this activity being destroyed behind another app, and a back press sets
     * it again.
     */
    private boolean shouldDeleteTempFile = true;
    /**
     * Mirrors the last setLoading call; while true, onBackPressed ignores the back key unless the
     * sheet is open.
     */
    private boolean saving = false;
    private boolean fabVisible = true;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_setup);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.profile_create_title);

        scrollView = (ScrollView) findViewById(R.id.scrollView);
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener()
        {
            @Override
            public void onScrollChanged()
            {
                int currentPos = scrollView.getScrollY();
                // The button is shown only while fabVisible is true and the view has not scrolled
                // past the avatar less 50dp. For example, with a 600px avatar and 50dp equal to
                // 100px, it hides once scrollY reaches 500.
                if (fabVisible && currentPos < (avatarView.getHeight() - DeviceUtils.dpToPx(50.0F)))
                {
                    showFab();
                } else
                {
                    hideFab();
                }

            }
        });

        usernameField = (EditText) findViewById(R.id.username);
        statusField = (EditText) findViewById(R.id.status);
        avatarView = (ImageView) findViewById(R.id.imageView);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        ProgressBarUtils.tintProgressBar(progressBar);


        // Defaults for a fresh start; the bundle below may override them when the activity is
        // recreated mid-flow.
        shouldDeleteTempFile = true;
        tempFile = null;

        // Reads the same three keys onSaveInstanceState writes, so a camera or crop result that
        // arrives after recreation still finds its temp file.
        if (savedInstanceState != null)
        {
            String filename = savedInstanceState.getString("temp_file");
            if (!TextUtils.isEmpty(filename))
            {
                tempFile = new File(filename);
            }
            shouldDeleteTempFile = savedInstanceState.getBoolean("should_delete_temp_file", true);
            avatarChanged = savedInstanceState.getBoolean("profile_avatar_changed", false);
        }

        // A kept temp file means an image flow was under way, so the existing image is shown again
        // instead of the placeholder.
        if (!shouldDeleteTempFile && tempFile != null)
        {
            showAvatarPreview();
        }

        // Starting empty matters: loadRemoteName only fetches the server name while the name field
        // is empty.
        usernameField.setText("");
        statusField.setText("");


        TextWatcher textWatcher = new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                // Every edit to either field re-runs validation, which toggles the save item and
                // the valid icons.
                updateSaveEnabled();
            }
        };
        usernameField.addTextChangedListener(textWatcher);
        statusField.addTextChangedListener(textWatcher);


        photoFab = (AnimatableFab) findViewById(R.id.photoFab);
        // On a device with a camera the button opens a sheet whose list row 0 picks from the
        // gallery and row 1 takes a photo; without a camera a tap goes straight to the gallery.
        if (DeviceUtils.hasCamera())
        {
            View sheetView = findViewById(R.id.fab_sheet);
            View overlay = findViewById(R.id.overlay);

            materialSheet = new MaterialSheetFab<>(photoFab, sheetView, overlay,
                    -1, -1);

            ListView list = (ListView) findViewById(R.id.list);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
                {
                    switch (position)
                    {
                        case 0:
                            requestGalleryPermission();
                            break;
                        case 1:
                            requestCameraPermission();
                            break;
                    }
                    // The sheet closes after any row tap, including rows other than 0 and 1, which
                    // start nothing.
                    materialSheet.hideSheet();
                }
            });

            // fabVisible is cleared in onShowSheet() and set again in onSheetHidden(). The scroll
            // listener only shows the button while it is true.
            materialSheet.setEventListener(new MaterialSheetFabEventListener()
            {
                @Override
                public void onSheetHidden()
                {
                    fabVisible = true;
                    super.onSheetHidden();
                }

                @Override
                public boolean onShowSheet()
                {
                    fabVisible = false;
                    // The keyboard is closed so it does not cover the sheet while it is open.
                    KeyboardUtils.hideKeyboard(ProfileSetupActivity.this);
                    return true;
                }
            });
        } else
        {
            photoFab.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    requestGalleryPermission();
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {


        // Inflate saveItem menu to use in the action bar
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_profile_edit_activity, menu);
        // saveItem is null until here, so earlier calls to updateSaveEnabled returned at once;
        // calling it now gives the item its first enabled state.
        saveItem = menu.findItem(R.id.action_save);

        if (useDoneTitle)
        {
            saveItem.setTitle(R.string.action_done);
        }

        updateSaveEnabled();

        // Started here rather than in onCreate because setLoading calls saveItem.setVisible, and
        // saveItem is set only just above.
        loadRemoteName();


        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Deletes the image only when no pending camera, gallery or crop flow still needs it; see
        // shouldDeleteTempFile.
        if (shouldDeleteTempFile)
        {
            if (tempFile != null)
            {
                tempFile.delete();
            }
        }
    }


    private void showFab()
    {
        // materialSheet exists only on devices with a camera; otherwise the plain button is shown
        // or hidden directly.
        if (materialSheet != null)
        {
            materialSheet.showFab();
        } else if (photoFab != null)
        {
            photoFab.show();
        }
    }

    private void hideFab()
    {
        if (materialSheet != null)
        {
            materialSheet.hideSheetThenFab();
        } else if (photoFab != null)
        {
            photoFab.hide();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.action_save:
                saveProfile();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void loadRemoteName()
    {
        // Skips the lookup when a name is already present, for example when the menu is created
        // again after the user typed one.
        if (!TextUtils.isEmpty(usernameField.getText().toString()))
        {
            return;
        }
        final String memberId = AppPreferences.getInstance().getMemberId();
        // Shows the spinner and disables the inputs until either callback calls setLoading(false)
        // on the UI thread.
        setLoading(true);
        App.getPrimaryHandler().post(new Runnable()
        {
            @Override
            public void run()
            {
                // Looks up the member by id, registered email and phone number, and expects a map
                // with firstName and lastName.
                final ChatApiService.FindPartnerMemberRequest request = ServiceLocator.getHttpRequestFactory().new FindPartnerMemberRequest(memberId, AppPreferences.getInstance().getRegisterEmail(), AppPreferences.getInstance().getPhoneNumber(), new ResponseCallback<HashMap<String, String>>()
                {
                    @Override
                    public void onSuccess(HashMap<String, String> response)
                    {
                        final String firstName = response.get("firstName");
                        final String lastName = response.get("lastName");
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                setLoading(false);
                                // Missing parts become empty and the result is trimmed. For
                                // example, "Ana" with a null last name gives "Ana " and then
                                // "Ana"; with both null, " " trims to "", which keeps save
                                // disabled.
                                usernameField.setText(((firstName != null ? firstName : "") + " " + (lastName != null ? lastName : "")).trim());
                                updateSaveEnabled();
                            }
                        });

                    }

                    @Override
                    public void onError(ApiError e)
                    {
                        // On error only the spinner is removed, and the name field stays empty for
                        // manual entry.
                        Activity activity = ProfileSetupActivity.this;
                        if (activity == null) return;
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                setLoading(false);
                            }
                        });

                    }
                });
                request.execute();
            }
        });
    }

    private void updateSaveEnabled()
    {
        if (saveItem == null)
        {
            return;
        }

        Boolean saveEnabled = false;
        String name = usernameField.getText().toString().trim();
        String status = statusField.getText().toString().trim();


        // Only the trimmed name decides whether saving is allowed, and it must be 3 to 30
        // characters. The status length, 1 to 120, only changes its indicator, and it is shown
        // only while the name is valid.
        if (name.length() >= 3 && name.length() <= 30)
        {
            // For example, "  Al  " trims to "Al", length 2, so both icons are cleared and save
            // stays disabled, while "Alex" (4) shows the valid icon and enables save.
            Drawable d = getResources().getDrawable(R.drawable.ic_text_edit_valid);
            usernameField.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
            saveEnabled = true;

            if (status.length() > 0 && status.length() <= 120)
            {
                d = getResources().getDrawable(R.drawable.ic_text_edit_valid);
                statusField.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
            } else
            {
                statusField.setCompoundDrawables(null, null, null, null);
            }
        } else
        {
            usernameField.setCompoundDrawables(null, null, null, null);
            statusField.setCompoundDrawables(null, null, null, null);
        }

        saveItem.setEnabled(saveEnabled);
    }

    private void setLoading(boolean loading)
    {
        // Hides the save item while loading and shows the progress bar in its place; saveItem must
        // already exist or this throws.
        saving = loading;
        if (loading)
        {
            progressBar.setVisibility(View.VISIBLE);
            saveItem.setVisible(false);
        } else
        {
            progressBar.setVisibility(View.GONE);
            saveItem.setVisible(true);
        }

        usernameField.setEnabled(!loading);
        statusField.setEnabled(!loading);
        // Disabling the photo button stops a new image flow from starting while a lookup or save
        // is running.
        photoFab.setEnabled(!loading);
    }

    private void saveProfile()
    {
        setLoading(true);

        AppPreferences preferences = AppPreferences.getInstance();


        String name = usernameField.getText().toString().trim();
        String status = statusField.getText().toString().trim();

        // Updates the user's own attachment in place. The nickname version is stamped with the
        // current time so later syncs can tell this name is newer.
        Attachment personAttachment = RealmUtil.getOrCreateSelfAttachment();
        personAttachment.setJid(preferences.getUserName());
        personAttachment.setNickname(name);
        personAttachment.setNicknameVersion(System.currentTimeMillis());


        // An empty status leaves any previously stored status and its version unchanged.
        if (!StringUtils.isNullOrEmpty(status))
        {
            preferences.setProfileStatus(status);
            preferences.setProfileStatusVersion(System.currentTimeMillis());
        }

        // Save image
        if (avatarChanged && tempFile != null)
        {
            String memberId = AppPreferences.getInstance().getMemberId();
            String filename = CacheDirsHolder.getInstance().getAvatarFilePath(memberId);
            // renameFile returns the new path, and a null or empty result skips all avatar fields,
            // so only the name and status are saved.
            String savedPath = FileUtils.renameFile(tempFile.getAbsolutePath(), filename);

            if (!StringUtils.isNullOrEmpty(savedPath))
            {
                // The remote URL is cleared and the thumbnail is rebuilt from the moved file. The
                // image loader cache is dropped for that path so an older avatar stored at the
                // same path is not shown.
                personAttachment.setAvatarUrl(null);
                personAttachment.setAvatar(ImageUtils.getThumbnailBytes(filename));
                personAttachment.setAvatarPath(filename);
                personAttachment.setAvatarVersion(System.currentTimeMillis());
                ImageUtils.clearCache("file://" + savedPath);

                ProfileCardSync.saveAvatarFile(memberId, personAttachment.getAvatar());
            }
        }
        // Saved whether or not the avatar changed, because the nickname was always updated above.
        RealmUtil.saveAttachment(personAttachment);

        //cleanup the pending user info
        preferences.setPendingUserInfo(false);
        preferences.saveAll();

        // queue an update of the own vcard
        UpdateThisVCardItem updateSelfVCard = UpdateThisVCardItem.create(preferences.getUserKey());
        WorkerProvider.getMessageWorker().enqueue(updateSelfVCard);


        // The loading state is cleared before finish, then the chat tab is opened and the settings
        // store is initialized and told to sync pending changes.
        setLoading(false);
        finish();

        StartupRouter.openChatTab(this);

        ServiceLocator.getSettingsStore().initialize(App.getAppContext());
        ServiceLocator.getSettingsStore().syncPending();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults)
    {
        // Request code 12 resumes the camera flow and 13 the gallery flow once granted; denial in
        // any form does nothing, so the user simply stays on this screen.
        if (requestCode == 12)
        {
            PermissionHelper.handleCameraStorageResult(this, permissions, grantResults, new PermissionHelper.PermissionResultCallback()
            {
                @Override
                public void onDenied()
                {

                }

                @Override
                public void onGranted()
                {
                    openCamera();
                }
            });
        } else if (requestCode == 13)
        {
            PermissionHelper.handleStorageResult(this, permissions, grantResults, new PermissionHelper.StoragePermissionCallback()
            {
                @Override
                public void onDenied()
                {

                }

                @Override
                public void onGranted()
                {
                    openGallery();
                }

                @Override
                public void onPermanentlyDenied()
                {

                }
            });
        } else
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void requestGalleryPermission()
    {
        // When all storage permissions are granted, this goes straight to the gallery; denials do
        // nothing here.
        PermissionHelper.requestStoragePermissions(this, new PermissionHelper.MultiPermissionCallback()
        {
            @Override
            public void onAllPermissionsGranted()
            {
                openGallery();
            }

            @Override
            public void onPermissionDenied(String permission)
            {

            }

            @Override
            public void onPermissionGranted(String permission)
            {

            }
        });
    }

    private void requestCameraPermission()
    {
        // The camera flow needs both camera and storage permissions, and only their combined grant
        // opens the camera.
        PermissionHelper.requestCameraAndStoragePermissions(this, new PermissionHelper.MultiPermissionCallback()
        {
            @Override
            public void onAllPermissionsGranted()
            {
                openCamera();
            }

            @Override
            public void onPermissionDenied(String permission)
            {

            }

            @Override
            public void onPermissionGranted(String permission)
            {

            }
        });
    }

    private void openGallery()
    {
        // Cleared before leaving so the activity can be destroyed safely while the picker is open.
        // No temp file is made yet; it is created when the pick returns.
        shouldDeleteTempFile = false;

        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, getString(R.string.action_select_image)), 1);
    }

    private void openCamera()
    {
        try
        {
            // On failure createTempFile has already shown a toast, so the camera is simply not
            // opened.
            createTempFile();
        } catch (Exception e)
        {
            return;
        }

        shouldDeleteTempFile = false;

        // Let the camera app write the photo into the temp file
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The photo is written into tempFile, so the result for code 2 carries no data and is read
        // from that file.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileUtils.getUriForFile(tempFile));
        startActivityForResult(intent, 2);
    }


    private void createTempFile() throws Exception
    {
        try
        {
            // Removes the previous image first so repeated picks do not leave orphaned files in
            // the Temp folder.
            if (tempFile != null && tempFile.exists())
            {
                tempFile.delete();
            }
            String uuid = UUID.randomUUID().toString();
            File dir = new File(CacheDirsHolder.getInstance().getBaseDir(), "Temp");
            dir.mkdirs();
            // A random UUID prefix with an empty suffix; createTempFile adds its own unique
            // characters, so names do not collide.
            tempFile = File.createTempFile(uuid, "", dir);
        } catch (IOException e)
        {
            Toast.makeText(this, R.string.error_generic_could_not_create_image, Toast.LENGTH_LONG).show();
            // The IOException becomes a plain Exception after the toast, which both callers catch
            // to abort their flow silently.
            throw new Exception();
        }
    }


    private void showAvatarPreview()
    {
        // The same path is reused for each crop, so the cache entry is cleared first or the loader
        // would show the earlier image.
        String uri = "file://" + tempFile.getAbsolutePath();

        ImageUtils.clearCache(uri);
        ImageUtils.getImageLoader().displayImage(uri, avatarView, ImageUtils.createDisplayOptions(false), null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (resultCode == Activity.RESULT_OK)
        {
            if (requestCode == 1)
            {
                try
                {
                    // A gallery pick gets a new temp file as the crop destination, while the
                    // source is the picked content URI.
                    createTempFile();
                } catch (Exception e)
                {
                    return;
                }

                shouldDeleteTempFile = false;

                Uri uri = data.getData();
                String uriString = uri.toString();
                String destUri = "file://" + tempFile.getAbsolutePath();
                Intent intent = CropImageActivity.createSquareCropIntent(uriString, destUri, this);
                startActivityForResult(intent, 1234);
            } else if (requestCode == 2)
            {
                // The camera already wrote into tempFile, so the crop reads and writes that same
                // file.
                shouldDeleteTempFile = false;

                String uriString = "file://" + tempFile.getAbsolutePath();
                Intent intent = CropImageActivity.createSquareCropIntent(uriString, uriString, this);
                startActivityForResult(intent, 1234);
            }
        } else if (resultCode == Activity.RESULT_CANCELED)
        {
            // Only a cancelled camera capture leaves a file behind; a cancelled gallery pick
            // created none.
            if (requestCode == 2)
            {
                discardTempFile();
            }
        }

        // Code 1234 is the crop result. Only an accepted crop marks the avatar as changed. Any
        // other result drops the temp file and shows the placeholder again.
        if (requestCode == 1234)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                avatarChanged = true;
                showAvatarPreview();
            } else
            {
                avatarChanged = false;
                discardTempFile();
                avatarView.setImageResource(R.drawable.ic_contact_placeholder_avatar);
            }
        }
    }

    private void discardTempFile()
    {
        // The file is gone and the reference is null, so onDestroy has nothing to delete.
        shouldDeleteTempFile = false;
        if (tempFile != null)
        {
            tempFile.delete();
            tempFile = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // The path is written only when a file exists; onCreate treats an absent or empty value as
        // no file.
        if (tempFile != null)
        {
            outState.putString("temp_file", tempFile.getAbsolutePath());
        }
        outState.putBoolean("should_delete_temp_file", shouldDeleteTempFile);
        outState.putBoolean("profile_avatar_changed", avatarChanged);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed()
    {
        // Back first closes an open sheet. During loading or saving it is ignored. Otherwise the
        // flag is reset so onDestroy removes any unsaved image.
        if (materialSheet != null && materialSheet.isSheetVisible())
        {
            materialSheet.hideSheet();
        } else if (!saving)
        {
            shouldDeleteTempFile = true;
            super.onBackPressed();
        }
    }
}
