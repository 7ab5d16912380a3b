/*
 * Filter picker screen that previews the source image in a GPUImageView above a RecyclerView of
 * filter thumbnails. When Done is tapped, it applies the chosen filter to the destination file.
 * onCreate reads the source and destination paths from the intent, loads the filter list and names
 * from FilterManager, appends a plain GPUImageFilter and renders one thumbnail per filter. The
 * adapter reads the static filter list and the activity's names and thumbnails by position.
 * Tapping a row previews that filter; Done runs ApplyFilterTask in the background and returns the
 * destination URI, which callers read with getDestinationPath.
 */
package com.cylevel.youchat.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cylevel.youchat.R;
import com.cylevel.youchat.base.BaseActivity;

import java.util.ArrayList;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

public class FilterImageActivity extends BaseActivity {

    /**
     * Static so that the static FilterAdapter can count rows from it; onCreate replaces it with
     * the manager's list each time the activity is created.
     */
    private static ArrayList<GPUImageFilter> filters = new ArrayList<>();


    private ArrayList<String> filterNames = new ArrayList<>();
    /**
     * Filled by buildThumbnails in filter order when the source decodes; adapter rows index into
     * it by position.
     */
    private ArrayList<Bitmap> filteredBitmaps;


    private Uri sourceUri;
    private Uri destinationUri;
    /**
     * True while the filter is being applied; onPrepareOptionsMenu uses it to disable Done so a
     * second task cannot start.
     */
    private boolean applying;
    private GPUImageView gpuImageView;
    private View progressView;
    private RecyclerView recyclerView;


//    -----------------------------------------
//    Intent contract
//    -----------------------------------------

    private static final String EXTRAS_SOURCE_IMAGE_PATH = "EXTRAS_SOURCE_IMAGE_PATH";
    private static final String EXTRAS_DESTINATION_IMAGE_PATH = "EXTRAS_DESTINATION_IMAGE_PATH";

    public static Intent createIntent(String sourceImagePath, String destinationImagePath, Context context) {
        Intent intent = new Intent(context, FilterImageActivity.class);
        intent.putExtra(EXTRAS_SOURCE_IMAGE_PATH, sourceImagePath);
        intent.putExtra(EXTRAS_DESTINATION_IMAGE_PATH, destinationImagePath);

        return intent;
    }

    /**
     * Reads the destination back from a RESULT_OK data intent; the other paths finish without one.
     */
    public static String getDestinationPath(Intent resultDataIntent) {
        Bundle extras = resultDataIntent.getExtras();
        return extras.getString(EXTRAS_DESTINATION_IMAGE_PATH);
    }

//    -----------------------------------------
//    Business logic
//    -----------------------------------------

    private class ApplyFilterTask extends AsyncTask<Void, Integer, Boolean> {

        private GPUImage gpuImage;

        public ApplyFilterTask(GPUImage gpuImage) {
            this.gpuImage = gpuImage;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs off the main thread on the preview view's GPUImage, reading from the source
            // path and writing to the destination path. The Boolean result decides success in
            // finishWithResult.
            return ImageUtils.applyFilter(gpuImage, sourceUri.getPath(), destinationUri.getPath());
        }


        @Override
        protected void onPostExecute(final Boolean result) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    finishWithResult(result);
                }
            });
        }
    }

    private void buildThumbnails() {

        // Decodes the source once, fitted to a 68dp square, and reuses that small bitmap for every
        // thumbnail.
        Bitmap scaledBitmap = BitmapUtils.decodeFitted(sourceUri.getPath(),
                (int) DeviceUtils.dpToPx(68.0F),
                (int) DeviceUtils.dpToPx(68.0F),
                true);

        filteredBitmaps = new ArrayList<>();

        // A separate GPUImage is used, so setting each filter here leaves the preview view's
        // filter unchanged.
        GPUImage itemsGPUImage = new GPUImage(this);
        for (GPUImageFilter filter : filters) {
            itemsGPUImage.setFilter(filter);

            // If decoding returned null, no bitmaps are added and the list stays empty.
            if (scaledBitmap != null) {
                filteredBitmaps.add(itemsGPUImage.getBitmapWithFilterApplied(scaledBitmap));
            }
        }
    }

    private void finishWithResult(boolean applyResult) {

        // On failure a toast is shown and the activity finishes without setting a result, which
        // Android reports as RESULT_CANCELED.
        if (applyResult) {

            Intent intent = new Intent();
            intent.putExtra(EXTRAS_DESTINATION_IMAGE_PATH, destinationUri.toString());
            setResult(Activity.RESULT_OK, intent);
        } else {
            Toast.makeText(this, R.string.error_could_not_apply_filter_on_image, Toast.LENGTH_SHORT).show();
        }

        finish();
    }

    private void setApplying(boolean applying) {
        this.applying = applying;
        progressView.setVisibility(applying ? View.VISIBLE : View.GONE);
        // Rebuilds the menu so that onPrepareOptionsMenu re-reads the applying flag.
        invalidateOptionsMenu();
    }

    private void selectFilter(int pos) {
        gpuImageView.setFilter(filters.get(pos));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_filters);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.activity_apply_filters_title);
        }


        String sourceImagePath = null;
        String destinationImagePath = null;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            sourceImagePath = extras.getString(EXTRAS_SOURCE_IMAGE_PATH);
            if (sourceImagePath != null
                    && !sourceImagePath.contains("file://")
                    && !sourceImagePath.contains("content://")) {
                sourceImagePath = "file://" + sourceImagePath;
            }
            destinationImagePath = extras.getString(EXTRAS_DESTINATION_IMAGE_PATH);
        }

        // If either path is missing, the activity finishes before any view is set up, which is why
        // onDestroy checks gpuImageView for null.
        if (!StringUtils.isEmpty(sourceImagePath) && !StringUtils.isEmpty(destinationImagePath)) {
            sourceUri = Uri.parse(sourceImagePath);
            destinationUri = Uri.parse(destinationImagePath);
        } else {
            finish();
            return;
        }

        gpuImageView = (GPUImageView) findViewById(R.id.gpuImageView);
        gpuImageView.setImage(sourceUri);
        gpuImageView.setScaleType(GPUImage.ScaleType.CENTER_INSIDE);


        progressView = findViewById(R.id.progressBar);

        // populate the filter list
        FilterManager manager = new FilterManager(this);
        filters = manager.getFilters();
        filterNames = manager.getFilterNames();

        GPUImageFilter originalFilter = new GPUImageFilter();
        // The plain filter is appended after the manager's filters, so it becomes the last row.
        filters.add(originalFilter);

        buildThumbnails();

        // hide the filter adjustments
        ((LinearLayout) findViewById(R.id.filters_instruments)).setTranslationY(250);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);

        // Previews the first filter to match the adapter's initial selected position of 0.
        selectFilter(0);

        FilterAdapter adapter = new FilterAdapter(this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onDestroy() {
        if (gpuImageView != null) {
            gpuImageView.invalidate();
        }
        super.onDestroy();
    }

//    -----------------------------------------
//    Options menu logic
//    -----------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_activity_images_filters, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
            return true;
        } else if (itemId == R.id.action_done) {
            int selectedPosition = ((FilterAdapter) recyclerView.getAdapter()).getSelectedPosition();
            // With the first row selected, Done closes without applying anything or setting a
            // result.
            if (selectedPosition == 0) {
                finish();
            } else {
                // The preview is hidden and the progress view shown while the background task
                // writes the file.
                gpuImageView.setVisibility(View.GONE);
                setApplying(true);
                new ApplyFilterTask(gpuImageView.getGPUImage()).execute();
            }
            return true;
        }


        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.action_done).setEnabled(!applying);

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Adapter for the RecyclerView that houses the filter thumbnails and names
     */
    public static class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.FilterViewHolder> {

        private FilterImageActivity activity;

        /**
         * Changed only by row taps; the activity reads it when Done is pressed.
         */
        private int selectedPosition = 0;

        public FilterAdapter(FilterImageActivity activity) {
            this.activity = activity;
        }

        @Override
        public int getItemCount() {
            // The row count follows the static filter list, which includes the appended plain
            // filter.
            return filters.size();
        }

        @Override
        public void onBindViewHolder(FilterViewHolder holder, int position) {
            holder.bind(position);
        }

        @Override
        public FilterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_filters_item, parent, false);
            return new FilterViewHolder(view);
        }

        public int getSelectedPosition() {
            return selectedPosition;
        }

        // ViewHolder for the RecyclerView rows
        public class FilterViewHolder extends RecyclerView.ViewHolder {
            public final View rootView;
            public final ImageView imageView;
            public final TextView nameView;
            public final View selectedIndicator;

            public FilterViewHolder(View view) {
                super(view);
                this.rootView = view;
                this.imageView = (ImageView) view.findViewById(R.id.imageView);
                this.nameView = (TextView) view.findViewById(R.id.filter_name);
                this.selectedIndicator = view.findViewById(R.id.selectedView);
            }

            private void bind(final int position) {
                // The thumbnail and name are looked up by the same position in the activity's
                // lists.
                imageView.setImageBitmap(activity.filteredBitmaps.get(position));
                nameView.setText(activity.filterNames.get(position));
                imageView.setBackgroundColor(activity.getResources().getColor(R.color.black_50));
                rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Storing the position and rebinding every row moves the indicator from
                        // the old row to the new one; the activity then swaps the preview filter.
                        selectedPosition = position;
                        notifyDataSetChanged();
                        activity.selectFilter(position);
                    }
                });
                selectedIndicator.setVisibility(selectedPosition == position ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }
}
