package com.cylevel.youchat.message;

import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;
import io.realm.com_cylevel_youchat_message_Attachment2RealmProxyInterface;

/**
 * Realm model for a file attachment. Every public getter and setter forwards to its realmGet$ or
 * realmSet$ accessor, so a managed proxy sees the same reads and writes.
 */
public class Attachment2 extends RealmObject implements com_cylevel_youchat_message_Attachment2RealmProxyInterface {

    private String path;
    private String thumbnail;
    private String mimeType;
    private String title;

    public Attachment2() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public String getFilePath() { return realmGet$path(); }
    public void setFilePath(String value) { realmSet$path(value); }

    @Override
    public String realmGet$path() {
        return path;
    }

    @Override
    public void realmSet$path(String path) {
        this.path = path;
    }

    public String getThumbnailUrl() { return realmGet$thumbnail(); }
    public void setThumbnailUrl(String value) { realmSet$thumbnail(value); }

    @Override
    public String realmGet$thumbnail() {
        return thumbnail;
    }

    @Override
    public void realmSet$thumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getMimeTypeName() { return realmGet$mimeType(); }
    public void setMimeTypeName(String value) { realmSet$mimeType(value); }

    @Override
    public String realmGet$mimeType() {
        return mimeType;
    }

    @Override
    public void realmSet$mimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    /**
     * There is no public setter for the title; it is written through realmSet$title(String).
     */
    public String getDisplayTitle() { return realmGet$title(); }

    @Override
    public void realmSet$title(String title) {
        this.title = title;
    }

    @Override
    public String realmGet$title() {
        return title;
    }
}
