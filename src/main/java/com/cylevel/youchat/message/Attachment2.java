package com.cylevel.youchat.message;

import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;
import io.realm.m1;

/**
 * Realm model for a file attachment. Every public getter and setter forwards to its m1 accessor,
 * so a managed proxy sees the same reads and writes.
 */
public class Attachment2 extends RealmObject implements m1 {

    private String path;
    private String thumbnail;
    private String mimeType;
    private String title;

    public Attachment2() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public String getFilePath() { return b(); }
    public void setFilePath(String value) { a(value); }

    @Override
    public String b() {
        return path;
    }

    @Override
    public void a(String path) {
        this.path = path;
    }

    public String getThumbnailUrl() { return R1(); }
    public void setThumbnailUrl(String value) { F(value); }

    @Override
    public String R1() {
        return thumbnail;
    }

    @Override
    public void F(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getMimeTypeName() { return d(); }
    public void setMimeTypeName(String value) { d(value); }

    @Override
    public String d() {
        return mimeType;
    }

    @Override
    public void d(String mimeType) {
        this.mimeType = mimeType;
    }

    /**
     * There is no public setter for the title; it is written through k(String).
     */
    public String getDisplayTitle() { return o(); }

    @Override
    public void k(String title) {
        this.title = title;
    }

    @Override
    public String o() {
        return title;
    }
}
