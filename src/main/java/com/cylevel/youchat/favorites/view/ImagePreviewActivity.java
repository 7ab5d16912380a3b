/*
 * Shows one image full screen in a zoomable view with a toolbar and progress bar. The intent
 * carries a calling fragment id and an item id. loadMediaPath picks a Realm database and query
 * from the fragment id and returns a path, which Glide loads. Back, the home button and a missing
 * record all end in cancelAndFinish, which sets RESULT_CANCELED.
 */
package com.cylevel.youchat.favorites.view;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.cylevel.youchat.R;
import com.cylevel.youchat.base.BaseActivity;
import com.cylevel.youchat.favorites.domain.FavoriteItemType;
import com.cylevel.youchat.message.FavoriteEntry;
import com.cylevel.youchat.message.MessagePart;
import com.cylevel.youchat.realm.util.RealmUtil;
import com.cylevel.youchat.util.StringUtils;
import com.cylevel.youchat.util.ZoomableImageView;

import io.realm.Realm;
import io.realm.RealmQuery;

import java.io.File;

public class ImagePreviewActivity extends BaseActivity {

    /**
     * Opened by loadMediaPath and kept in this field; the query results come from it.
     */
    private Realm realm;
    private ZoomableImageView imageView;

    @Override
    public void onBackPressed() {
        cancelAndFinish();
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get activity layout
        setContentView(R.layout.activity_image_preview);

        Toolbar toolbar = findViewById(R.id.favorites_image_preview_toolbar);
        setSupportActionBar(toolbar);

        // Without an action bar the rest of setup is skipped and the screen stays empty.
        if (getSupportActionBar() == null) {
            return;
        }

        // Back button on action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        final ActionBar actionBar = getSupportActionBar();

        // Hide title on actionbar
        actionBar.setTitle(null);
        actionBar.setSubtitle(null);
        Bundle bundle = getIntent().getExtras();

        // No extras, or an empty id below, also returns early and leaves the activity open with
        // only the toolbar.
        if (bundle == null) {return;}


        // getInt gives 0 when the key is missing, which loadMediaPath maps to null, so the
        // activity ends.
        int callingFragmentId = bundle.getInt("calling.fragment");
        String itemId = bundle.getString("media.id");
        if (StringUtils.isEmpty(itemId)) {
            return;
        }

        final ProgressBar progressBar = findViewById(R.id.favorites_image_preview_toolbar_progress_bar);
        progressBar.setVisibility(View.VISIBLE);

        // Null means no record or an unknown fragment id; the activity is cancelled before the
        // image view is set up.
        String path = loadMediaPath(callingFragmentId, itemId);
        if (path == null) {
            cancelAndFinish();
            return;
        }

        imageView = findViewById(R.id.favorites_image_preview_toolbar_image_view);
        imageView.setMaxZoom(3.f);

        // A record can exist but hold an empty path; that case shows a generic error toast before
        // cancelling.
        if (StringUtils.isEmpty(path)) {
            Toast.makeText(this, R.string.error_generic, Toast.LENGTH_SHORT).show();

            cancelAndFinish();
            return;
        }

        BitmapRequestBuilder<String, Bitmap> image = Glide.with(this).load(path)
                .asBitmap();
        // Both callbacks hide the progress bar and return false, so Glide still applies the bitmap
        // on success and runs its default failure handling.
        image.listener(new RequestListener<String, Bitmap>() {
            @Override
            public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                progressBar.setVisibility(View.GONE);
                return false;
            }

            @Override
            public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                progressBar.setVisibility(View.GONE);
                return false;
            }
        });
        image.into(imageView);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                cancelAndFinish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns null for fragment ids other than 11, 12 and 13, or when no record matches. For 11 it
     * reads the favorites database for an image entry with the given remote id, returning the
     * thumbnail URL when that names an existing file and the media path otherwise. Cases 12 and 13
     * run identical code: they read the chat database for a message part whose file name equals
     * the id and return its local path if non-empty, else its caption.
     */
    private String loadMediaPath(int fragmentId, String id) {
        String path = null;

        switch (fragmentId) {
            case 11: {
                realm = RealmUtil.getFavoritesRealm();

                RealmQuery<FavoriteEntry> favoriteQuery = realm.where(FavoriteEntry.class);
                // Filters on the caption field holding the IMAGE type name plus the remote id;
                // findFirst returns the first match or null.
                favoriteQuery.equalTo("caption", FavoriteItemType.IMAGE.toString());
                favoriteQuery.equalTo("remoteId", id);

                FavoriteEntry favoriteEntry = favoriteQuery.findFirst();

                if (favoriteEntry == null) {
                    return null;
                }

                // Existence on disk is checked only for the thumbnail; the media path is returned
                // as is.
                if (!StringUtils.isEmpty(favoriteEntry.getThumbnailUrl()) && new File(favoriteEntry.getThumbnailUrl()).exists()) {
                    return favoriteEntry.getThumbnailUrl();
                }

                return favoriteEntry.getMediaPath();
            }

            case 12: {

                realm = RealmUtil.getChatRealm();

                RealmQuery<MessagePart> messagePartQuery = realm.where(MessagePart.class);
                messagePartQuery.equalTo("width", Integer.valueOf(1));
                messagePartQuery.equalTo("fileName", id);

                MessagePart messagePart = messagePartQuery.findFirst();

                if (messagePart == null) {
                    return null;
                }

                // The local path is checked only for emptiness here, not for existence on disk.
                if (!StringUtils.isEmpty(messagePart.getLocalPath())) {

                    return messagePart.getLocalPath();
                }

                return messagePart.getCaption();
            }


            case 13: {

                realm = RealmUtil.getChatRealm();

                RealmQuery<MessagePart> messagePartQuery = realm.where(MessagePart.class);
                messagePartQuery.equalTo("width", Integer.valueOf(1));
                messagePartQuery.equalTo("fileName", id);

                MessagePart messagePart = messagePartQuery.findFirst();

                if (messagePart == null) {
                    return null;
                }

                if (!StringUtils.isEmpty(messagePart.getLocalPath())) {

                    return messagePart.getLocalPath();
                }

                return messagePart.getCaption();
            }


        }

        // Reached only for unmatched fragment ids, so it returns null.
        return path;
    }

    /**
     * Sets a cancelled result and finishes the activity.
     */
    private void cancelAndFinish() {
        // supportFinishAfterTransition lets any exit transition run before the activity closes.
        setResult(RESULT_CANCELED);
        supportFinishAfterTransition();
    }
}
