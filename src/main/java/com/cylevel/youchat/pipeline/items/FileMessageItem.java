/*
 * Carries a file message through WorkManager. The constructor copies the base fields and the file
 * content's name, MIME type (kept as fileExtension), size, caption (kept as url), hash (kept as
 * fileToken) and path. toWorkData and fromWorkData round-trip all six as strings. While url is
 * blank, getWorkerClass returns the upload worker; once setUrl stores a non-blank url, it falls
 * back to the base send worker.
 */
package com.cylevel.youchat.pipeline.items;

import androidx.work.Data;
import androidx.work.ListenableWorker;

import com.google.android.gms.common.util.Strings;
import com.cylevel.youchat.data.chat.FileMessage;
import com.cylevel.youchat.messenger.domain.workers.PrivateFileUploadWorker;

public class FileMessageItem extends MessageItem< FileMessage> {
    private String fileName;
    private String fileExtension;
    /**
     * Kept as text because every field of this class travels as a Data string.
     */
    private String fileSize;
    private String url;
    private String fileToken;
    private String path;

    private FileMessageItem() {
    }

    /**
     * Base fields are restored first, then the six file fields; any missing key leaves its field
     * null.
     */
    public static FileMessageItem fromWorkData(Data data) {
        FileMessageItem item = new FileMessageItem();
        item.readWorkData(data);
        item.fileName = data.getString(fileNameKey);
        item.fileExtension = data.getString(fileExtensionKey);
        item.fileSize = data.getString(fileSizeKey);
        item.url = data.getString(urlKey);
        item.fileToken = data.getString(fileTokenKey);
        item.path = data.getString(pathKey);

        return item;
    }

    public void setFileToken(String fileToken) {
        this.fileToken = fileToken;
    }

    public FileMessageItem(FileMessage file) {
        super(file);
        this.fileName = file.getContent().getFileName();
        this.fileExtension = file.getContent().getMimeType();
        // The numeric size becomes text, e.g. 2048 gives "2048", and getFileSize returns it in
        // that form.
        this.fileSize = String.valueOf(file.getContent().getSize());
        this.url = file.getContent().getCaption();
        this.fileToken = file.getContent().getHash();
        this.path = file.getContent().getPath();
    }

    @Override
    public Data toWorkData(Data.Builder builder) {
        // Base fields go first, and each key below must match the one read in fromWorkData.
        writeWorkData(builder);
        builder.putString(fileNameKey, fileName);
        builder.putString(fileExtensionKey, fileExtension);
        builder.putString(fileSizeKey, fileSize);
        builder.putString(urlKey, url);
        builder.putString(fileTokenKey, fileToken);
        builder.putString(pathKey, path);

        return builder.build();
    }

    @Override
    public String getUniqueKey() {
        return to + "m";
    }

    public String getFileSize() {
        return fileSize;
    }

    public String getFileExtension() {
        return fileExtension;
    }

    public String getPath() {
        return path;
    }

    public String getFileToken() {
        return fileToken;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    /**
     * A whitespace-only url counts as blank, so the item goes to PrivateFileUploadWorker, not
     * PrivateMessageSendWorker.
     */
    @Override
    public <T extends Class<? extends ListenableWorker>> T getWorkerClass() {
        // Without a url the file has to be uploaded first
        return Strings.isEmptyOrWhitespace(url) ? (T) PrivateFileUploadWorker.class : super.getWorkerClass();
    }

}
