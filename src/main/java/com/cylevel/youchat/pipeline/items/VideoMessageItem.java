/*
 * Carries a video message through WorkManager. fromChat copies the base fields and the first media
 * item's id, MIME type (stored as path) and url, and toWorkData and fromWorkData round-trip them
 * under shared keys. getWorkerClass chooses the video upload worker while url is blank and the
 * video send worker once setUrl stores one. setPath lets a step replace the stored path.
 */
package com.cylevel.youchat.pipeline.items;

import androidx.work.Data;
import androidx.work.ListenableWorker;

import com.google.android.gms.common.util.Strings;
import com.cylevel.youchat.data.chat.MediaGroupMessage;
import com.cylevel.youchat.data.chat.MediaItem;
import com.cylevel.youchat.messenger.domain.workers.PrivateVideoSendWorker;
import com.cylevel.youchat.messenger.domain.workers.PrivateVideoUploadWorker;

public class VideoMessageItem extends MessageItem<MediaGroupMessage> {
    private String url;




    private String mediaId;
    private String path;

    private VideoMessageItem() {

    }

    private VideoMessageItem(MediaGroupMessage chat) {
        super(chat);
        // Only the first media item is used, so an empty content list fails here.
        MediaItem item = chat.getContent().get(0);
        this.mediaId = item.getId();
        this.path = item.getMimeType();
        this.url = item.getUrl();
    }

    public static VideoMessageItem fromChat(MediaGroupMessage message) {
        return new VideoMessageItem(message);
    }

    public static VideoMessageItem fromWorkData(Data data) {
        VideoMessageItem item = new VideoMessageItem();
        // Base fields first, then the three video fields. A missing url key leaves url null, which
        // routes the item to the upload worker.
        item.readWorkData(data);
        item.mediaId = data.getString(mediaIdKey);
        item.path = data.getString(pathKey);
        item.url = data.getString(urlKey);

        return item;
    }

    @Override
    public Data toWorkData(Data.Builder builder) {

        // Keys here must match those read in fromWorkData.
        writeWorkData(builder);
        builder.putString(mediaIdKey, mediaId);
        builder.putString(pathKey, path);
        builder.putString(urlKey, url);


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
     * A whitespace-only url counts as blank, e.g. " " still goes to PrivateVideoUploadWorker.
     */
    @Override
    public <T extends Class<? extends ListenableWorker>> T getWorkerClass() {
        // Without a url the video has to be uploaded before it is sent
        return Strings.isEmptyOrWhitespace(url) ? (T) PrivateVideoUploadWorker.class : (T)PrivateVideoSendWorker.class;
    }

    public String getMediaId() {
        return mediaId;
    }
}
