/*
 * Realm row for one item of a media group message, holding its location fields, kind codes and
 * coordinates. ChatMessage.copyDomainFields builds each part from a MediaItem and then overwrites
 * most of its columns. ChatMessage reads width to choose the message type, and reads height when
 * deciding whether to replace a stored media list.
 */
package com.cylevel.youchat.message;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.com_cylevel_youchat_message_MessagePartRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class MessagePart extends RealmObject implements com_cylevel_youchat_message_MessagePartRealmProxyInterface {

    /**
     * Primary key that copyDomainFields sets from the media item id; Realm keeps one row per
     * value.
     */
    @PrimaryKey
    private String partId;

    /**
     * Chat id when built by copyDomainFields.
     */
    private String mediaUrl;

    /**
     * Media item path when built by copyDomainFields.
     */
    private String thumbnailUrl;

    private String localPath;

    /**
     * Owning message id when built by copyDomainFields.
     */
    private String fileName;

    /**
     * Kind code kept from toProto; on the first part, 1 gives message type 400, 2 or 5 give 600, 3
     * gives 500 and 4 gives 700.
     */
    private int width;

    /**
     * Media item kind; ChatMessage.copyFrom compares first-part heights to decide whether to
     * replace the stored media.
     */
    private int height;

    private double latitude;

    private double longitude;

    /**
     * Media item URL when built by copyDomainFields.
     */
    private String caption;

    /**
     * Media item display name when built by copyDomainFields.
     */
    private String description;

    /**
     * A Realm proxy instance gets its object context injected; a plain new instance stays
     * unmanaged.
     */
    public MessagePart() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public String getPartId() {
        return realmGet$partId();
    }

    public String getMediaUrl() {
        return realmGet$mediaUrl();
    }

    public String getThumbnailUrl() {
        return realmGet$thumbnailUrl();
    }

    public String getLocalPath() {
        return realmGet$localPath();
    }

    public String getFileName() {
        return realmGet$fileName();
    }

    public int getWidth() {
        return realmGet$width();
    }

    public int getHeight() {
        return realmGet$height();
    }

    public double getLatitude() {
        return realmGet$latitude();
    }

    public double getLongitude() {
        return realmGet$longitude();
    }

    public String getCaption() {
        return realmGet$caption();
    }

    public String getDescription() {
        return realmGet$description();
    }

    public void setPartId(String partId) {
        realmSet$partId(partId);
    }

    public void setMediaUrl(String mediaUrl) {
        realmSet$mediaUrl(mediaUrl);
    }

    public void setThumbnailUrl(String url) {
        realmSet$thumbnailUrl(url);
    }

    public void setLocalPath(String localPath) {
        realmSet$localPath(localPath);
    }

    public void setFileName(String fileName) {
        realmSet$fileName(fileName);
    }

    public void setWidth(int width) {
        realmSet$width(width);
    }

    public void setHeight(int height) {
        realmSet$height(height);
    }

    public void setLatitude(double latitude) {
        realmSet$latitude(latitude);
    }

    public void setLongitude(double longitude) {
        realmSet$longitude(longitude);
    }

    public void setCaption(String caption) {
        realmSet$caption(caption);
    }

    public void setDescription(String description) {
        realmSet$description(description);
    }

    @Override
    public void realmSet$description(String d) {
        this.description = d;
    }

    @Override
    public void realmSet$caption(String c) {
        this.caption = c;
    }

    @Override
    public double realmGet$longitude() {
        return longitude;
    }

    @Override
    public void realmSet$partId(String a) {
        this.partId = a;
    }

    @Override
    public void realmSet$fileName(String f) {
        this.fileName = f;
    }

    @Override
    public void realmSet$mediaUrl(String b) {
        this.mediaUrl = b;
    }

    @Override
    public void realmSet$longitude(double b) {
        this.longitude = b;
    }

    @Override
    public String realmGet$description() {
        return description;
    }

    @Override
    public void realmSet$localPath(String l) {
        this.localPath = l;
    }

    @Override
    public String realmGet$fileName() {
        return fileName;
    }

    @Override
    public double realmGet$latitude() {
        return latitude;
    }

    @Override
    public void realmSet$thumbnailUrl(String s) {
        this.thumbnailUrl = s;
    }

    @Override
    public void realmSet$latitude(double l) {
        this.latitude = l;
    }

    @Override
    public int realmGet$height() {
        return height;
    }

    @Override
    public String realmGet$mediaUrl() {
        return mediaUrl;
    }

    @Override
    public String realmGet$partId() {
        return partId;
    }

    @Override
    public void realmSet$width(int w) {
        this.width = w;
    }

    @Override
    public void realmSet$height(int h) {
        this.height = h;
    }

    @Override
    public String realmGet$caption() {
        return caption;
    }

    @Override
    public String realmGet$thumbnailUrl() {
        return thumbnailUrl;
    }

    @Override
    public int realmGet$width() {
        return width;
    }

    @Override
    public String realmGet$localPath() {
        return localPath;
    }
}
