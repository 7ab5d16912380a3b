/*
 * Realm-persisted record of one chat file attachment, holding ids, paths, URLs, a timestamp and a
 * file state as plain values. Every public getter and setter goes through the matching
 * realmGet$/realmSet$ pair. On an unmanaged instance those calls read plain fields; on a Realm
 * proxy subclass that overrides the pairs, the same calls read and write the database.
 * fromAttachment builds a fresh unmanaged record from a FileAttachment. copyFrom refreshes an
 * existing record's changeable fields from another record and leaves its identity fields
 * untouched.
 */
package com.cylevel.youchat.chat.data.local;

import com.cylevel.youchat.data.chat.FileAttachment;

import io.realm.RealmObject;
import io.realm.com_cylevel_youchat_chat_data_local_AttachmentRecordRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

/**
 * Extends RealmObject and implements the generated proxy interface so Realm can store it, which is
 * also why it keeps a public no-argument constructor.
 */
public class AttachmentRecord extends RealmObject implements com_cylevel_youchat_chat_data_local_AttachmentRecordRealmProxyInterface {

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
        record.realmSet$messageId(attachment.getId());
        record.realmSet$senderJid(attachment.getRemoteId());
        record.realmSet$chatId(attachment.getThumbnail());
        record.realmSet$localPath(attachment.getDescription());
        record.realmSet$remoteUrl(attachment.getMimeType());
        record.realmSet$thumbnailPath(attachment.getCaption());
        record.realmSet$fileName(attachment.getPath());
        record.realmSet$timestamp(attachment.getSize());
        record.realmSet$downloadUrl(attachment.getHash());
        record.realmSet$fileState(attachment.getState().name());
        return record;
    }

    /**
     * Reads through realmGet$ rather than the field, so a managed proxy returns the stored value
     * instead of the unmanaged copy's field.
     */
    public String getLocalPath() {
        return realmGet$localPath();
    }

    public String getChatId() {
        return realmGet$chatId();
    }

    public String getMessageId() {
        return realmGet$messageId();
    }

    public String getFileName() {
        return realmGet$fileName();
    }

    public void setFileName(String fileName) {
        realmSet$fileName(fileName);
    }

    public String getSenderJid() {
        return realmGet$senderJid();
    }

    /**
     * Stores the string exactly as given, with no check that it is a FileState name.
     */
    public void setFileState(String fileState) {
        realmSet$fileState(fileState);
    }

    public long getTimestamp() {
        return realmGet$timestamp();
    }

    public void setDownloadUrl(String downloadUrl) {
        realmSet$downloadUrl(downloadUrl);
    }

    public String getFileState() {
        return realmGet$fileState();
    }

    public void setThumbnailPath(String thumbnailPath) {
        realmSet$thumbnailPath(thumbnailPath);
    }

    public String getDownloadUrl() {
        return realmGet$downloadUrl();
    }

    public String getRemoteUrl() {
        return realmGet$remoteUrl();
    }

    public String getThumbnailPath() {
        return realmGet$thumbnailPath();
    }

    /**
     * localPath and remoteUrl have no public setter besides these realmSet$ methods, which
     * fromAttachment uses to fill them.
     */
    @Override
    public String realmGet$localPath() {
        return localPath;
    }

    @Override
    public void realmSet$localPath(String localPath) {
        this.localPath = localPath;
    }

    @Override
    public String realmGet$remoteUrl() {
        return remoteUrl;
    }

    @Override
    public void realmSet$remoteUrl(String url) {
        this.remoteUrl = url;
    }

    @Override
    public String realmGet$messageId() {
        return messageId;
    }

    @Override
    public void realmSet$messageId(String messageId) {
        this.messageId = messageId;
    }

    /**
     * Copies five fields from record into this one: state, thumbnail path, file name, timestamp
     * and download URL. messageId, chatId, senderJid, localPath and remoteUrl are kept, so the
     * target keeps its identity. It works through the realm accessors, so either side may be
     * managed, and writing to a managed target needs a Realm write transaction. A null record
     * throws NullPointerException.
     */
    public void copyFrom(AttachmentRecord record) {
        this.realmSet$fileState(record.realmGet$fileState());
        this.realmSet$thumbnailPath(record.realmGet$thumbnailPath());
        this.realmSet$fileName(record.realmGet$fileName());
        this.realmSet$timestamp(record.realmGet$timestamp());
        this.realmSet$downloadUrl(record.realmGet$downloadUrl());
    }

    @Override
    public String realmGet$chatId() {
        return chatId;
    }

    @Override
    public void realmSet$chatId(String chatId) {
        this.chatId = chatId;
    }

    @Override
    public String realmGet$thumbnailPath() {
        return thumbnailPath;
    }

    @Override
    public void realmSet$thumbnailPath(String filePathThumb) {
        this.thumbnailPath = filePathThumb;
    }

    @Override
    public String realmGet$fileName() {
        return fileName;
    }

    @Override
    public void realmSet$fileName(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public String realmGet$senderJid() {
        return senderJid;
    }

    @Override
    public void realmSet$senderJid(String senderJid) {
        this.senderJid = senderJid;
    }

    @Override
    public String realmGet$fileState() {
        return fileState;
    }

    @Override
    public void realmSet$fileState(String fileState) {
        this.fileState = fileState;
    }

    @Override
    public long realmGet$timestamp() {
        return timestamp;
    }

    @Override
    public void realmSet$timestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public String realmGet$downloadUrl() {
        return downloadUrl;
    }

    @Override
    public void realmSet$downloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }
}
