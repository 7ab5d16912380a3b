package com.cylevel.youchat.muc.view.message;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.widget.ImageView;

import com.cylevel.youchat.util.ThreadUtils;

/**
 * Decodes a base64 image where it is posted and hands only the view update to the UI thread.
 * BitmapFactory returns null for undecodable bytes.
 */
class Base64ImageTask implements Runnable {
    final String data;
    final ImageView view;

    Base64ImageTask(VideoMessageViewHolder viewHolder, String base64, ImageView view){
        this.data = base64;
        this.view = view;
    }

    @Override
    public void run() {
        byte[] buffer;
        try {
            buffer = Base64.decode(data, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            buffer = new byte[0];
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
        ThreadUtils.runOnUiThread(new Base64ImageSetTask(this, bitmap));
    }
}
