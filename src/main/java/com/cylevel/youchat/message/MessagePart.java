package com.cylevel.youchat.message;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.e1;
import io.realm.internal.RealmObjectProxy;

/**
 * One media item of a ChatMessage. ChatMessage reads the first part's width to choose the message
 * type, and it compares first-part heights in copyFrom before replacing a list.
 */
public class MessagePart extends RealmObject implements e1 {

    @PrimaryKey
    private String partId;

    private String mediaUrl;

    private String thumbnailUrl;

    private String localPath;

    private String fileName;

    /**
     * ChatMessage reads this as a kind code. Values other than 1 to 5 leave the message type at 0.
     */
    private int width;

    /**
     * Checked in ChatMessage.copyFrom: an incoming list replaces the stored one only if its first
     * height is at least the stored first height.
     */
    private int height;

    private double latitude;

    private double longitude;

    private String caption;

    private String description;

    public MessagePart() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public String getPartId() {
        return n();
    }

    public String getMediaUrl() {
        return c();
    }

    public String getThumbnailUrl() {
        return s0();
    }

    public String getLocalPath() {
        return g();
    }

    public String getFileName() {
        return k();
    }

    public int getWidth() {
        return a();
    }

    public int getHeight() {
        return e();
    }

    public double getLatitude() {
        return P();
    }

    public double getLongitude() {
        return K();
    }

    public String getCaption() {
        return d();
    }

    public String getDescription() {
        return m0();
    }

    public void setPartId(String partId) {
        j(partId);
    }

    public void setMediaUrl(String mediaUrl) {
        b(mediaUrl);
    }

    public void setThumbnailUrl(String url) {
        e0(url);
    }

    public void setLocalPath(String localPath) {
        f(localPath);
    }

    public void setFileName(String fileName) {
        g(fileName);
    }

    /**
     * Stored through b(int). The overloads b(String) and b(double) write mediaUrl and longitude
     * instead.
     */
    public void setWidth(int width) {
        b(width);
    }

    /**
     * Stored through a(int), while a(double) writes latitude.
     */
    public void setHeight(int height) {
        a(height);
    }

    public void setLatitude(double latitude) {
        a(latitude);
    }

    public void setLongitude(double longitude) {
        b(longitude);
    }

    public void setCaption(String caption) {
        d(caption);
    }

    public void setDescription(String description) {
        y0(description);
    }

    @Override
    public void y0(String d) {
        this.description = d;
    }

    @Override
    public void d(String c) {
        this.caption = c;
    }

    @Override
    public double K() {
        return longitude;
    }

    @Override
    public void j(String a) {
        this.partId = a;
    }

    @Override
    public void g(String f) {
        this.fileName = f;
    }

    @Override
    public void b(String b) {
        this.mediaUrl = b;
    }

    @Override
    public void b(double b) {
        this.longitude = b;
    }

    @Override
    public String m0() {
        return description;
    }

    @Override
    public void f(String l) {
        this.localPath = l;
    }

    @Override
    public String k() {
        return fileName;
    }

    @Override
    public double P() {
        return latitude;
    }

    @Override
    public void e0(String s) {
        this.thumbnailUrl = s;
    }

    @Override
    public void a(double l) {
        this.latitude = l;
    }

    @Override
    public int e() {
        return height;
    }

    @Override
    public String c() {
        return mediaUrl;
    }

    @Override
    public String n() {
        return partId;
    }

    @Override
    public void b(int w) {
        this.width = w;
    }

    @Override
    public void a(int h) {
        this.height = h;
    }

    @Override
    public String d() {
        return caption;
    }

    @Override
    public String s0() {
        return thumbnailUrl;
    }

    @Override
    public int a() {
        return width;
    }

    @Override
    public String g() {
        return localPath;
    }
}
