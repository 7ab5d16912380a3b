/*
 * Starts the download of the default sticker collection. doWork rebuilds the pipeline item from
 * the input and asks ApiClient for the collection info. It passes a StickerDownloadCallback, which
 * parses the result, stores it and retries on failure. doWork returns success right after making
 * the request, so the outcome is handled in the callback, not by WorkManager. toRealmSticker maps
 * a parsed StickerCollection onto an unmanaged Channel that the callback writes to Realm.
 */
package com.cylevel.youchat.messenger.domain.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.cylevel.youchat.api.http.ApiClient;
import com.cylevel.youchat.chat.stickers.Sticker;
import com.cylevel.youchat.chat.stickers.StickerCollection;
import com.cylevel.youchat.message.Attachment2;
import com.cylevel.youchat.message.Channel;

import io.realm.RealmList;

public class DefaultStickerCollectionDownloadWorker extends Worker {

    public DefaultStickerCollectionDownloadWorker(
            @NonNull Context appContext,
            @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        PipelineItem pipelineItem = PipelineItemFactory.create(getInputData());
        if (pipelineItem == null) {
            return Result.success();
        }
        // The item goes to the callback so that its retry tasks can enqueue the same item again.
        ApiClient.getInstance().getDefaultCollectionInfo(new StickerDownloadCallback(this, pipelineItem));
        return Result.success();
    }

    /**
     * Field names do not line up: collection id goes to keyText, name to ownerIdText, ownerId to
     * footerText, and each sticker's url, id and collectionId go to an Attachment2's mimeTypeName,
     * thumbnailUrl and filePath. Code that reads these Channels back must use the same mapping.
     * getStickers() must be non-null, or the loop throws.
     */
    static Channel toRealmSticker(StickerCollection collection) {
        Channel channel = new Channel();
        channel.setKeyText(collection.getCollectionId());
        channel.setOwnerIdText(collection.getName());
        channel.setTitleText(collection.getDescription());
        channel.setCountValue(collection.getPrice());
        channel.setRankValue(collection.getVersion());
        channel.setFooterText(collection.getOwnerId());
        channel.setAliasName(collection.getIconUrl());
        channel.setSummaryText(collection.getCoverUrl());
        RealmList<Attachment2> itemList = new RealmList<>();
        for (Sticker sticker : collection.getStickers()) {
            Attachment2 item = new Attachment2();
            item.setMimeTypeName(sticker.getUrl());
            item.setThumbnailUrl(sticker.getId());
            item.setFilePath(sticker.getCollectionId());
            itemList.add(item);
        }
        channel.setItemsList(itemList);
        return channel;
    }

}
