/*
 * Main-thread step of Base64ThumbnailDecoder: it sets the bitmap, even a null one, on the
 * decoder's view and shows the view.
 */
package com.cylevel.youchat.chat.favorites.type;

import android.graphics.Bitmap;
import android.view.View;

class ThumbnailApplier
        implements Runnable {
    final Base64ThumbnailDecoder decoder;
    final Bitmap bitmap;

    ThumbnailApplier(Base64ThumbnailDecoder decoder, Bitmap bitmap) {
        this.decoder = decoder;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        // A missing view means there is nothing to update.
        if (decoder.view == null) {
            return;
        }

        decoder.view.setImageBitmap(bitmap);
        decoder.view.setVisibility(View.VISIBLE);
    }
}
