package com.cylevel.youchat.chat.preview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.cylevel.youchat.util.ThreadUtils;
import com.cylevel.youchat.util.ImageUtils;

/**
 * Decodes a Base64 image and hands the bitmap to ApplyBitmapTask on the UI thread.
 */
class Base64BitmapTask implements Runnable {
    final String encoded;
    final ImageView view;

    Base64BitmapTask(FavoriteVideoBinder binder, String encoded, ImageView thumbnail) {
        this.encoded = encoded;
        this.view = thumbnail;
    }

    @Override
    public void run() {
        // Malformed text decodes to no bytes. decodeByteArray returns null for those and for
        // non-image bytes, and that null is still applied, which clears the view.
        byte[] decoded = ImageUtils.decodeBase64(encoded);
        final Bitmap bitmap = BitmapFactory.decodeByteArray(decoded, 0, decoded.length);

        ThreadUtils.runOnUiThread(
                new ApplyBitmapTask(this, bitmap));
    }
}
