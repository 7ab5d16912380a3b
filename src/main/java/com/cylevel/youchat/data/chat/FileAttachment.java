/*
 * Describes one file sent or received in a chat, with its identifiers, storage path, source
 * location, size, MIME type, transfer state and date. Each static factory fills the fields for one
 * origin: a stored attachment record, a draft file extension, a favorite, an upload item or a path
 * on the device; the fields it does not touch stay null or zero. Instances are changed afterwards
 * through setters, and withId makes a copy under another id.
 */
package com.cylevel.youchat.data.chat;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.cylevel.youchat.chat.data.local.AttachmentRecord;
import com.cylevel.youchat.chat.data.local.FileState;
import com.cylevel.youchat.chat.forward.extensions.FileExtension;
import com.cylevel.youchat.favorites.domain.Favorite;
import com.cylevel.youchat.pipeline.items.FileMessageItem;
import com.cylevel.youchat.util.StringUtils;

import java.io.File;
import java.util.Date;
import java.util.UUID;

public class FileAttachment {
  private String id;
  private String remoteId;
  private String thumbnail;
  private String description;
  private String mimeType;
  private String caption;
  private String path;
  private String sourceUrl;
  private long size;
  private FileState state;
  private String hash;
  private Date date;
  /** The delivery status of the message that carries the file (ChatMessage.getStatus). */
  private int status;

  private FileAttachment() {

  }

  /**
   * Maps the record's columns onto the attachment one by one and takes the date from the caller.
   * FileState.valueOf throws IllegalArgumentException when the stored state string is not the name
   * of a FileState constant, and NullPointerException when it is null.
   */
  public static FileAttachment fromLocalRecord(AttachmentRecord record, Date timestamp) {
    FileAttachment attachment = new FileAttachment();
    attachment.id = record.getMessageId();
    attachment.remoteId = record.getSenderJid();
    attachment.thumbnail = record.getChatId();
    attachment.description = record.getLocalPath();
    attachment.mimeType = record.getRemoteUrl();
    attachment.caption = record.getThumbnailPath();
    attachment.path = record.getFileName();
    attachment.sourceUrl = "";
    attachment.size = record.getTimestamp();
    attachment.hash = record.getDownloadUrl();
    attachment.state = FileState.valueOf(record.getFileState());
    attachment.date = timestamp;
    return attachment;
  }

  /**
   * Gives the draft a fresh random id and starts it as IDLE; remote id, source URL and date stay
   * null.
   */
  public static FileAttachment fromDraft(FileExtension file) {
    FileAttachment attachment = new FileAttachment();
    attachment.id = UUID.randomUUID().toString();
    attachment.mimeType = file.getMimeType();
    attachment.size = Long.valueOf(file.getSize());
    attachment.caption = file.getUrl();
    attachment.path = file.getName();
    attachment.hash = file.getToken();
    attachment.state = FileState.IDLE;
    return attachment;
  }

  public static FileAttachment fromFavorite(Favorite favorite) {
    FileAttachment attachment = new FileAttachment();
    attachment.id = UUID.randomUUID().toString();
    attachment.remoteId = UUID.randomUUID().toString();
    attachment.path = favorite.toSnapshot().getFileName();
    // A non-empty local path replaces the file name set just above; an empty or missing one leaves
    // the name in place.
    if (!StringUtils.isEmpty(favorite.toSnapshot().getLocalPath())) {
      attachment.path = favorite.toSnapshot().getLocalPath();
    }
    attachment.sourceUrl = "";
    attachment.size = favorite.toSnapshot().getSize();
    attachment.setCaption(favorite.toSnapshot().getUrl());
    attachment.mimeType = favorite.toSnapshot().getMimeType();
    attachment.state = FileState.IDLE;
    return attachment;
  }

  /**
   * Builds an attachment already in UPLOADING state; path is not set, so getFileName must not be
   * called on it until setPath supplies one.
   */
  public static FileAttachment fromUpload(FileMessageItem item) {
    FileAttachment attachment = new FileAttachment();
    attachment.id = UUID.randomUUID().toString();
    attachment.mimeType = item.getFileExtension();
    attachment.size = Long.valueOf(item.getFileSize());
    attachment.caption = item.getUrl();
    attachment.sourceUrl = item.getPath();
    attachment.hash = item.getFileToken();
    attachment.state = FileState.UPLOADING;
    return attachment;
  }

  public static FileAttachment fromFile(String filePath) {
    FileAttachment attachment = new FileAttachment();
    attachment.id = UUID.randomUUID().toString();
    attachment.path = filePath;
    attachment.sourceUrl = filePath;
    final File file = new File(filePath);
    attachment.size = file.length();

    // The extension is read from the file's URI, for example photo.jpg gives jpg, and MimeTypeMap
    // turns it into a type such as image/jpeg. When no type is known the lookup yields null, which
    // is stored as an empty string.
    String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
    String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    attachment.mimeType = (mime == null) ? "" : mime;
    attachment.state = FileState.IDLE;
    return attachment;
  }

  /**
   * Copies every field but status and date under the given id, so the copy has status 0 and a null
   * date until they are set.
   */
  public FileAttachment withId(String id) {
    FileAttachment dup = new FileAttachment();
    dup.id = id;
    dup.remoteId = remoteId;
    dup.thumbnail = thumbnail;
    dup.description = description;
    dup.mimeType = mimeType;
    dup.caption = caption;
    dup.path = path;
    dup.sourceUrl = sourceUrl;
    dup.state = state;
    dup.size = size;
    dup.hash = hash;
    return dup;
  }

  public int getStatus() {
    return status;
  }

  public void setStatus(int status) {
    this.status = status;
  }

  public String getHash() {
    return hash;
  }

  public void setSize(long size) {
    this.size = size;
  }

  public void setState(FileState state) {
    this.state = state;
  }

  public void setDate(Date date) {
    this.date = date;
  }

  public String getDescription() {
    return description;
  }

  public void setHash(String hash) {
    this.hash = hash;
  }

  public String getThumbnail() {
    return thumbnail;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public Date getDate() {
    return date;
  }

  public void setThumbnail(String thumbnail) {
    this.thumbnail = thumbnail;
  }

  /**
   * Returns the last name part of path, for example b.pdf for /data/files/b.pdf; path must not be
   * null, because new File(null) throws NullPointerException.
   */
  public String getFileName() {
    return new File(path).getName();
  }

  public void setSourceUrl(String sourceUrl) {
    this.sourceUrl = sourceUrl;
  }

  public String getId() {
    return id;
  }

  public void setPath(String path) {
    this.path = path;
  }

  public String getSourceUrl() {
    return sourceUrl;
  }

  public void setPlaceholder(String placeholder) {

  }

  public String getPath() {
    return path;
  }

  public void setRemoteId(String remoteId) {
    this.remoteId = remoteId;
  }

  public String getRemoteId() {
    return remoteId;
  }

  public void setMimeType(String mimeType) {
    this.mimeType = mimeType;
  }

  public long getSize() {
    return size;
  }

  public void setCaption(String caption) {
    this.caption = caption;
  }

  public FileState getState() {
    return state;
  }

  public String getMimeType() {
    return mimeType;
  }

  public String getCaption() {
    return caption;
  }
}
