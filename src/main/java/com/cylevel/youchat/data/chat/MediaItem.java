/*
 * One item of a media group: an image, audio clip, video, location or voice record, keyed by the
 * TYPE_ constants, with its URL, path, coordinates and display fields. It is built from a
 * MediaPayload, from a MessagePart, from coordinates alone or from id, type, URL and path, and
 * toProto writes it back to a MessagePart. The MessagePart constructor and toProto use the same
 * field pairs in opposite directions, so an item turned into a part and back keeps every field
 * except caption, which comes back empty.
 */
package com.cylevel.youchat.data.chat;

import com.cylevel.youchat.api.constants.extension.payload.MediaPayload;
import com.cylevel.youchat.message.MessagePart;

public class MediaItem {

  /**
   * Type codes stored in type; MediaGroupMessage.describe switches on them, and the location
   * constructor sets TYPE_LOCATION.
   */
  public static final int TYPE_LOCATION = 4;
  public static final int TYPE_IMAGE = 1;
  public static final int TYPE_AUDIO = 2;
  public static final int TYPE_VIDEO = 3;

  public static final int TYPE_VOICE = 5;

  private String id;
  private int type;
  private String path;
  private String url;
  private double latitude;
  private double longitude;
  private String sender;
  private String thumbnail;
  private int kind;
  private String mimeType;
  private String displayName;
  private String caption;

  public MediaItem(MediaPayload payload) {
    this.id = payload.getId();
    this.type = payload.getType();
    this.path = payload.getPath();
    this.url = payload.getUrl();
    this.latitude = payload.getLatitude();
    this.longitude = payload.getLongitude();
  }

  /**
   * Reads each part field into the field toProto writes it back from, for example width into type
   * and height into kind; caption starts empty because toProto does not write it.
   */
  public MediaItem(MessagePart part) {
    this.id = part.getPartId();
    this.sender = part.getFileName();
    this.thumbnail = part.getMediaUrl();
    this.type = part.getWidth();
    this.kind = part.getHeight();
    this.url = part.getCaption();
    this.path = part.getThumbnailUrl();
    this.mimeType = part.getLocalPath();
    this.displayName = part.getDescription();
    this.caption = "";
    this.latitude = part.getLatitude();
    this.longitude = part.getLongitude();
  }

  /**
   * Only id, coordinates and TYPE_LOCATION are set; the URL, path and other text fields stay null.
   */
  public MediaItem(String locationId, double locationLat, double locationLng) {
    this.id = locationId;
    this.latitude = locationLat;
    this.longitude = locationLng;
    this.type = TYPE_LOCATION;
  }

  public MediaItem(String mediaId, int mediaType, String mediaUrl, String mediaPath) {
    this.id = mediaId;
    this.type = mediaType;
    this.url = mediaUrl;
    this.path = mediaPath;
  }

  /**
   * Copies every field, including caption and coordinates, into a new item, so later setter calls
   * on either item do not affect the other.
   */
  public MediaItem copy() {
    MediaItem item = new MediaItem(this.getId(), this.getType(), this.getUrl(),
        this.getPath());
    item.setSender(this.getSender());
    item.setThumbnail(this.getThumbnail());
    item.setKind(this.getKind());
    item.setMimeType(this.getMimeType());
    item.setDisplayName(this.getDisplayName());
    item.setCaption(this.caption);
    item.latitude = this.getLatitude();
    item.longitude = this.getLongitude();
    item.setId(this.getId());
    return item;
  }

  public void setKind(int kind) {
    this.kind = kind;
  }

  public void setPath(String path) {
    this.path = path;
  }

  public String getPath() {
    return path;
  }

  public void setThumbnail(String thumbnail) {
    this.thumbnail = thumbnail;
  }

  public String getThumbnail() {
    return thumbnail;
  }

  public void setCaption(String caption) {
    this.caption = caption;
  }

  public String getCaption() {
    return caption;
  }

  public void setMimeType(String mimeType) {
    this.mimeType = mimeType;
  }

  public String getMimeType() {
    return mimeType;
  }

  public void setSender(String sender) {
    this.sender = sender;
  }

  public double getLatitude() {
    return latitude;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  public double getLongitude() {
    return longitude;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getSender() {
    return sender;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public int getKind() {
    return kind;
  }

  public String getDisplayName() {
    return displayName;
  }

  public int getType() {
    return type;
  }

  public String getId() {
    return id;
  }

  public String getUrl() {
    return url;
  }

  /**
   * Mirrors the MessagePart constructor field for field; caption is not written, so it is lost on
   * the way through a part.
   */
  public MessagePart toProto() {
    MessagePart part = new MessagePart();
    part.setPartId(this.id);
    part.setFileName(sender);
    part.setMediaUrl(thumbnail);
    part.setWidth(type);
    part.setHeight(kind);
    part.setCaption(url);
    part.setThumbnailUrl(path);
    part.setLocalPath(mimeType);
    part.setDescription(displayName);
    part.setLatitude(latitude);
    part.setLongitude(longitude);
    return part;
  }
}
