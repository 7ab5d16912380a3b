/*
 * Pulls one frame from a video URL with MediaMetadataRetriever on a background handler. When a
 * frame is found, it hands the frame to FrameApplier for the main thread. The retriever is
 * released after use, whether or not extraction succeeds.
 */
package com.cylevel.youchat.chat.favorites.type;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.util.Log;
import android.widget.ImageView;

import com.cylevel.youchat.util.ThreadUtils;

import java.util.HashMap;

class VideoFrameExtractor
        implements Runnable {
    final MediaMetadataRetriever retriever;
    final String url;
    final ImageView view;

    VideoFrameExtractor(VideoHolder holder, MediaMetadataRetriever retriever, String url, ImageView view) {
        this.retriever = retriever;
        this.url = url;
        this.view = view;
    }

    @Override
    public void run() {
        try {
            retriever.setDataSource(url, new HashMap<String, String>());

            Bitmap bitmap = retriever.getFrameAtTime();
            // No frame means nothing is posted and the current image stays.
            if (bitmap != null) {
                ThreadUtils.runOnMainThread(new FrameApplier(this, bitmap));
            }

        } catch (RuntimeException ex) {
            // Runtime failures from the retriever are logged and not rethrown.
            Log.e(VideoHolder.TAG, "Thumbnail bitmap decode failed", ex);
        } finally {
            try {
                // Release runs even after a failure; its own errors are only logged.
                retriever.release();
            } catch (Exception ex) {
                Log.e(VideoHolder.TAG, "Retriever release failed", ex);
            }
        }
    }
}
