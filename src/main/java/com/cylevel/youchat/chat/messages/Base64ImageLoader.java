package com.cylevel.youchat.chat.messages;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.cylevel.youchat.util.ThreadUtils;
import com.cylevel.youchat.util.ImageUtils;

/**
 * Decodes a Base64 string to a bitmap and hands it to the main thread. Malformed Base64 and
 * undecodable bytes give a null bitmap.
 */
class Base64ImageLoader implements Runnable {

    final String base64;
    final ImageView view;

    Base64ImageLoader(VideoMessagePresenter videoMessageBinder, final String base64, ImageView view) {
        this.base64 = base64;
        this.view = view;
    }

    @Override
    public void run() {
        final byte[] decodedString = ImageUtils.decodeBase64(base64);
        final Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        ThreadUtils.runOnMainThread(new Base64ImageSetter(this, bitmap));
    }
}
