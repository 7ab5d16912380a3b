/*
 * Binds a favorited video message; the kind of the first media item picks one of three previews.
 * These are a Base64 thumbnail plus a frame pulled from the video URL, a Base64 preview alone, or
 * a file already stored under the item's id. Decoding and frame extraction run on the app's
 * primary handler and report back to the main thread through the applier classes.
 */
package com.cylevel.youchat.chat.favorites.type;

import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.cylevel.youchat.App;
import com.cylevel.youchat.R;
import com.cylevel.youchat.chat.favorites.FavoriteViewHolder;
import com.cylevel.youchat.data.chat.MediaGroupMessage;
import com.cylevel.youchat.data.chat.MediaItem;
import com.cylevel.youchat.util.DeviceUtils;
import com.cylevel.youchat.util.StringUtils;
import app.storage.CacheDirsHolder;

import java.io.File;
import java.util.List;

public class VideoHolder
        extends MessageHolder<MediaGroupMessage> {
    /**
     * Log tag used by VideoFrameExtractor.
     */
    final static String TAG = "k";


    protected VideoHolder(FavoriteViewHolder dataHolder) {
        super(dataHolder);
        dataHolder.bindItem(this);
    }

    /**
     * For kinds 2 and 1001, loads the file stored for the item id, or returns when it does not
     * exist, so the preview stays hidden.
     */
    private void loadCachedThumb(MediaItem item, final ImageView imageView) {
        String dummyFilePath = CacheDirsHolder.getInstance().resolveMediaPath(item.getId());
        File cachedFile = new File(dummyFilePath);
        if (!cachedFile.exists()) {
            return;
        }

        com.bumptech.glide.BitmapRequestBuilder request = com.bumptech.glide.Glide.with(imageView.getContext())
                .load(dummyFilePath)
                .asBitmap();

        request.diskCacheStrategy(DiskCacheStrategy.RESULT);
        // dontAnimate sets the bitmap without a fade.
        request.dontAnimate();
        request.override((int) DeviceUtils.dpToPx(170.f), (int) DeviceUtils.dpToPx(110.f));
        request.into(imageView);

        imageView.setVisibility(View.VISIBLE);
    }

    /**
     * For kind 0, the item's path holds a Base64 thumbnail and its url holds the video; both are
     * loaded in the background.
     */
    private void loadThumbnail(final MediaItem item, final ImageView imageView) {
        String previewBase64 = item.getPath();

        if (!StringUtils.isEmpty(previewBase64)) {
            Base64ThumbnailDecoder task = new Base64ThumbnailDecoder(this, previewBase64, imageView);
            App.getPrimaryHandler().post(task);
        } else if (imageView != null) {
            // Without a thumbnail, the old image is cleared so a stale one does not remain.
            imageView.setImageBitmap(null);
        }

        String videoUrl = item.getUrl();
        if (StringUtils.isEmpty(videoUrl)) {
            return;
        }

        // A fresh retriever is made for each call; VideoFrameExtractor releases it when done.
        final MediaMetadataRetriever mediaRetriever = new MediaMetadataRetriever();
        VideoFrameExtractor task = new VideoFrameExtractor(this, mediaRetriever, videoUrl, imageView);
        // Posted after the thumbnail decode on the same handler, so an extracted frame is normally
        // applied later and replaces the thumbnail.
        App.getPrimaryHandler().post(task);
    }


    /**
     * For kinds 1 and 1000, the path is decoded as a Base64 image; an empty path leaves the view
     * untouched.
     */
    private void loadBase64Preview(final MediaItem item, final ImageView imageView) {
        String base64Video = item.getPath();
        if (StringUtils.isEmpty(base64Video)) {
            return;
        }

        // clear the old image before decoding the new one
        if (imageView != null) {
            imageView.setImageBitmap(null);
        }

        Base64PreviewDecoder task = new Base64PreviewDecoder(this, base64Video, imageView);
        App.getPrimaryHandler().post(task);
    }


    @Override
    public void bind(MediaGroupMessage message) {
        super.bind(message);
        views.messageText.setText(R.string.favorites_video);

        List<MediaItem> items = message.getItems();

        // With no items, only the image is cleared; the rest was already reset by the base bind.
        if (items.size() > 0) {
            MediaItem item = items.get(0);

            // Any kind not listed loads nothing, and the preview stays hidden.
            switch (item.getKind()) {
                case 0:
                    loadThumbnail(item, views.previewImage);
                    break;
                case 1:
                case 1000:
                    loadBase64Preview(item, views.previewImage);
                    break;
                case 2:
                case 1001:
                    loadCachedThumb(item, views.previewImage);
                    break;
            }
        } else {
            views.previewImage.setImageBitmap(null);
        }
    }
}
