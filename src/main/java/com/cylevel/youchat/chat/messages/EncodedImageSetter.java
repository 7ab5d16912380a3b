/*
 * Puts the bitmap an EncodedImageLoader decoded into that loader's ImageView on the main thread: a
 * null view is skipped, and a null bitmap clears the image.
 */
package com.cylevel.youchat.chat.messages;

import android.graphics.Bitmap;
import android.widget.ImageView;

class EncodedImageSetter implements Runnable {
    final EncodedImageLoader loader;
    final Bitmap bitmap;

    EncodedImageSetter(EncodedImageLoader base64ImageLoader, Bitmap bitmap) {
        this.loader = base64ImageLoader;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        ImageView iv = loader.view;
        if (iv != null) {
            iv.setImageBitmap(bitmap);
        }
    }
}
