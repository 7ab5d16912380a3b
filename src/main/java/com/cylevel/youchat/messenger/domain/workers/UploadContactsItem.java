/*
 * A stateless, package-private job for UploadContactsWorker. Its Data holds only the itemType, so
 * fromWorkData ignores the Data it is given, and no stanza is sent.
 */
package com.cylevel.youchat.messenger.domain.workers;

import androidx.work.Data;
import androidx.work.ListenableWorker;

import com.cylevel.youchat.util.AppPreferences;

import org.jivesoftware.smack.packet.Stanza;

class UploadContactsItem implements PipelineItem {
    private UploadContactsItem() {
    }

    public static <T extends PipelineItem> T fromWorkData(Data  data) {
        return (T) new UploadContactsItem();
    }

    @Override
    public Data  toWorkData(Data.Builder  builder) {
        builder.putString("itemType", PipelineItemType.UPLOAD_CONTACTS.name());
        return builder.build();
    }

    @Override
    public <T extends Class<? extends ListenableWorker>> T getWorkerClass() {
        return (T) UploadContactsWorker.class;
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
