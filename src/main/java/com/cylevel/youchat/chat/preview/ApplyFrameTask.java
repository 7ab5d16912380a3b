/*
 * Sets a video frame read by VideoFrameTask on that task's ImageView and makes the view visible;
 * VideoFrameTask only creates this task for a non-null frame.
 */
package com.cylevel.youchat.chat.preview;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

class ApplyFrameTask implements Runnable{
    final VideoFrameTask owner;
    final Bitmap frame;

    ApplyFrameTask(VideoFrameTask videoFrameTask, Bitmap bitmap) {
        this.owner = videoFrameTask;
        this.frame = bitmap;
    }

    @Override
    public void run() {
        ImageView imageView = owner.view;
        // Skips the update when the owning task holds no view.
        if (imageView == null) {
            return;
        }

        imageView.setImageBitmap(frame);
        owner.view.setVisibility(View.VISIBLE);
    }
}
