/*
 * Runs on the UI thread after ImageDecodeTask, putting the decoded bitmap into the task's view and
 * making the view visible; a null bitmap clears the image.
 */
package com.cylevel.youchat.chat.preview;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

class ImageSetter implements Runnable {
    final ImageDecodeTask decodeTask;
    final Bitmap bitmap;

    ImageSetter(ImageDecodeTask decodeTask, Bitmap bitmap) {
        this.decodeTask = decodeTask;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        ImageView view = decodeTask.view;
        if(view == null) {
            return;
        }
        view.setImageBitmap(bitmap);
        decodeTask.view.setVisibility(View.VISIBLE);
    }
}
