/*
 * Describes a video that still needs compression. fromChat copies the base message fields plus the
 * first media item's id and caption (stored as path). toWorkData writes them to WorkManager Data,
 * and fromWorkData reads them back by the same keys. getWorkerClass always returns
 * CompressVideoWorker, and setPath lets a step swap in a new path.
 */
package com.cylevel.youchat.pipeline.items;

import androidx.work.Data;
import androidx.work.ListenableWorker;

import com.cylevel.youchat.data.chat.MediaGroupMessage;
import com.cylevel.youchat.data.chat.MediaItem;
import com.cylevel.youchat.messenger.domain.workers.CompressVideoWorker;

public class CompressVideoItem extends MessageItem< MediaGroupMessage> {
    private String mediaId;
    private String path;

    private CompressVideoItem() {

    }

    private CompressVideoItem(MediaGroupMessage message) {
        super(message);
        // Reads only the first media item, so an empty content list fails here.
        MediaItem item = message.getContent().get(0);
        this.mediaId = item.getId();
        this.path = item.getCaption();
    }

    public static CompressVideoItem fromWorkData(Data data) {
        CompressVideoItem item = new CompressVideoItem();
        // The private no-arg constructor leaves every field unset, so the base fields are read
        // before the video fields.
        item.readWorkData(data);
        item.mediaId = data.getString(mediaIdKey);
        item.path = data.getString(pathKey);
        return item;
    }

    public static CompressVideoItem fromChat(MediaGroupMessage chat) {
        return new CompressVideoItem(chat);
    }

    @Override
    public Data toWorkData(Data.Builder builder) {
        writeWorkData(builder);
        builder.putString(mediaIdKey, mediaId);
        builder.putString(pathKey, path);

        return builder.build();
    }

    @Override
    public String getUniqueKey() {
        // Recipient plus "m", the same key every media item uses.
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
        return (T) CompressVideoWorker.class;
    }
}
