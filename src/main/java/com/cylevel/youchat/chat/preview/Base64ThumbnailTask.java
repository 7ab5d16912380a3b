/*
 * Decodes Base64 thumbnail text into a bitmap on whatever thread runs the task. It then passes the
 * bitmap in an ApplyThumbnailTask to ThreadUtils.runOnUiThread, which sets it on the view.
 */
package com.cylevel.youchat.chat.preview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.cylevel.youchat.util.ThreadUtils;
import com.cylevel.youchat.util.ImageUtils;

class Base64ThumbnailTask implements Runnable {
    /**
     * Base64 text as taken from the media item's getPath by FavoriteVideoBinder.
     */
    final String encoded;
    final ImageView view;

    Base64ThumbnailTask(FavoriteVideoBinder binder, String encoded, ImageView thumbnail) {
        this.encoded = encoded;
        this.view = thumbnail;
    }

    @Override
    public void run() {
        // Malformed Base64 and non-image bytes yield a null bitmap, which is still applied.
        byte[] decoded = ImageUtils.decodeBase64(encoded);
        final Bitmap bitmap = BitmapFactory.decodeByteArray(decoded, 0, decoded.length);

        ThreadUtils.runOnUiThread(
                new ApplyThumbnailTask(this, bitmap));

    }
}
