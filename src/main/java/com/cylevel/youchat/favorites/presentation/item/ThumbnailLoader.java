/*
 * Extracts one frame from a video on whatever thread runs it and hands the frame to a
 * ThumbnailSetter on the UI thread, which puts it into the target ImageView. MediaItemBinder posts
 * it to the worker handler for the send dialog. Each instance owns its retriever and releases it
 * at the end of run, so an instance is good for one run only.
 */
package com.cylevel.youchat.favorites.presentation.item;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.util.Log;
import android.widget.ImageView;

import com.cylevel.youchat.util.ThreadUtils;

import java.util.HashMap;
import java.util.Map;

class ThumbnailLoader implements Runnable {

    final MediaMetadataRetriever retriever;
    final String path;
    final ImageView imageView;

    ThumbnailLoader(MediaItemBinder binder, MediaMetadataRetriever retriever, String path, ImageView imageView) {
        this.retriever = retriever;
        this.path = path;
        this.imageView = imageView;
    }

    @Override
    public void run() {
        try {
            final Map<String, String> metadata = new HashMap<String, String>();
            retriever.setDataSource(path, metadata);
            final Bitmap frameAtTime = retriever.getFrameAtTime();

            if (frameAtTime != null) {
                ThreadUtils.runOnUiThread(new ThumbnailSetter(this, frameAtTime));
            }

        } catch (RuntimeException re) {
            Log.e(MediaItemBinder.TAG, "Thumbnail bitmap decode failed.", re);
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                Log.e(MediaItemBinder.TAG, "Retriever release failed.", e);
            }
        }
    }
}
