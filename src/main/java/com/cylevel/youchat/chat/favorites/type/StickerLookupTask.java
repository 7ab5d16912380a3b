/*
 * Finds a local file for a sticker on a Realm thread. An Attachment2 whose thumbnail equals the
 * sticker id wins; otherwise the default cache path is used if that file exists. The result, or
 * null, goes to StickerLookupUpdater on the view's thread.
 */
package com.cylevel.youchat.chat.favorites.type;

import android.view.View;

import com.cylevel.youchat.message.Attachment2;
import com.cylevel.youchat.realmthread.RealmConsumer;
import com.rockerhieu.emojicon.emoticon.Emoticon;
import app.storage.CacheDirsHolder;

import io.realm.RealmQuery;
import io.realm.Realm;

import java.io.File;
import java.lang.ref.WeakReference;

class StickerLookupTask
        implements RealmConsumer {
    final StickerHolder holder;
    final WeakReference viewReference;
    final Emoticon emoticon;

    StickerLookupTask(StickerHolder holder, WeakReference viewReference, Emoticon emoticon) {
        this.holder = holder;
        this.viewReference = viewReference;
        this.emoticon = emoticon;
    }

    @Override
    public void accept(Realm realm) {
        // If the view has been released, there is nobody to update.
        View v = (View) viewReference.get();
        if (v == null) {
            return;
        }

        String resolvedPath = null;
        RealmQuery<Attachment2> attachmentQuery = realm.where(Attachment2.class);
        attachmentQuery.equalTo("thumbnail", emoticon.getId());

        Attachment2 attachment = attachmentQuery.findFirst();
        if (attachment != null) {
            resolvedPath = CacheDirsHolder.getInstance().resolveCachedPath(attachment.getFilePath(), emoticon.getId());
            // Stores the attachment path on the emoticon, so loadSticker later resolves the same
            // file.
            emoticon.setPath(attachment.getFilePath());
        } else {
            String defaultPath = CacheDirsHolder.getInstance().resolveDefaultPath(emoticon.getId());
            File defaultFile = new File(defaultPath);
            if (defaultFile.exists()) {
                resolvedPath = defaultFile.getPath();
            }
        }

        // View.post runs the updater on the main thread.
        v.post(new StickerLookupUpdater(this, resolvedPath));
    }
}
