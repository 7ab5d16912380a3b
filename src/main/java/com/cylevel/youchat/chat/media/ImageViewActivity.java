/*
 * Shows one image, given as a path or URL in the intent, in a zoomable full-screen view.
 * createIntent builds the launching intent. onCreate reads the path and finishes at once when it
 * is empty; otherwise it loads the image through Glide, hides the progress bar on success, and
 * shows an error toast and finishes on failure.
 */
package com.cylevel.youchat.chat.media;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.cylevel.youchat.App;
import com.cylevel.youchat.R;
import com.cylevel.youchat.base.BaseActivity;
import com.cylevel.youchat.util.StringUtils;
import com.cylevel.youchat.util.ZoomableImageView;

public class ImageViewActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_view);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        android.support.v7.app.ActionBar ab = getSupportActionBar();
        ab.setTitle(null);

        // Must use the same key that createIntent writes.
        String imagePath = getIntent().getExtras().getString("EXTRA_IMAGE_PATH");
        if (StringUtils.isEmpty(imagePath)) {
            Toast.makeText(this, "", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        final ZoomableImageView imageView = (ZoomableImageView) findViewById(R.id.zoom_image_view);
        // Zoom is limited to 2x here.
        imageView.setMaxZoom(2f);

        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);

        BitmapRequestBuilder<String, Bitmap> request = Glide
                .with(this)
                .load(imagePath)
                .asBitmap();

        // The placeholder shows until the bitmap arrives or the load fails.
        request.placeholder(R.drawable.ic_contact_placeholder_image);
        // RESULT caches only the decoded, transformed image on disk, not the original source data.
        request.diskCacheStrategy(DiskCacheStrategy.RESULT);

        request.listener(new RequestListener<String, Bitmap>() {
            @Override
            public boolean onResourceReady(Bitmap resource, String model, com.bumptech.glide.request.target.Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                progressBar.setVisibility(View.GONE);
                return false;
            }

            @Override
            public boolean onException(Exception e, String model, com.bumptech.glide.request.target.Target<Bitmap> target, boolean isFirstResource) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(ImageViewActivity.this, R.string.error_failed_to_display_image, Toast.LENGTH_SHORT).show();
                finish();
                // Returning false lets Glide still apply its default error handling to the target,
                // although the activity is already finishing.
                return false;
            }
        });

        request.into(imageView);
    }

    /**
     * Uses the application context, so the intent can be built without an activity at hand.
     */
    public static Intent createIntent(String imagePath) {
        Intent intent = new Intent(App.getAppContext(), ImageViewActivity.class);
        intent.putExtra("EXTRA_IMAGE_PATH", imagePath);
        return intent;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        // The toolbar's up arrow closes the screen with a reverse transition instead of navigating
        // to a parent activity.
        if (itemId == android.R.id.home) {
            supportFinishAfterTransition();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
