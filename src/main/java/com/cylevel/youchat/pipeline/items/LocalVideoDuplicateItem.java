/*
 * Describes a video to be handled by LocalVideoDuplicateWorker. fromChat copies the base message
 * fields plus the first media item's id and MIME type (stored as path). toWorkData writes them to
 * WorkManager Data, and fromWorkData restores them by the same keys. The worker class never
 * depends on the item's state, and setPath lets a step replace the stored path.
 */
package com.cylevel.youchat.pipeline.items;

import androidx.work.Data;
import androidx.work.ListenableWorker;

import com.cylevel.youchat.data.chat.MediaGroupMessage;
import com.cylevel.youchat.data.chat.MediaItem;
import com.cylevel.youchat.messenger.domain.workers.LocalVideoDuplicateWorker;

public class LocalVideoDuplicateItem extends MessageItem< MediaGroupMessage> {
    private String mediaId;
    private String path;

    private LocalVideoDuplicateItem() {

    }

    private LocalVideoDuplicateItem(MediaGroupMessage message) {
        super(message);
        // Only the first media item is read, so an empty content list fails here.
        MediaItem item = message.getContent().get(0);
        this.mediaId = item.getId();
        this.path = item.getMimeType();
    }

    public static LocalVideoDuplicateItem fromWorkData(Data data) {
        LocalVideoDuplicateItem item = new LocalVideoDuplicateItem();
        // Base fields are read before the two media fields, and a missing key leaves its field
        // null.
        item.readWorkData(data);
        item.mediaId = data.getString(mediaIdKey);
        item.path = data.getString(pathKey);
        return item;
    }

    public static LocalVideoDuplicateItem fromChat(MediaGroupMessage chat) {
        return new LocalVideoDuplicateItem(chat);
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
        // Recipient plus "m", like the other media items.
        return to + "m";
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }



    /**
     * Always LocalVideoDuplicateWorker, whatever path holds.
     */
    @Override
    public <T extends Class<? extends ListenableWorker>> T getWorkerClass() {
        return (T) LocalVideoDuplicateWorker.class;
    }
}
