/*
 * Main-thread step of a sticker download: it loads the authorized URL into the callback's image
 * view with Glide and shows the view.
 */
package com.cylevel.youchat.chat.favorites.type;

import android.view.View;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

class StickerLoadRunnable
        implements Runnable {
    final StickerDownloadCallback callback;
    final com.bumptech.glide.load.model.GlideUrl fetcher;

    StickerLoadRunnable(StickerDownloadCallback callback, com.bumptech.glide.load.model.GlideUrl fetcher) {
        this.callback = callback;
        this.fetcher = fetcher;
    }

    @Override
    public void run() {
        com.bumptech.glide.DrawableRequestBuilder request = com.bumptech.glide.Glide.with(callback.imageView.getContext())
                .load(fetcher);

        // SOURCE caches the downloaded original data on disk, rather than the resized result the
        // other Glide loads cache.
        request.diskCacheStrategy(DiskCacheStrategy.SOURCE);
        request.into(callback.imageView);
        callback.imageView.setVisibility(View.VISIBLE);
    }
}
