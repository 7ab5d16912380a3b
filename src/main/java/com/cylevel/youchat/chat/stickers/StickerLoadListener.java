/*
 * Callback StickerCollectionLoader invokes after a failed load or each parsed category.
 */
package com.cylevel.youchat.chat.stickers;

interface StickerLoadListener {
    void onStickersLoaded();
}
