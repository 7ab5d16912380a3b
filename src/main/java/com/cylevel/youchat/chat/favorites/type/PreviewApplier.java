/*
 * Main-thread step of Base64PreviewDecoder: it sets the decoded bitmap, which may be null, on the
 * decoder's view and shows the view.
 */
package com.cylevel.youchat.chat.favorites.type;

import android.graphics.Bitmap;
import android.view.View;

class PreviewApplier
        implements Runnable {
    final Base64PreviewDecoder decoder;
    final Bitmap bitmap;

    PreviewApplier(Base64PreviewDecoder decoder, Bitmap bitmap) {
        this.decoder = decoder;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        // Nothing is updated when the decoder was given no view.
        if (decoder.view == null) {
            return;
        }

        decoder.view.setImageBitmap(bitmap);
        decoder.view.setVisibility(View.VISIBLE);
    }
}
