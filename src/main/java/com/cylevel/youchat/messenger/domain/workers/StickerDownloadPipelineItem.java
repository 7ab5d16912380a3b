/*
 * Carries no data of its own. It records only its item type in the work Data and points to
 * DefaultStickerCollectionDownloadWorker, so fromData ignores its input and returns a fresh
 * instance.
 */
package com.cylevel.youchat.messenger.domain.workers;

import androidx.work.Data;
import androidx.work.ListenableWorker;

import com.cylevel.youchat.util.AppPreferences;

import org.jivesoftware.smack.packet.Stanza;

public class StickerDownloadPipelineItem implements PipelineItem {
    public static <T extends PipelineItem> T fromData(Data data) {
        return (T) new StickerDownloadPipelineItem();
    }

    private StickerDownloadPipelineItem() {}

    public static StickerDownloadPipelineItem create() {
        return new StickerDownloadPipelineItem();
    }

    @Override
    public Data toWorkData(Data.Builder builder) {
        builder.putString("itemType", PipelineItemType.DOWNLOAD_DEFAULT_STICKERS.name());
        return builder.build();
    }

    /**
     * The key is the current user's key plus a fixed suffix. Sticker downloads for one user
     * therefore queue in a single chain, and a different user gets a separate chain.
     */
    @Override
    public String getUniqueKey() {
        return AppPreferences.getInstance().getUserKey() + "c";
    }

    @Override
    public Stanza toStanza() {
        return null;
    }

    @Override
    public <T extends Class<? extends ListenableWorker>> T getWorkerClass() {
        return (T) DefaultStickerCollectionDownloadWorker.class;
    }
}
