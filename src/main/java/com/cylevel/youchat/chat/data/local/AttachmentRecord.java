package com.cylevel.youchat.chat.data.local;

import com.cylevel.youchat.data.chat.FileAttachment;

import io.realm.RealmObject;
import io.realm.i0;
import io.realm.internal.RealmObjectProxy;

/**
 * Stored record for one file attachment. Public getters and setters never touch the fields
 * directly; they call the overridden accessors below, so a subclass overriding those accessors
 * sees every read and write.
 */
public class AttachmentRecord extends RealmObject implements i0 {

    private String localPath;
    private String remoteUrl;
    private String messageId;
    private String chatId;
    private String fileName;
    private String senderJid;
    // name of a FileState
    private String fileState;
    private long timestamp;
    private String downloadUrl;
    private String thumbnailPath;

    public AttachmentRecord() {
        // a Realm proxy sets up its object context here
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * Builds an unmanaged record from an attachment, reading each value from the slot
     * FileAttachment.fromLocalRecord puts it in. The attachment's file state must be non-null,
     * since its name() is stored, and a null state throws NullPointerException.
     */
    public static AttachmentRecord fromAttachment(FileAttachment attachment) {
        AttachmentRecord record = new AttachmentRecord();
        record.a(attachment.getId());
        record.g(attachment.getRemoteId());
        record.b(attachment.getThumbnail());
        record.K(attachment.getDescription());
        record.c(attachment.getMimeType());
        record.d(attachment.getCaption());
        record.f(attachment.getPath());
        record.h(attachment.getSize());
        record.h0(attachment.getHash());
        record.u(attachment.getState().name());
        return record;
    }

    public String getLocalPath() {
        return l1();
    }

    public String getChatId() {
        return c();
    }

    public String getMessageId() {
        return b();
    }

    public String getFileName() {
        return g();
    }

    public void setFileName(String fileName) {
        f(fileName);
    }

    public String getSenderJid() {
        return k();
    }

    /**
     * fromAttachment writes FileState names here; any other string is stored unchecked.
     */
    public void setFileState(String fileState) {
        u(fileState);
    }

    public long getTimestamp() {
        return o0();
    }

    public void setDownloadUrl(String downloadUrl) {
        h0(downloadUrl);
    }

    /**
     * Returns the stored name or null; FileState.valueOf rejects both null and unknown names.
     */
    public String getFileState() {
        return j();
    }

    public void setThumbnailPath(String thumbnailPath) {
        d(thumbnailPath);
    }

    public String getDownloadUrl() {
        return u0();
    }

    public String getRemoteUrl() {
        return a();
    }

    public String getThumbnailPath() {
        return d();
    }

    @Override
    public String l1() {
        return localPath;
    }

    @Override
    public void K(String localPath) {
        this.localPath = localPath;
    }

    @Override
    public String a() {
        return remoteUrl;
    }

    @Override
    public void c(String url) {
        this.remoteUrl = url;
    }

    @Override
    public String b() {
        return messageId;
    }

    @Override
    public void a(String messageId) {
        this.messageId = messageId;
    }

    /**
     * Copies only state, thumbnail, file name, timestamp and download URL. Message, chat and
     * sender ids and the local and remote paths keep this record's values.
     */
    public void copyFrom(AttachmentRecord record) {
        this.u(record.j());
        this.d(record.d());
        this.f(record.g());
        this.h(record.o0());
        this.h0(record.u0());
    }

    @Override
    public String c() {
        return chatId;
    }

    @Override
    public void b(String chatId) {
        this.chatId = chatId;
    }

    @Override
    public String d() {
        return thumbnailPath;
    }

    @Override
    public void d(String filePathThumb) {
        this.thumbnailPath = filePathThumb;
    }

    @Override
    public String g() {
        return fileName;
    }

    @Override
    public void f(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public String k() {
        return senderJid;
    }

    @Override
    public void g(String senderJid) {
        this.senderJid = senderJid;
    }

    @Override
    public String j() {
        return fileState;
    }

    @Override
    public void u(String fileState) {
        this.fileState = fileState;
    }

    @Override
    public long o0() {
        return timestamp;
    }

    @Override
    public void h(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public String u0() {
        return downloadUrl;
    }

    @Override
    public void h0(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }
}
