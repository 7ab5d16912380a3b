/*
 * Sets the bitmap decoded by Base64ThumbnailTask, which may be null, on that task's ImageView and
 * makes the view visible after ThreadUtils.runOnUiThread dispatches it.
 */
package com.cylevel.youchat.chat.preview;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

class ApplyThumbnailTask implements Runnable {
    final Base64ThumbnailTask owner;
    final Bitmap bitmap;

    ApplyThumbnailTask(Base64ThumbnailTask base64ThumbnailTask, Bitmap bitmap) {
        this.owner = base64ThumbnailTask;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        ImageView imageView = owner.view;
        // Does nothing when no view was given.
        if (imageView == null) {
            return;
        }

        imageView.setImageBitmap(bitmap);
        owner.view.setVisibility(View.VISIBLE);
    }
}
