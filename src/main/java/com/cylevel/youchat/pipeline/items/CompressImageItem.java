/*
 * Describes an image that still needs compression. fromChat copies the message's base fields, its
 * first media item's id and caption (kept as path) and the message lifetime. toWorkData and
 * fromWorkData carry them through WorkManager Data under shared keys. getWorkerClass always names
 * CompressImageWorker, and setPath lets a step replace the stored path.
 */
package com.cylevel.youchat.pipeline.items;

import androidx.work.Data;
import androidx.work.ListenableWorker;

import com.cylevel.youchat.data.chat.MediaGroupMessage;
import com.cylevel.youchat.data.chat.MediaItem;
import com.cylevel.youchat.data.chat.MessageLifetime;
import com.cylevel.youchat.messenger.domain.workers.CompressImageWorker;

public class CompressImageItem extends MessageItem<MediaGroupMessage>  {
    private String mediaId;
    private String path;
    /**
     * Hides the base lifetime field. It holds the off lifetime until the constructor or
     * fromWorkData overwrites it.
     */
    private long lifetime = MessageLifetime.LIFETIME_OFF.getLifetime();

    private CompressImageItem() {

    }

    private CompressImageItem(MediaGroupMessage message) {
        super(message);
        MediaItem item = message.getContent().get(0);
        this.mediaId = item.getId();
        this.path = item.getCaption();
        this.lifetime = message.getLifetime();
    }

    public static CompressImageItem fromWorkData(Data data) {
        CompressImageItem item = new CompressImageItem();
        item.readWorkData(data);
        item.mediaId = data.getString(mediaIdKey);
        item.path = data.getString(pathKey);
        // Reads the same lifetime key that readWorkData already read. A missing key gives 0, not
        // the off default.
        item.lifetime = data.getLong(lifetimeKey, 0);
        return item;
    }

    public static CompressImageItem fromChat(MediaGroupMessage message) {
        return new CompressImageItem(message);
    }

    @Override
    public Data toWorkData(Data.Builder builder) {

        writeWorkData(builder);
        builder.putString(mediaIdKey, mediaId);
        builder.putString(pathKey, path);
        // Written after writeWorkData, so this value replaces the base lifetime under the same
        // key.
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



    @Override
    public <T extends Class<? extends ListenableWorker>> T getWorkerClass() {
        return (T) CompressImageWorker.class;
    }

    /**
     * Returns this class's own lifetime field rather than the hidden base one.
     */
    @Override
    public long getLifetime() {
        return lifetime;
    }
}
