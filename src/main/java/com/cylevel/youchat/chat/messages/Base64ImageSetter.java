/*
 * Runs a Base64ImageLoader's result on the main thread by putting its bitmap into that loader's
 * ImageView: a null view is skipped, and a null bitmap clears the image.
 */
package com.cylevel.youchat.chat.messages;

import android.graphics.Bitmap;
import android.widget.ImageView;

class Base64ImageSetter implements Runnable {
    final Base64ImageLoader loader;
    final Bitmap bitmap;

    Base64ImageSetter(Base64ImageLoader loader, Bitmap bitmap) {
        this.loader = loader;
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
