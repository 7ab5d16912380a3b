package com.cylevel.youchat.chat.preview;

import com.cylevel.youchat.util.StringUtils;

/**
 * Runs on the UI thread. It always targets host.replyImagePreview, not the weakly held view.
 */
final class StickerPathRunnable implements Runnable {
    private StickerLookupCallback callback;
    private String path;

    StickerPathRunnable(StickerLookupCallback callback, String path) {
        this.callback = callback;
        this.path = path;
    }

    @Override
    public void run() {
        // a known local path is loaded directly, otherwise the sticker is fetched from the server
        if (!StringUtils.isEmpty(path)) {
            callback.preview.loadStickerImage(callback.emoticon, callback.preview.host.replyImagePreview);
        } else {
            callback.preview.fetchSticker(callback.emoticon, callback.preview.host.replyImagePreview);
        }
    }
}
