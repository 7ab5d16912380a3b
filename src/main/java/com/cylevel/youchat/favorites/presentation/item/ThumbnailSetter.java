/*
 * UI-thread half of ThumbnailLoader: puts the extracted frame into the loader's ImageView when
 * that view is non-null.
 */
package com.cylevel.youchat.favorites.presentation.item;

import android.graphics.Bitmap;

class ThumbnailSetter implements Runnable {

    final ThumbnailLoader loader;
    final Bitmap bitmap;

    ThumbnailSetter(ThumbnailLoader loader, Bitmap bitmap) {
        this.loader = loader;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        if (loader.imageView != null) {
            loader.imageView.setImageBitmap(bitmap);
        }
    }
}
