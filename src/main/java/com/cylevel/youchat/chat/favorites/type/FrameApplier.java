/*
 * Shows the video frame pulled by VideoFrameExtractor: on the main thread it sets the frame on the
 * extractor's view and makes the view visible.
 */
package com.cylevel.youchat.chat.favorites.type;

import android.graphics.Bitmap;
import android.view.View;

class FrameApplier
        implements Runnable {
    final VideoFrameExtractor extractor;
    final Bitmap bitmap;

    FrameApplier(VideoFrameExtractor extractor, Bitmap bitmap) {
        this.extractor = extractor;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        // If the extractor was never given a view, there is nothing to update.
        if (extractor.view == null) {
            return;
        }

        extractor.view.setImageBitmap(bitmap);
        extractor.view.setVisibility(View.VISIBLE);
    }
}
