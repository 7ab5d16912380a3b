/*
 * Reads a frame from a video source with MediaMetadataRetriever as posted by FavoriteVideoBinder,
 * and hands a non-null frame to ApplyFrameTask through ThreadUtils.runOnUiThread.
 */
package com.cylevel.youchat.chat.preview;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.util.Log;
import android.widget.ImageView;

import com.cylevel.youchat.util.ThreadUtils;

import java.util.HashMap;

class VideoFrameTask implements Runnable {
    final MediaMetadataRetriever retriever;
    final String path;
    final ImageView view;

    VideoFrameTask(FavoriteVideoBinder binder,
                   MediaMetadataRetriever retriever,
                   String path,
                   ImageView thumbnail) {
        this.retriever = retriever;
        this.path = path;
        this.view = thumbnail;
    }

    @Override
    public void run() {
        try {
            // The header-map overload lets path be a network URL, and an empty map sends no extra
            // headers.
            retriever.setDataSource(
                    path, new HashMap<String, String>());
            Bitmap bitmap = retriever.getFrameAtTime();
            if (bitmap != null) {
                ThreadUtils.runOnUiThread(
                        new ApplyFrameTask(this, bitmap));
            }
        } catch (RuntimeException exception) {
            // setDataSource and getFrameAtTime report bad sources with runtime exceptions. These
            // are logged here, so the exception does not escape run.
            Log.e(FavoriteVideoBinder.TAG, "Thumbnail bitmap decode failed", exception);
        }
    }
}
