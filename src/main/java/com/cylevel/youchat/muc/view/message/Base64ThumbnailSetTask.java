/*
 * Runs on the UI thread after Base64ThumbnailTask.run() posts it, and sets that task's decoded
 * thumbnail bitmap on the task's image view, skipping the update when the view is null.
 */
package com.cylevel.youchat.muc.view.message;

import android.graphics.Bitmap;

class Base64ThumbnailSetTask implements Runnable {
    final Bitmap bitmap;
    final Base64ThumbnailTask task;

    Base64ThumbnailSetTask(Base64ThumbnailTask task, Bitmap bitmap){
        this.task = task;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        if(task.view != null) {
            task.view.setImageBitmap(bitmap);
        }
    }
}
