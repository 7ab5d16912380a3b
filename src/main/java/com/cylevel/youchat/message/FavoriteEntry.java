/*
 * Realm row that stores a saved favorite of any kind in one flat set of columns. fromDomain sets
 * the id, the sender as title and the date. Then copyDomainFields takes a snapshot of the favorite
 * and, by the favorite's runtime class, copies the matching snapshot values into columns whose
 * names do not always match their content, tagging the kind in caption. The accessors below reach
 * each column through its realmGet$/realmSet$ pair.
 */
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
import io.realm.com_cylevel_youchat_message_FavoriteEntryRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.util.Date;

public class FavoriteEntry extends RealmObject implements com_cylevel_youchat_message_FavoriteEntryRealmProxyInterface {

    /**
     * Primary key taken from the favorite id; Realm keeps one row per value.
     */
    @PrimaryKey
    private String remoteId;

    /**
     * State name of a file favorite.
     */
    private String label;

    /**
     * Snapshot address for image, video and location favorites.
     */
    private String mimeType;

    /**
     * File name of a file favorite.
     */
    private String text;

    /**
     * MIME type of a file favorite.
     */
    private String description;

    /**
     * Authorization value of a file favorite.
     */
    private String address;

    private double latitude;

    private double longitude;

    /**
     * Snapshot local path for audio, video, image and file favorites.
     */
    private String thumbnailUrl;

    /**
     * Sender, from domain.getFrom().
     */
    private String title;

    /**
     * Kind tag TEXT, AUDIO, VIDEO, IMAGE, FILE or LOCATION, or null when the favorite matches no
     * branch.
     */
    private String caption;

    /**
     * Snapshot URL for audio, video, image and file favorites.
     */
    private String mediaPath;

    /**
     * Raw text of a text favorite.
     */
    private String fileName;

    private Date createdAt;

    /**
     * File size of a file favorite.
     */
    private long timeMillis;

    /**
     * A Realm proxy instance gets its object context injected; a plain new instance stays
     * unmanaged.
     */
    public FavoriteEntry() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * Sets the fields shared by every favorite before the kind-specific copy, so they are filled
     * even when no branch matches.
     */
    public static FavoriteEntry fromDomain(Favorite domain) {
        FavoriteEntry entity = new FavoriteEntry();
        entity.realmSet$remoteId(domain.getId());
        entity.realmSet$title(domain.getFrom());
        entity.realmSet$createdAt(domain.getDate());
        copyDomainFields(domain, entity);
        return entity;
    }

    private static void copyDomainFields(Favorite domain, FavoriteEntry entity) {
        // One snapshot serves every branch; each branch reads only the snapshot values its kind
        // uses.
        FavoriteSnapshot snapshot = domain.toSnapshot();

        String type;
        if (domain instanceof TextFavorite) {
            entity.setFileName(snapshot.getRawText());
            type = "TEXT";
        } else if (domain instanceof AudioFavorite) {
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
            entity.setText(snapshot.getFileName());
            entity.setThumbnailUrl(snapshot.getLocalPath());
            entity.setMediaPath(snapshot.getUrl());
            // The size goes into timeMillis, a long column.
            entity.setTimeMillis(snapshot.getSize());
            // The state enum is stored by its name.
            entity.setLabel(snapshot.getState().name());
            entity.setAddress(snapshot.getAuthorization());
            entity.setDescription(snapshot.getMimeType());
            type = "FILE";
        } else if (domain instanceof LocationFavorite) {
            entity.setLatitude(snapshot.getLatitude());
            entity.setLongitude(snapshot.getLongitude());
            entity.setMimeType(snapshot.getAddress());
            type = "LOCATION";
        } else {
            // An unrecognised favorite returns before the tag is written, leaving caption null.
            return;
        }
        // Written once after the chain, so each matched branch only has to choose its tag.
        entity.setCaption(type);
    }

    public Date getCreatedAt() {
        return realmGet$createdAt();
    }

    public String getText() {
        return realmGet$text();
    }

    public long getTimeMillis() {
        return realmGet$timeMillis();
    }

    public String getLabel() {
        return realmGet$label();
    }

    public void setText(String text) {
        realmSet$text(text);
    }

    public String getAddress() {
        return realmGet$address();
    }

    public void setLabel(String label) {
        realmSet$label(label);
    }

    public String getDescription() {
        return realmGet$description();
    }

    public void setAddress(String address) {
        realmSet$address(address);
    }

    public String getTitle() {
        return realmGet$title();
    }

    public void setDescription(String description) {
        realmSet$description(description);
    }

    public String getThumbnailUrl() {
        return realmGet$thumbnailUrl();
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        realmSet$thumbnailUrl(thumbnailUrl);
    }

    public double getLatitude() {
        return realmGet$latitude();
    }

    public void setMimeType(String mimeType) {
        realmSet$mimeType(mimeType);
    }

    public double getLongitude() {
        return realmGet$longitude();
    }

    public void setFileName(String fileName) {
        realmSet$fileName(fileName);
    }

    public String getMimeType() {
        return realmGet$mimeType();
    }

    public void setCaption(String caption) {
        realmSet$caption(caption);
    }

    public String getFileName() {
        return realmGet$fileName();
    }

    public void setMediaPath(String mediaPath) {
        realmSet$mediaPath(mediaPath);
    }

    public String getCaption() {
        return realmGet$caption();
    }

    public String getRemoteId() {
        return realmGet$remoteId();
    }

    public String getMediaPath() {
        return realmGet$mediaPath();
    }

    public void setLatitude(double latitude) {
        realmSet$latitude(latitude);
    }

    public void setLongitude(double longitude) {
        realmSet$longitude(longitude);
    }

    public void setTimeMillis(long timeMillis) {
        realmSet$timeMillis(timeMillis);
    }

    @Override
    public String realmGet$description() {
        return description;
    }

    @Override
    public double realmGet$latitude() {
        return latitude;
    }

    @Override
    public void realmSet$description(String n) {
        this.description = n;
    }

    @Override
    public void realmSet$createdAt(Date c) {
        this.createdAt = c;
    }

    @Override
    public double realmGet$longitude() {
        return longitude;
    }

    @Override
    public void realmSet$address(String address) {
        this.address = address;
    }

    @Override
    public void realmSet$latitude(double c) {
        this.latitude = c;
    }

    @Override
    public Date realmGet$createdAt() {
        return createdAt;
    }

    @Override
    public String realmGet$address() {
        return address;
    }

    @Override
    public void realmSet$longitude(double d) {
        this.longitude = d;
    }

    @Override
    public void realmSet$label(String l) {
        this.label = l;
    }

    @Override
    public String realmGet$text() {
        return text;
    }

    @Override
    public long realmGet$timeMillis() {
        return timeMillis;
    }

    @Override
    public void realmSet$text(String text) {
        this.text = text;
    }

    @Override
    public String realmGet$remoteId() {
        return remoteId;
    }

    @Override
    public void realmSet$remoteId(String a) {
        this.remoteId = a;
    }

    @Override
    public void realmSet$fileName(String e) {
        this.fileName = e;
    }

    @Override
    public void realmSet$title(String b) {
        this.title = b;
    }

    @Override
    public String realmGet$fileName() {
        return fileName;
    }

    @Override
    public String realmGet$label() {
        return label;
    }

    @Override
    public void realmSet$caption(String d) {
        this.caption = d;
    }

    @Override
    public String realmGet$caption() {
        return caption;
    }

    @Override
    public String realmGet$title() {
        return title;
    }

    @Override
    public void realmSet$thumbnailUrl(String g) {
        this.thumbnailUrl = g;
    }

    @Override
    public void realmSet$mediaPath(String f) {
        this.mediaPath = f;
    }

    @Override
    public String realmGet$thumbnailUrl() {
        return thumbnailUrl;
    }

    @Override
    public String realmGet$mediaPath() {
        return mediaPath;
    }

    @Override
    public void realmSet$timeMillis(long j) {
        this.timeMillis = j;
    }

    @Override
    public void realmSet$mimeType(String h) {
        this.mimeType = h;
    }

    @Override
    public String realmGet$mimeType() {
        return mimeType;
    }
}
