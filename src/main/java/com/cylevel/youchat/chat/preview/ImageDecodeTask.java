/*
 * Decodes a base64 image on whatever thread runs it and posts the resulting bitmap, which may be
 * null, to the UI thread through ImageSetter, which reads this task's view field.
 */
package com.cylevel.youchat.chat.preview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.cylevel.youchat.util.ThreadUtils;
import com.cylevel.youchat.util.ImageUtils;

class ImageDecodeTask implements Runnable {
    final String base64;
    final ImageView view;

    ImageDecodeTask(ImagePreviewHolder imagePreviewHolder, String base64String, ImageView imageView) {
        this.base64 = base64String;
        this.view = imageView;
    }

    @Override
    public void run() {

        // The bitmap is null when the base64 is malformed or the bytes are no image.
        final byte[] imageAsBytes = ImageUtils.decodeBase64(base64);
        final Bitmap bitmap = BitmapFactory.decodeByteArray(imageAsBytes, 0,
                imageAsBytes.length);

        // The bitmap is applied from the UI thread because views may only be changed there.
        ThreadUtils.runOnUiThread(new ImageSetter(this, bitmap));

    }
}
