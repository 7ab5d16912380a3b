package com.cylevel.youchat.chat.messages;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.widget.ImageView;

import com.cylevel.youchat.util.ThreadUtils;

/**
 * Decodes a Base64 string to a bitmap and hands it to the main thread. Malformed Base64 and
 * undecodable bytes give a null bitmap.
 */
class EncodedImageLoader implements Runnable {

    final String base64;
    final ImageView view;

    EncodedImageLoader(VideoMessagePresenter videoMessageBinder, final String base64, ImageView view) {
        this.base64 = base64;
        this.view = view;
    }

    @Override
    public void run() {
        byte[] decodedString;
        try {
            decodedString = Base64.decode(base64, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            decodedString = new byte[0];
        }
        final Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        ThreadUtils.runOnMainThread(new EncodedImageSetter(this, bitmap));
    }
}
