/*
 * Binds a favorited sticker message. bind looks up the sticker's local file on the privacy Realm
 * thread through StickerLookupTask. StickerLookupUpdater then calls loadSticker when a file was
 * found, or downloadSticker otherwise, which asks the API for the sticker URL.
 */
package com.cylevel.youchat.chat.favorites.type;

import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.cylevel.youchat.R;
import com.cylevel.youchat.api.http.ApiClient;
import com.cylevel.youchat.chat.favorites.FavoriteViewHolder;
import com.cylevel.youchat.data.chat.StickerMessage;
import com.cylevel.youchat.realmthread.RealmThreads;
import com.cylevel.youchat.util.StringUtils;
import com.rockerhieu.emojicon.emoticon.Emoticon;
import app.storage.CacheDirsHolder;

import java.lang.ref.WeakReference;

public class StickerHolder
    extends MessageHolder<StickerMessage> {


    protected StickerHolder(FavoriteViewHolder dataHolder) {
        super(dataHolder);
        dataHolder.bindItem(this);
    }

    final void loadSticker(Emoticon emoticon, ImageView imageView) {

        String path;
        // A known path is resolved within the cache; without one, the default location for the
        // sticker id is used.
        if (!StringUtils.isEmpty(emoticon.getPath())) {
            path = CacheDirsHolder.getInstance().resolveCachedPath(emoticon.getPath(), emoticon.getId());
        } else {
            path = CacheDirsHolder.getInstance().resolveDefaultPath(emoticon.getId());
        }

        // Clears the old image so nothing stale shows while Glide loads.
        imageView.setImageBitmap(null);

        com.bumptech.glide.DrawableRequestBuilder request = com.bumptech.glide.Glide.with(imageView.getContext())
                .load(path);

        request.diskCacheStrategy(DiskCacheStrategy.RESULT);
        request.into(imageView);
        imageView.setVisibility(View.VISIBLE);
    }

    final void downloadSticker(Emoticon emoticon, ImageView imageView) {
        // The image is cleared before the async API call and reappears only through
        // StickerDownloadCallback.
        imageView.setImageBitmap(null);
        ApiClient.getInstance().getStickerUrl(
                emoticon.getId(),
                new StickerDownloadCallback(this, imageView)
        );
    }

    @Override
    public void bind(StickerMessage message) {
        super.bind(message);
        if (message == null) {
            return;
        }

        views.messageText.setText(R.string.sticker);

        Emoticon emoticon = message.getContent();
        // A weak reference lets the view be released while the lookup is pending; the task then
        // stops.
        WeakReference<ImageView> imageReference = new WeakReference<>(views.previewImage);
        RealmThreads.getPrivacyThread().postAsync(new StickerLookupTask(this, imageReference, emoticon));
    }
}
