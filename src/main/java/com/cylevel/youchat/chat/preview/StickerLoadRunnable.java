/*
 * Runs on the UI thread to load a sticker from its header-bearing URL into the callback's view and
 * make the view visible.
 */
package com.cylevel.youchat.chat.preview;

import android.view.View;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

final class StickerLoadRunnable implements Runnable {
    final StickerFetchCallback callback;
    final com.bumptech.glide.load.model.GlideUrl glideUrl;

    StickerLoadRunnable(StickerFetchCallback callback, com.bumptech.glide.load.model.GlideUrl glideUrl) {
        this.callback = callback;
        this.glideUrl = glideUrl;
    }

    @Override
    public void run() {
        com.bumptech.glide.DrawableRequestBuilder builder = com.bumptech.glide.Glide.with(callback.view.getContext()).load(glideUrl);

        // SOURCE keeps the original download in Glide's disk cache.
        builder.diskCacheStrategy(DiskCacheStrategy.SOURCE);
        builder.into(callback.view);
        callback.view.setVisibility(View.VISIBLE);
    }
}
