/*
 * Applies a bitmap decoded by Base64ImageTask to that task's ImageView and then shows the view;
 * Base64ImageTask hands it to ThreadUtils.runOnUiThread.
 */
package com.cylevel.youchat.chat.favorites.type;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

class ApplyImageTask implements Runnable {
    final Base64ImageTask owner;
    final Bitmap bitmap;

    ApplyImageTask(Base64ImageTask base64ImageTask, Bitmap bitmap) {
        this.owner = base64ImageTask;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        ImageView imageView = owner.view;
        // Nothing happens when the owning task was built without a view.
        if (imageView == null) {
            return;
        }

        imageView.setImageBitmap(bitmap);
        owner.view.setVisibility(View.VISIBLE);
    }
}
