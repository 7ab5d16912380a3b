/*
 * A stateless job for SupportSyncWorker: its Data holds only the itemType, and it sends no stanza.
 */
package com.cylevel.youchat.messenger.domain.workers;

import androidx.work.Data;
import androidx.work.ListenableWorker;

import com.cylevel.youchat.util.AppPreferences;

import org.jivesoftware.smack.packet.Stanza;

public class SupportSyncItem implements PipelineItem {

    private SupportSyncItem() {
    }

    public static <T extends PipelineItem> T fromWorkData(Data  data) {
        return (T) new SupportSyncItem();
    }

    public static SupportSyncItem create() {
        return new SupportSyncItem();
    }

    @Override
    public Data  toWorkData(Data.Builder  builder) {
        builder.putString("itemType", PipelineItemType.SUPPORT_SYNC.name());
        return builder.build();
    }

    @Override
    public <T extends Class<? extends ListenableWorker>> T getWorkerClass() {
        return (T) SupportSyncWorker.class;
    }

    @Override
    public String getUniqueKey() {
        // Key is the stored user key with a c suffix, read from AppPreferences on each call.
        return AppPreferences.getInstance().getUserKey() +"c";
    }

    @Override
    public Stanza toStanza() {
        return null;
    }
}
