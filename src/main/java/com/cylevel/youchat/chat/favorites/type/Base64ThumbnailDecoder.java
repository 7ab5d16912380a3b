/*
 * Decodes the Base64 thumbnail of a kind-0 video item away from the main thread, then passes the
 * bitmap to ThumbnailApplier, which sets it on the view on the main thread.
 */
package com.cylevel.youchat.chat.favorites.type;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.cylevel.youchat.util.ThreadUtils;
import com.cylevel.youchat.util.ImageUtils;

class Base64ThumbnailDecoder
        implements Runnable {
    final String base64;
    final ImageView view;

    Base64ThumbnailDecoder(VideoHolder holder, String base64, ImageView view) {
        this.base64 = base64;
        this.view = view;
    }

    @Override
    public void run() {
        // Invalid Base64 and undecodable image bytes give a null bitmap, which is still applied.
        byte[] bytes = ImageUtils.decodeBase64(base64);
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

        // The view is only touched inside ThumbnailApplier, which runs on the main thread.
        ThreadUtils.runOnMainThread(new ThumbnailApplier(this, bitmap));
    }
}
