/*
 * Runs on a Realm thread to find where a sticker is stored locally, then posts the result to the
 * view through StickerPathRunnable, which loads the local file or fetches the sticker through the
 * API. A stored attachment whose thumbnail matches the emoticon id supplies the folder; otherwise
 * the shared sticker cache is checked for a file.
 */
package com.cylevel.youchat.chat.preview;

import android.view.View;

import app.storage.CacheDirsHolder;

import com.cylevel.youchat.message.Attachment2;
import com.cylevel.youchat.realmthread.RealmConsumer;
import com.rockerhieu.emojicon.emoticon.Emoticon;

import io.realm.Realm;
import io.realm.RealmQuery;

import java.io.File;
import java.lang.ref.WeakReference;

final class StickerLookupCallback implements RealmConsumer {
    /**
     * Weak, so a queued lookup does not keep the preview view alive.
     */
    final WeakReference viewRef;
    final Emoticon emoticon;
    final StickerPreview preview;

    StickerLookupCallback(StickerPreview preview, WeakReference viewRef, Emoticon emoticon) {
        this.preview = preview;
        this.viewRef = viewRef;
        this.emoticon = emoticon;
    }

    @Override
    public void accept(Realm realm) {
        final View view = (View) viewRef.get();
        // If the view is already gone, nothing is queried or posted.
        if (view == null)
            return;

        RealmQuery<Attachment2> query = realm.where(Attachment2.class);
        query.equalTo("thumbnail", emoticon.getId());

        String path;
        Attachment2 attachment = query.findFirst();

        if (attachment != null) {
            path = CacheDirsHolder.getInstance()
                    .buildStickerPath(attachment.getFilePath(), emoticon.getId());

            // Recording the folder on the emoticon lets loadStickerImage build this same path.
            emoticon.setPath(attachment.getFilePath());
        } else {
            path = CacheDirsHolder.getInstance().getCachedStickerPath(emoticon.getId());

            File file = new File(path);
            // A missing cache file leaves path null, which makes StickerPathRunnable fetch the
            // sticker instead.
            if (!file.exists()) path = null;
            else path = file.getPath();
        }

        // view.post runs the follow-up on the UI thread, where the Glide load or API request is
        // started.
        view.post(new StickerPathRunnable(this, path));
    }
}
