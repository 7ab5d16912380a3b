/*
 * Base64BitmapTask passes this task to ThreadUtils.runOnUiThread. run sets the decoded bitmap,
 * possibly null, on that task's view and makes the view visible.
 */
package com.cylevel.youchat.chat.preview;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

class ApplyBitmapTask implements Runnable {
    final Base64BitmapTask owner;
    final Bitmap bitmap;


    ApplyBitmapTask(Base64BitmapTask base64BitmapTask, Bitmap bitmap) {
        this.owner = base64BitmapTask;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        ImageView imageView = owner.view;
        // A task built with no view does nothing.
        if (imageView == null) {
            return;
        }

        imageView.setImageBitmap(bitmap);
        owner.view.setVisibility(View.VISIBLE);
    }
}
