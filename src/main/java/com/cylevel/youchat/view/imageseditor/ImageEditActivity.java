/*
 * Lets the user crop, rotate or filter one picture and writes the result to a path the caller
 * chooses. onCreate reads the source path, the destination path and the starting mode from the
 * intent, decodes the source, and shows either the crop view or the filter view. Switching mode
 * rebuilds one view from the other's current bitmap, with editType recording which one is live.
 * Toolbar fragments are swapped behind a slide animation in a single container. The Done action
 * saves the live view's bitmap on a background task, which releases that view and finishes with
 * the destination path or an error toast.
 */
package com.cylevel.youchat.view.imageseditor;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.cylevel.youchat.App;
import com.cylevel.youchat.R;
import com.cylevel.youchat.base.BaseActivity;
import com.cylevel.youchat.util.FileUtils;
import com.cylevel.youchat.util.ImageUtils;

public class ImageEditActivity extends BaseActivity implements
        AdjustFragment.AdjustListener, EditToolbarFragment.ToolbarListener, FilterFragment.FilterListener {

    private static final String TAG = ImageEditActivity.class.getSimpleName();

    private FrameLayout toolbarContainer;
    private FrameLayout viewContainer;
    private SeekBar effectLevelBar;
    private CropEditView cropView;
    private FilterEditView filterView;

    /**
     * Set only by showEditToolbar, and read by the crop views' list listeners.
     */
    EditToolbarFragment toolbarFragment;

    /**
     * 0 means the crop view is live and 1 the filter view. onCreate overwrites it from the intent
     * and the show methods set it again; Done and SaveImageTask use it to pick which view to read
     * or release.
     */
    private int editType = 0;

    private String sourceImagePath;
    private String editedImagePath;

    private Bitmap sourceBitmap;

    private void showEditToolbar() {
        android.support.v4.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        toolbarFragment = new EditToolbarFragment();
        ft.replace(R.id.image_edit_toolbar_container, toolbarFragment);
        ft.addToBackStack(null);
        // Above API 26 the transaction is committed normally; on older releases it uses
        // commitAllowingStateLoss, which does not throw when state has already been saved. The
        // other two toolbar methods make the same choice.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.O){
            ft.commit();
        }else {
            ft.commitAllowingStateLoss();
        }
    }

    private void showFilterToolbar() {

        android.support.v4.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.image_edit_toolbar_container, new FilterFragment());
        ft.addToBackStack(null);
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.O){
            ft.commit();
        }else {
            ft.commitAllowingStateLoss();
        }
    }

    private void showAdjustToolbar(){
        android.support.v4.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.image_edit_toolbar_container, new AdjustFragment());
        ft.addToBackStack(null);
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.O){
            ft.commit();
        }else {
            ft.commitAllowingStateLoss();
        }
    }

    private void showCropView(Bitmap bitmap){
        // Releases the filter view before the crop view is rebuilt from the given picture; Done then
        // saves the crop view's.
        if(filterView != null){
            filterView.release();
        }
        editType = 0;
        // Rebuilding also re-registers the list listener, which forwards the empty-list state to
        // the edit toolbar fragment.
        cropView = new CropEditView(App.getAppContext(), bitmap, 0);
        cropView.init();
        cropView.setMenuItemsListener(new CropEditView.MenuItemsListener() {
            @Override
            public void onListStateChanged(boolean listEmpty) {
                toolbarFragment.setListEmpty(listEmpty);
            }
        });
        viewContainer.removeAllViews();
        viewContainer.addView(cropView);
    }

    private void switchToolbar(final View toolbarToHide, final View toolbarToShow,
                               final int type) {
        // Slides the outgoing toolbar down by 300 pixels over 200 ms. Only when that ends are the
        // fragment and edit view swapped and the incoming toolbar slid back up.
        AnimatorSet animSet = new AnimatorSet();
        animSet.playSequentially(
                ObjectAnimator.ofFloat(toolbarToHide, "TranslationY", 0, 300)
        );
        animSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Type 0 rebuilds the crop view from the filter view's bitmap, and type 1 the
                // filter view from the crop view's. Type 10 also builds a filter view, but with
                // the adjust toolbar and the level bar hidden. Any other type only slides the
                // toolbar back.
                switch (type){
                    case 0:
                        showEditToolbar();
                        effectLevelBar.setVisibility(View.GONE);
                        showCropView(filterView.getBitmap());
                        break;
                    case 1:
                        showFilterToolbar();
                        effectLevelBar.setVisibility(View.VISIBLE);
                        showFilterView(cropView.getBitmap());
                        break;
                    case 10:
                        effectLevelBar.setVisibility(View.GONE);
                        showAdjustToolbar();
                        showFilterView(cropView.getBitmap());
                        break;
                }
                AnimatorSet animSet2 = new AnimatorSet();
                animSet2.playSequentially(
                        ObjectAnimator.ofFloat(toolbarToShow, "TranslationY", 300, 0)
                );
                animSet2.setDuration(200);
                animSet2.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animSet.setDuration(200);
        animSet.start();
    }

    private void showFilterView(Bitmap bitmap) {
        // Releases the crop view before a new filter view is built from the given picture; Done then
        // saves the filter view's.
        if(cropView != null){
            cropView.release();
        }
        editType = 1;
        filterView = new FilterEditView(App.getAppContext(), bitmap, 0);
        filterView.init();
        viewContainer.removeAllViews();
        viewContainer.addView(filterView);
    }

    private void finishWithResult(boolean result) {
        if (result) {
            Intent returnIntent = new Intent();
            // The destination path goes back as a string under EXTRAS_DESTINATION_IMAGE_PATH. On
            // failure no result is set, so the caller sees the default RESULT_CANCELED.
            returnIntent.putExtra("EXTRAS_DESTINATION_IMAGE_PATH", Uri.parse(editedImagePath)
                    .toString());
            setResult(RESULT_OK, returnIntent);
        } else {
            Toast.makeText(this, R.string.error_could_not_apply_filter_on_image,
                    Toast.LENGTH_SHORT).show();
        }
        finish();
    }

    @Override
    public void onFilterSelected(final int filter) {
        if(filterView == null){
            return;
        }
        // The level bar drops 100 pixels, the filter and its level range are applied while it is
        // hidden, and the bar slides back in. setProgress can fire the bar's listener, which
        // reapplies that level to the filter view.
        AnimatorSet animSet = new AnimatorSet();
        animSet.play(ObjectAnimator.ofFloat(effectLevelBar, "TranslationY", 0, 100));
        animSet.setDuration(200);
        animSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

                filterView.setActiveFilter(filter);
                effectLevelBar.setMax(filterView.getFilterMaxLevel(filter));
                effectLevelBar.setProgress(filterView.getFilterLevel(filter));

                AnimatorSet animSet2= new AnimatorSet();
                animSet2.playSequentially(
                        ObjectAnimator.ofFloat(effectLevelBar, "TranslationY", 100, 0)
                );
                animSet2.setDuration(200);
                animSet2.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animSet.start();
    }

    @Override
    public void onToolbarSelected(int type) {
        // Toolbar id 0 opens filter mode and 1 returns to crop mode; the same container serves as
        // both the outgoing and the incoming view.
        switch (type) {
            case 0:
                switchToolbar(toolbarContainer, toolbarContainer, 1);
                break;
            case 1:
                switchToolbar(toolbarContainer, toolbarContainer, 0);
                break;
        }
    }

    @Override
    public void onCropActionSelected(int type) {
        // 0 turns crop mode on and applies the crop, 1 rotates, and 2 undoes; the last two turn
        // crop mode off first.
        switch (type) {
            case 0:
                cropView.setCropMode(true);
                cropView.applyCrop(null);
                break;
            case 1:
                cropView.setCropMode(false);
                cropView.rotate();
                break;
            case 2:
                cropView.setCropMode(false);
                cropView.undo();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back leaves without saving and without popping the toolbar back stack.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_images_edit);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(null);
        actionBar.setSubtitle(null);
        effectLevelBar = (SeekBar)findViewById(R.id.effect_level);
        effectLevelBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Level changes are ignored until a filter view exists.
                if(filterView == null){
                    return;
                }
                filterView.setFilterLevel(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        Bundle extras = getIntent().getExtras();
        // Without extras onCreate stops here, leaving no image loaded and the edit views unbuilt.
        if (extras == null) {
            return;
        }
        sourceImagePath = extras.getString("SourceImage");
        editedImagePath = extras.getString("EditedImage");
        editType = extras.getInt("IMAGE_EDIT_TYPE");

        // The source path arrives as a URI string and is turned into a file path before decoding.
        String editedImageDecodedPath = Uri.parse(sourceImagePath).getPath();
        sourceBitmap = BitmapFactory.decodeFile(editedImageDecodedPath);

        cropView = new CropEditView(App.getAppContext(), sourceBitmap, 0);
        cropView.setMenuItemsListener(new CropEditView.MenuItemsListener() {
            @Override
            public void onListStateChanged(boolean listEmpty) {
                toolbarFragment.setListEmpty(listEmpty);
            }
        });
        cropView.init();

        filterView = new FilterEditView(App.getAppContext(), sourceBitmap, 0);
        filterView.init();

        toolbarContainer = (FrameLayout)findViewById(R.id.image_edit_toolbar_container);
        viewContainer = (FrameLayout) findViewById(R.id.image_edit_view_container);
        FrameLayout fls = (FrameLayout)findViewById(R.id.image_edit_view_container);
        // Both views are added here, but the showCropView or showFilterView call below clears the
        // container and builds a fresh view from sourceBitmap.
        fls.addView(cropView);
        fls.addView(filterView);

        switch (editType) {
            case 0:
                showCropView(sourceBitmap);
                switchToolbar(toolbarContainer, toolbarContainer, 0);
                break;
            case 1:
                showFilterView(sourceBitmap);
                switchToolbar(toolbarContainer, toolbarContainer, 1);
                break;
            // Any other edit type closes the activity at once.
            default:
                finish();
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_activity_images_editor, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_done:

                // The filter view's bitmap is saved as it is. In crop mode, crop mode is turned on
                // first, and a null bitmap leaves the activity open with nothing saved.
                if(editType == 1){

                    Bitmap bitmap = filterView.getBitmap();

                    new SaveImageTask(bitmap).execute();

                }else if(editType == 0){

                    cropView.setCropMode(true);

                    Bitmap bitmap = cropView.getBitmap();
                    if(bitmap == null){
                        Log.d(TAG, "onOptionsItemSelected: null bitmap");
                        return true;
                    }
                    new SaveImageTask(bitmap).execute();
                }
                break;
        }
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem doneItem = menu.findItem(R.id.action_done);
        doneItem.setTitle(R.string.action_done);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onStop() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Hides any soft keyboard still attached to the focused view before the activity stops.
        if(imm != null && getCurrentFocus() != null){
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),0);
        }
        super.onStop();
    }

    private class SaveImageTask extends AsyncTask<Void, Integer, Boolean> {

        Bitmap bitmap;

        public SaveImageTask(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
            // The output is PNG when the source path is a PNG and JPEG otherwise, whatever the
            // destination path's extension.
            if (ImageUtils.isPng(sourceImagePath)) {
                format = Bitmap.CompressFormat.PNG;
            }
            return FileUtils.saveBitmap(bitmap, format,
                    Uri.parse(editedImagePath).getPath());
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Releases whichever view supplied the bitmap before finishing with the save
                    // result.
                    switch (editType){
                        case 0:
                            cropView.release();
                            break;
                        case 1:
                            filterView.release();
                            break;
                    }

                    finishWithResult(result);
                }
            });
        }
    }
}
