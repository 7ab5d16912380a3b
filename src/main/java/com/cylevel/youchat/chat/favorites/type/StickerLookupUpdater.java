/*
 * Main-thread result of StickerLookupTask: it chooses between showing a local sticker and
 * requesting its download.
 */
package com.cylevel.youchat.chat.favorites.type;

import com.cylevel.youchat.util.StringUtils;

class StickerLookupUpdater
        implements Runnable {
    final StickerLookupTask task;
    final String path;

    StickerLookupUpdater(StickerLookupTask task, String path) {
        this.task = task;
        this.path = path;
    }

    @Override
    public void run() {
        final StickerLookupTask t = task;
        final StickerHolder holder = t.holder;

        // Only whether the path is empty matters; loadSticker resolves the path again from the
        // emoticon, which the lookup may have updated.
        if (!StringUtils.isEmpty(path)) {
            holder.loadSticker(t.emoticon, holder.views.previewImage);
        } else {
            holder.downloadSticker(t.emoticon, holder.views.previewImage);
        }
    }
}
