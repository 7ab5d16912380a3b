/*
 * Carries an image message through WorkManager in two stages. fromChat copies the base fields, the
 * first media item's id, MIME type (kept as path) and url, and the message lifetime. toWorkData
 * and fromWorkData round-trip these under shared keys. getWorkerClass returns the upload worker
 * while url is blank and the image send worker once setUrl has stored one, so storing a url moves
 * the item from the first stage to the second.
 */
package com.cylevel.youchat.pipeline.items;

import androidx.work.Data;
import androidx.work.ListenableWorker;

import com.google.android.gms.common.util.Strings;
import com.cylevel.youchat.data.chat.MediaGroupMessage;
import com.cylevel.youchat.data.chat.MediaItem;
import com.cylevel.youchat.data.chat.MessageLifetime;
import com.cylevel.youchat.messenger.domain.workers.PrivateImageSendWorker;
import com.cylevel.youchat.messenger.domain.workers.PrivateImageUploadWorker;

public class ImageMessageItem extends MessageItem<MediaGroupMessage> {
    private String mediaId;
    private String path;
    private String url;
    /**
     * Hides the base lifetime field and starts at the off lifetime until a constructor or
     * fromWorkData sets it.
     */
    private long lifetime = MessageLifetime.LIFETIME_OFF.getLifetime();

    private ImageMessageItem() {
        super();
    }


    private ImageMessageItem(MediaGroupMessage chat) {
        super(chat);
        // Only the first media item is read, so the content list must not be empty.
        MediaItem item = chat.getContent().get(0);
        this.mediaId = item.getId();
        this.path = item.getMimeType();
        this.url = item.getUrl();
        this.lifetime = chat.getLifetime();

    }

    public static ImageMessageItem fromChat(MediaGroupMessage chat) {
        return  new ImageMessageItem(chat);
    }

    public static ImageMessageItem fromWorkData(Data data) {
        ImageMessageItem item = new ImageMessageItem();
        item.readWorkData(data);
        item.mediaId = data.getString(mediaIdKey);
        item.path = data.getString(pathKey);
        item.url = data.getString(urlKey);
        // Reads the lifetime key a second time into this class's own field, and a missing key
        // yields 0.
        item.lifetime = data.getLong(lifetimeKey, 0);
        return item;
    }

    @Override
    public Data toWorkData(Data.Builder builder) {
        writeWorkData(builder);
        builder.putString(mediaIdKey, mediaId);
        builder.putString(pathKey, path);
        builder.putString(urlKey, url);
        // Written after writeWorkData, so it overwrites the base value under the same key with
        // this class's field.
        builder.putLong(lifetimeKey, lifetime);

        return builder.build();
    }

    @Override
    public String getUniqueKey() {
        return to + "m";
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Unlike the audio and file items, neither branch falls back to the base
     * PrivateMessageSendWorker.
     */
    @Override
    public <T extends Class<? extends ListenableWorker>> T getWorkerClass() {
        // Without a url the image has to be uploaded before it is sent
        return Strings.isEmptyOrWhitespace(url) ? (T) PrivateImageUploadWorker.class : (T)PrivateImageSendWorker.class;
    }


    public String getMediaId() {
        return mediaId;
    }

    /**
     * Returns the hiding field, which is the value toWorkData writes last.
     */
    @Override
    public long getLifetime() {
        return lifetime;
    }
}
