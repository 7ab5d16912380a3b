package com.cylevel.youchat.message;

import com.cylevel.youchat.favorites.domain.Favorite;
import com.cylevel.youchat.favorites.domain.FavoriteSnapshot;
import com.cylevel.youchat.favorites.domain.file.AudioFavorite;
import com.cylevel.youchat.favorites.domain.file.FileFavorite;
import com.cylevel.youchat.favorites.domain.file.ImageFavorite;
import com.cylevel.youchat.favorites.domain.file.LocationFavorite;
import com.cylevel.youchat.favorites.domain.file.TextFavorite;
import com.cylevel.youchat.favorites.domain.file.VideoFavorite;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.a1;
import io.realm.internal.RealmObjectProxy;

import java.util.Date;

/**
 * Realm-stored form of a Favorite. Every favorite kind shares this one flat row. Caption holds the
 * kind tag and the other columns are reused differently per kind, so readers must choose columns
 * by caption.
 */
public class FavoriteEntry extends RealmObject implements a1 {

    @PrimaryKey
    private String remoteId;

    private String label;

    private String mimeType;

    private String text;

    private String description;

    private String address;

    private double latitude;

    private double longitude;

    private String thumbnailUrl;

    private String title;

    private String caption;

    private String mediaPath;

    private String fileName;

    private Date createdAt;

    private long timeMillis;

    public FavoriteEntry() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * Builds an unmanaged entry. For every kind, the id goes to remoteId, getFrom2() to title and
     * the date to createdAt, before the kind-specific columns are filled.
     */
    public static FavoriteEntry fromDomain(Favorite domain) {
        FavoriteEntry entity = new FavoriteEntry();
        entity.j(domain.getId());
        entity.e(domain.getFrom2());
        entity.o(domain.getDate());
        copyDomainFields(domain, entity);
        return entity;
    }

    /**
     * Fills the columns for the concrete Favorite subclass. The first matching instanceof branch
     * wins, so a subclass must be tested before any type it extends.
     */
    private static void copyDomainFields(Favorite domain, FavoriteEntry entity) {
        FavoriteSnapshot snapshot = domain.toSnapshot();

        String type;
        if (domain instanceof TextFavorite) {
            // Text favorites keep their raw text in fileName, not in text.
            entity.setFileName(snapshot.getRawText());
            type = "TEXT";
        } else if (domain instanceof AudioFavorite) {
            // Audio, video and image share this layout: the snapshot url goes in mediaPath and its
            // local path in thumbnailUrl. Video and image also keep the snapshot address in
            // mimeType.
            entity.setMediaPath(snapshot.getUrl());
            entity.setThumbnailUrl(snapshot.getLocalPath());
            type = "AUDIO";
        } else if (domain instanceof VideoFavorite) {
            entity.setMediaPath(snapshot.getUrl());
            entity.setThumbnailUrl(snapshot.getLocalPath());
            entity.setMimeType(snapshot.getAddress());
            type = "VIDEO";
        } else if (domain instanceof ImageFavorite) {
            entity.setMediaPath(snapshot.getUrl());
            entity.setThumbnailUrl(snapshot.getLocalPath());
            entity.setMimeType(snapshot.getAddress());
            type = "IMAGE";
        } else if (domain instanceof FileFavorite) {
            // File favorites spread over more columns: file name in text, size in timeMillis,
            // state name in label, authorization in address and MIME type in description.
            // getState() must not be null here.
            entity.setText(snapshot.getFileName());
            entity.setThumbnailUrl(snapshot.getLocalPath());
            entity.setMediaPath(snapshot.getUrl());
            entity.setTimeMillis(snapshot.getSize());
            entity.setLabel(snapshot.getState().name());
            entity.setAddress(snapshot.getAuthorization());
            entity.setDescription(snapshot.getMimeType());
            type = "FILE";
        } else if (domain instanceof LocationFavorite) {
            // Coordinates are stored as doubles, and the address again goes to mimeType.
            entity.setLatitude(snapshot.getLatitude());
            entity.setLongitude(snapshot.getLongitude());
            entity.setMimeType(snapshot.getAddress());
            type = "LOCATION";
        } else {
            // An unrecognised kind returns before the tag is set. That leaves caption null, with
            // only the common columns filled.
            return;
        }
        // Set last, so only a kind that went through a branch ever carries a tag.
        entity.setCaption(type);
    }

    public Date getCreatedAt() {
        return k0();
    }

    public String getText() {
        return T0();
    }

    public long getTimeMillis() {
        return h0();
    }

    public String getLabel() {
        return X();
    }

    public void setText(String text) {
        J(text);
    }

    public String getAddress() {
        return m1();
    }

    public void setLabel(String label) {
        k0(label);
    }

    public String getDescription() {
        return Y1();
    }

    public void setAddress(String address) {
        X(address);
    }

    public String getTitle() {
        return i();
    }

    public void setDescription(String description) {
        n0(description);
    }

    public String getThumbnailUrl() {
        return g();
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        f(thumbnailUrl);
    }

    public double getLatitude() {
        return Q1();
    }

    public void setMimeType(String mimeType) {
        z(mimeType);
    }

    public double getLongitude() {
        return j1();
    }

    public void setFileName(String fileName) {
        h(fileName);
    }

    public String getMimeType() {
        return g2();
    }

    public void setCaption(String caption) {
        c(caption);
    }

    public String getFileName() {
        return f();
    }

    public void setMediaPath(String mediaPath) {
        d(mediaPath);
    }

    public String getCaption() {
        return a();
    }

    public String getRemoteId() {
        return n();
    }

    public String getMediaPath() {
        return d();
    }

    public void setLatitude(double latitude) {
        c(latitude);
    }

    public void setLongitude(double longitude) {
        d(longitude);
    }

    public void setTimeMillis(long timeMillis) {
        i(timeMillis);
    }

    @Override
    public String Y1() {
        return description;
    }

    @Override
    public double Q1() {
        return latitude;
    }

    @Override
    public void n0(String n) {
        this.description = n;
    }

    @Override
    public void o(Date c) {
        this.createdAt = c;
    }

    @Override
    public double j1() {
        return longitude;
    }

    @Override
    public void X(String address) {
        this.address = address;
    }

    @Override
    public void c(double c) {
        this.latitude = c;
    }

    @Override
    public Date k0() {
        return createdAt;
    }

    @Override
    public String m1() {
        return address;
    }

    @Override
    public void d(double d) {
        this.longitude = d;
    }

    @Override
    public void k0(String l) {
        this.label = l;
    }

    @Override
    public String T0() {
        return text;
    }

    @Override
    public long h0() {
        return timeMillis;
    }

    @Override
    public void J(String text) {
        this.text = text;
    }

    @Override
    public String n() {
        return remoteId;
    }

    @Override
    public void j(String a) {
        this.remoteId = a;
    }

    @Override
    public void h(String e) {
        this.fileName = e;
    }

    @Override
    public void e(String b) {
        this.title = b;
    }

    @Override
    public String f() {
        return fileName;
    }

    @Override
    public String X() {
        return label;
    }

    @Override
    public void c(String d) {
        this.caption = d;
    }

    @Override
    public String a() {
        return caption;
    }

    @Override
    public String i() {
        return title;
    }

    @Override
    public void f(String g) {
        this.thumbnailUrl = g;
    }

    @Override
    public void d(String f) {
        this.mediaPath = f;
    }

    @Override
    public String g() {
        return thumbnailUrl;
    }

    @Override
    public String d() {
        return mediaPath;
    }

    @Override
    public void i(long j) {
        this.timeMillis = j;
    }

    @Override
    public void z(String h) {
        this.mimeType = h;
    }

    @Override
    public String g2() {
        return mimeType;
    }
}
