/*
 * Writes a map snapshot bitmap as a JPEG to the cache file obtained for the target favorite's id,
 * then records that path on the favorite through setPath.
 */
package com.cylevel.youchat.favorites.presentation.item;

import android.graphics.Bitmap;

import app.storage.CacheDirsHolder;

import com.cylevel.youchat.util.FileUtils;

class SnapshotSaver implements Runnable {
    final SnapshotTarget target;
    final Bitmap bitmap;

    SnapshotSaver(final SnapshotTarget target, final Bitmap bitmap) {
        this.target = target;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        final String path = CacheDirsHolder.getInstance().getCacheFile(target.favorite.getId());
        FileUtils.saveBitmap(bitmap, Bitmap.CompressFormat.JPEG, path);

        target.favorite.setPath(path);
    }
}
