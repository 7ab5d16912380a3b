/*
 * Decodes a Base64 image string into a bitmap on whatever thread runs it. It then hands the result
 * to PreviewApplier, which sets it on the stored view on the main thread.
 */
package com.cylevel.youchat.chat.favorites.type;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.cylevel.youchat.util.ThreadUtils;
import com.cylevel.youchat.util.ImageUtils;

/**
 * Performs the same decode as Base64ThumbnailDecoder, here for kinds 1 and 1000. Invalid Base64
 * gives a null bitmap.
 */
class Base64PreviewDecoder
        implements Runnable {
    final String base64;
    final ImageView view;

    Base64PreviewDecoder(VideoHolder holder, String base64, ImageView view) {
        this.base64 = base64;
        this.view = view;
    }

    @Override
    public void run() {
        byte[] base64Data = ImageUtils.decodeBase64(base64);
        Bitmap bitmap = BitmapFactory.decodeByteArray(base64Data, 0, base64Data.length);

        // The bitmap goes back through the main thread because the view may only be changed there.
        ThreadUtils.runOnMainThread(new PreviewApplier(this, bitmap));
    }
}
