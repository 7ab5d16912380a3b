/*
 * Runs on the UI thread after Base64ImageTask.run() posts it, and sets that task's decoded bitmap
 * on the task's image view unless the view is null.
 */
package com.cylevel.youchat.muc.view.message;

import android.graphics.Bitmap;

class Base64ImageSetTask implements Runnable {
    final Bitmap bitmap;
    final Base64ImageTask task;

    Base64ImageSetTask(Base64ImageTask task, Bitmap bitmap){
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
