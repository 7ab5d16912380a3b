/*
 * Carries a group chat's JID, subject and avatar, as a local path and a URL, to
 * UpdateMucVCardWorker, and sends no stanza itself. The four values go through Data under the muc_
 * keys. The two avatar setters let a holder change the avatar fields after creation, so later
 * toWorkData calls write the new values.
 */
package com.cylevel.youchat.messenger.domain.workers;

import androidx.work.Data;
import androidx.work.ListenableWorker;

import org.jivesoftware.smack.packet.Stanza;

public class UpdateMucVCardItem implements PipelineItem {
    private String mucJid;
    private String mucSubject;
    private String avatarLocalPath;
    private String avatarUrl;

    private UpdateMucVCardItem() {
    }

    /**
     * Package-private, so outside this package items are made only through create.
     */
    static <T extends PipelineItem> T fromWorkData(Data  data) {
        UpdateMucVCardItem item = new UpdateMucVCardItem();
        item.mucJid = data.getString("muc_jid");
        item.mucSubject = data.getString("muc_subject");
        item.avatarLocalPath = data.getString("muc_avatar_localPath");
        item.avatarUrl = data.getString("muc_avatar_url");
        return (T)item;
    }

    public static UpdateMucVCardItem create(String mucJid, String subject, String avatarLocalPath, String avatarUrl) {
        UpdateMucVCardItem item = new UpdateMucVCardItem();
        item.mucJid = mucJid;
        item.mucSubject = subject;
        item.avatarLocalPath = avatarLocalPath;
        item.avatarUrl = avatarUrl;
        return item;
    }

    @Override
    public Data  toWorkData(Data.Builder  builder) {
        builder.putString("itemType", PipelineItemType.UPDATE_MUC_VCARD.name());
        builder.putString("muc_jid", mucJid);
        builder.putString("muc_subject", mucSubject);
        // Any of the four values may be null, and fromWorkData reads a null or missing value back
        // as null.
        builder.putString("muc_avatar_localPath", avatarLocalPath);
        builder.putString("muc_avatar_url", avatarUrl);
        return builder.build();
    }

    @Override
    public <T extends Class<? extends ListenableWorker>> T getWorkerClass() {
        return (T) UpdateMucVCardWorker.class;
    }

    @Override
    public String getUniqueKey() {
        // Key is the group JID with a c suffix.
        return mucJid +"c";
    }

    @Override
    public Stanza toStanza() {
        return null;
    }

    public String getMucJid() {
        return mucJid;
    }

    public String getAvatarLocalPath() {
        return avatarLocalPath;
    }

    public String getMucSubject() {
        return mucSubject;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarLocalPath(String avatarLocalPath) {
        this.avatarLocalPath = avatarLocalPath;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }
}
