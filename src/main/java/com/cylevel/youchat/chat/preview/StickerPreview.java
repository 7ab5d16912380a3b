/*
 * Reply preview for sticker messages. bind sets the sticker label and hands a lookup to the
 * privacy Realm thread. StickerLookupCallback and StickerPathRunnable then call back into
 * loadStickerImage when a local file is known, or into fetchSticker, which asks the API for the
 * sticker URL and leaves the load to StickerFetchCallback.
 */
package com.cylevel.youchat.chat.preview;

import android.view.View;
import android.widget.ImageView;

import app.storage.CacheDirsHolder;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.cylevel.youchat.R;
import com.cylevel.youchat.api.http.ApiClient;
import com.cylevel.youchat.chat.messages.MessageViewHolder;
import com.cylevel.youchat.data.chat.StickerMessage;
import com.cylevel.youchat.realmthread.RealmThreads;
import com.cylevel.youchat.util.StringUtils;
import com.cylevel.youchat.vcard2.VCardLoader;
import com.rockerhieu.emojicon.emoticon.Emoticon;

import java.lang.ref.WeakReference;

public class StickerPreview extends BasePreview<StickerMessage> {
    protected StickerPreview(MessageViewHolder viewHolder, VCardLoader repository) {
        super(viewHolder, repository);
        viewHolder.setActionListener(this);
    }

    /**
     * Builds the path from the emoticon's stored folder when set, else from the shared cache, and
     * loads it into the view.
     */
    void loadStickerImage(Emoticon emoticon, ImageView imageView) {
        String path;

        // use the stored sticker folder when it is known
        if (!StringUtils.isEmpty(emoticon.getPath())) {
            path = CacheDirsHolder.getInstance().buildStickerPath(
                    emoticon.getPath(),
                    emoticon.getId()
            );
        } else {
            path = CacheDirsHolder.getInstance().getCachedStickerPath(emoticon.getId());
        }

        // Clearing first stops the previous sticker from showing while Glide loads.
        imageView.setImageBitmap(null);

        com.bumptech.glide.DrawableRequestBuilder builder = com.bumptech.glide.Glide.with(imageView.getContext()).load(path);

        // RESULT caches the transformed image rather than the source file.
        builder.diskCacheStrategy(DiskCacheStrategy.RESULT);
        builder.into(imageView);
        imageView.setVisibility(View.VISIBLE);
    }

    /**
     * Clears the view and asks the API for the sticker URL; the callback either loads the image or
     * shows an error toast.
     */
    final void fetchSticker(final Emoticon emoticon, final ImageView imageView) {
        imageView.setImageBitmap(null);

        ApiClient.getInstance().getStickerUrl(emoticon.getId(), new StickerFetchCallback(this, imageView));
    }

    @Override
    public void bind(StickerMessage messagePayload) {
        super.bind(messagePayload);
        host.messagePreview.setText(R.string.sticker);

        final Emoticon emoticon = messagePayload.getContent();
        final WeakReference<View> viewRef = new WeakReference<>(host.replyImagePreview);

        // The Realm query runs on the privacy thread, not the calling thread.
        RealmThreads.getPrivacyThread().postAsync(new StickerLookupCallback(this, viewRef, emoticon));
    }
}
