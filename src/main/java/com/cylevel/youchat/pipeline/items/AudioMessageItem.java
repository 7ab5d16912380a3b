/*
 * Carries an audio message through the WorkManager pipeline. The public constructor copies the
 * base fields of a MediaGroupMessage plus its first media item's id, MIME type (kept as path) and
 * url. toWorkData flattens them into Data, and fromWorkData rebuilds an item from that Data under
 * the same keys. getWorkerClass picks the upload worker while url is blank, and the base send
 * worker once setUrl has stored a value.
 */
package com.cylevel.youchat.pipeline.items;

import androidx.work.Data;
import androidx.work.ListenableWorker;

import com.google.android.gms.common.util.Strings;
import com.cylevel.youchat.data.chat.MediaGroupMessage;
import com.cylevel.youchat.data.chat.MediaItem;
import com.cylevel.youchat.messenger.domain.workers.PrivateAudioUploadWorker;

public class AudioMessageItem extends MessageItem<MediaGroupMessage> {
    private String mediaId;
    private String path;
    private String url;

    private AudioMessageItem() {
        super();
    }

    /**
     * Restores the base fields first, then the three audio fields. An absent key leaves its field
     * null, and a null url makes getWorkerClass choose the upload worker.
     */
    public static AudioMessageItem fromWorkData(Data data) {
        AudioMessageItem item = new AudioMessageItem();
        item.readWorkData(data);
        item.mediaId = data.getString(mediaIdKey);
        item.path = data.getString(pathKey);
        item.url = data.getString(urlKey);
        return item;
    }

    public AudioMessageItem(MediaGroupMessage chat) {
        super(chat);
        // Only the first media item is read, so the message must hold at least one.
        MediaItem item = chat.getContent().get(0);
        this.mediaId = item.getId();
        this.path = item.getMimeType();
        this.url = item.getUrl();
    }

    @Override
    public Data toWorkData(Data.Builder builder) {
        // Base fields go in first, and the keys below must match those read in fromWorkData.
        writeWorkData(builder);
        builder.putString(mediaIdKey, mediaId);
        builder.putString(pathKey, path);
        builder.putString(urlKey, url);
        return builder.build();
    }

    @Override
    public String getUniqueKey() {
        // Media items use the recipient plus "m", e.g. recipient r1 gives r1m. That differs from
        // the plain r1 used by text items to the same recipient.
        return to + "m";
    }

    public String getPath() {
        return path;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }



    @Override
    public <T extends Class<? extends ListenableWorker>> T getWorkerClass() {
        // Without a url the audio has to be uploaded first
        return Strings.isEmptyOrWhitespace(url) ? (T) PrivateAudioUploadWorker.class : super.getWorkerClass();
    }

    public String getMediaId() {
        return mediaId;
    }

}
