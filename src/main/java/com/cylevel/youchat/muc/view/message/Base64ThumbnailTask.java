/*
 * Decodes a base64 thumbnail string for a view. run() turns the string into bytes with
 * ImageUtils.decodeBase64, builds a bitmap with BitmapFactory and posts a Base64ThumbnailSetTask
 * to the UI thread to show it. Bytes that cannot be decoded give a null bitmap, which clears the
 * view.
 */
package com.cylevel.youchat.muc.view.message;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.cylevel.youchat.util.ThreadUtils;
import com.cylevel.youchat.util.ImageUtils;

class Base64ThumbnailTask implements Runnable {
    final String data;
    final ImageView view;

    Base64ThumbnailTask(VideoMessageViewHolder viewHolder, String base64, ImageView view){
        this.data = base64;
        this.view = view;
    }

    @Override
    public void run() {
        byte[] buffer = ImageUtils.decodeBase64(data);
        Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
        ThreadUtils.runOnUiThread(new Base64ThumbnailSetTask(this, bitmap));
    }
}
