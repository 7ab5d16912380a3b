package com.cylevel.youchat.chat.favorites.type;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.cylevel.youchat.util.ThreadUtils;
import com.cylevel.youchat.util.ImageUtils;

/**
 * Decodes a Base64 image and posts the result to ApplyImageTask on the UI thread. The binder
 * argument is not stored.
 */
class Base64ImageTask implements Runnable {
    final String encoded;
    final ImageView view;


    Base64ImageTask(ImageFavoriteBinder imageFavoriteBinder, String base64,
                    ImageView previewImage) {
        this.encoded = base64;
        this.view = previewImage;
    }

    @Override
    public void run() {
        // Malformed text decodes to no bytes. decodeByteArray returns null for those and for
        // non-image bytes, and that null is still applied.
        byte[] decoded = ImageUtils.decodeBase64(encoded);
        final Bitmap bitmap = BitmapFactory.decodeByteArray(decoded, 0, decoded.length);

        ThreadUtils.runOnUiThread(
                new ApplyImageTask(this, bitmap));

    }
}
