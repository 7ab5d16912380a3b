/*
 * Keeps one Realm row whose columns are reached through two sets of public accessors, file-style
 * and profile-style, each delegating to the same realmGet$/realmSet$ pair, so a value written
 * under one name is read back under the other. The realmGet$/realmSet$ methods touch the plain
 * fields; on a managed object Realm's generated proxy subclass overrides them, which is why the
 * public accessors call them instead of the fields. Because username is the primary key, a Realm
 * holds at most one row per owner id or jid.
 */
package com.cylevel.youchat.message;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;
import io.realm.com_cylevel_youchat_message_AttachmentRealmProxyInterface;

/**
 * Realm model of a file, also used as a Session profile. It holds the file name, local path,
 * remote URL, checksum, encoding, MIME type, caption, owner id, thumbnail URL, optional raw bytes,
 * and size, dimensions, duration and progress. As a profile (the stored vCard) the same slots
 * hold the user's jid (ownerId, column username), nickname (fileName), avatar bytes (data), avatar
 * URL (remoteUrl) and path (localPath), cover URL (thumbnailUrl) and path (caption), e-mail
 * (encoding), phone (mimeType), the version hash (checksum) and the version of each part:
 * nickname (size), avatar (width), cover (height), phone (progress) and e-mail (duration).
 */
public class Attachment extends RealmObject implements com_cylevel_youchat_message_AttachmentRealmProxyInterface {

    /**
     * The constructor sets none of these, so each reads null on a new unmanaged object until a
     * setter runs.
     */
    private String fileName, localPath, remoteUrl, checksum, encoding, mimeType, thumbnailUrl, caption;
    /**
     * getOwnerId and getJid both read this key. Realm does not let the primary key of a managed
     * object change, so set the jid or owner id before the object is copied into a Realm.
     */
    @PrimaryKey
    private String username;
    /**
     * On an unmanaged object getData and getAvatar return this same array, so changing its bytes
     * changes the stored value.
     */
    private byte[] data;
    /**
     * All five start at 0, so on a fresh row an unset size, dimension or version cannot be told
     * apart from an explicit zero.
     */
    private long size, width, height, progress, duration;

    /**
     * A proxy created by Realm injects its object context first so its accessors reach the Realm
     * row; a plain new Attachment() is not a proxy and skips this, leaving the accessors on the
     * fields.
     */
    public Attachment () {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * These are the accessors Realm's proxy overrides; every public getter and setter in this
     * class ends up in one of them.
     */
    @Override public byte[] realmGet$data() { return data; }
    @Override public void realmSet$data(byte[] data) { this.data = data; }
    @Override public void realmSet$fileName(String name) { fileName = name; }
    @Override public String realmGet$fileName() { return fileName; }


    @Override public void realmSet$localPath(String localPath) { this.localPath = localPath; }
    @Override public String realmGet$localPath() { return localPath; }

    @Override public void realmSet$remoteUrl(String remoteUrl) { this.remoteUrl = remoteUrl; }
    @Override public String realmGet$remoteUrl() { return remoteUrl; }

    @Override public void realmSet$size(long size) { this.size = size; }
    @Override public long realmGet$size() { return size; }

    @Override public void realmSet$checksum(String checksum) { this.checksum = checksum; }
    @Override public String realmGet$checksum() { return checksum; }

    @Override public void realmSet$encoding(String encoding) { this.encoding = encoding; }
    @Override public String realmGet$encoding() { return encoding; }

    @Override public void realmSet$mimeType(String mimeType) { this.mimeType = mimeType; }
    @Override public String realmGet$mimeType() { return mimeType; }

    @Override public void realmSet$height(long height) { this.height = height; }
    @Override public long realmGet$height() { return height; }

    @Override public void realmSet$width(long width) { this.width = width; }
    @Override public long realmGet$width() { return width; }

    @Override public void realmSet$duration(long d) { duration = d; }
    @Override public long realmGet$duration() { return duration; }

    @Override public void realmSet$caption(String caption) { this.caption = caption; }
    @Override public String realmGet$caption() { return caption; }

    @Override public void realmSet$thumbnailUrl(String url) { thumbnailUrl = url; }
    @Override public String realmGet$thumbnailUrl() { return thumbnailUrl; }

    @Override public void realmSet$progress(long p) { progress = p; }
    @Override public long realmGet$progress() { return progress; }

    @Override public void realmSet$username(String id) { username = id; }
    @Override public String realmGet$username() { return username; }


    public void setFileName(String name) {realmSet$fileName(name);}
    public String getFileName() {return realmGet$fileName();}
    public byte[] getData() {return realmGet$data();}
    public void setData(byte[] d) {realmSet$data(d);}
    public long getSize() {return realmGet$size();}
    public void setSize(long s) {realmSet$size(s);}
    public String getLocalPath() { return realmGet$localPath(); }
    public void setLocalPath(String p) { realmSet$localPath(p); }
    public String getEncoding() { return realmGet$encoding(); }
    public void setEncoding(String e) { realmSet$encoding(e); }
    public void setRemoteUrl(String url) { realmSet$remoteUrl(url); }
    public String getRemoteUrl() { return realmGet$remoteUrl(); }
    public long getHeight() { return realmGet$height(); }
    public void setHeight(long h) { realmSet$height(h); }
    public long getWidth() {return realmGet$width();}
    public void setWidth(long w) { realmSet$width(w);}
    public long getProgress() { return realmGet$progress(); }
    public void setProgress(long p) { realmSet$progress(p); }
    public void setDuration(long d) { realmSet$duration(d); }
    public long getDuration() {return realmGet$duration();}
    public String getCaption() {return realmGet$caption();}
    public void setCaption(String c) { realmSet$caption(c); }
    public String getChecksum() {return realmGet$checksum();}
    public void setChecksum(String c) { realmSet$checksum(c); }
    /**
     * Owner id is read through realmGet$username() and written through realmSet$username(String).
     */
    public String getOwnerId() { return realmGet$username(); }
    /**
     * Writes the same column as setJid, so for one row the owner id and the jid are always the
     * same value.
     */
    public void setOwnerId(String id) { realmSet$username(id); }
    public String getMimeType() { return realmGet$mimeType(); }
    public void setMimeType(String t) { realmSet$mimeType(t); }
    /**
     * The thumbnail URL has only a setter here. Reading it goes through realmGet$thumbnailUrl().
     */
    public void setThumbnailUrl(String url) { realmSet$thumbnailUrl(url); }

    /**
     * Profile accessors begin here. getNickname and getDisplayName both read fileName, so
     * setNickname(s) makes getFileName(), getNickname() and getDisplayName() all return s.
     */
    public String getJid() { return realmGet$username(); }
    public void setJid(String jid) { realmSet$username(jid); }
    public String getNickname() { return realmGet$fileName(); }
    public String getDisplayName() { return realmGet$fileName(); }
    public void setNickname(String nickname) { realmSet$fileName(nickname); }
    /**
     * The nickname version shares the size column: setNicknameVersion(3) makes getSize() return 3.
     */
    public long getNicknameVersion() { return realmGet$size(); }
    public void setNicknameVersion(long version) { realmSet$size(version); }
    public byte[] getAvatar() { return realmGet$data(); }
    public void setAvatar(byte[] avatar) { realmSet$data(avatar); }
    public String getAvatarUrl() { return realmGet$remoteUrl(); }
    public void setAvatarUrl(String url) { realmSet$remoteUrl(url); }
    public String getAvatarPath() { return realmGet$localPath(); }
    public void setAvatarPath(String path) { realmSet$localPath(path); }
    /**
     * Avatar and cover versions live in width and height, so on a profile row those columns are
     * counters, not pixel sizes.
     */
    public long getAvatarVersion() { return realmGet$width(); }
    public void setAvatarVersion(long version) { realmSet$width(version); }
    /**
     * Reads the thumbnail URL column; it is the only public getter for that column in this class.
     */
    public String getCoverUrl() { return realmGet$thumbnailUrl(); }
    public void setCoverUrl(String url) { realmSet$thumbnailUrl(url); }
    public String getCoverPath() { return realmGet$caption(); }
    public void setCoverPath(String path) { realmSet$caption(path); }
    public long getCoverVersion() { return realmGet$height(); }
    public void setCoverVersion(long version) { realmSet$height(version); }
    public String getEmail() { return realmGet$encoding(); }
    public void setEmail(String email) { realmSet$encoding(email); }
    public long getEmailVersion() { return realmGet$duration(); }
    public void setEmailVersion(long version) { realmSet$duration(version); }
    public String getPhone() { return realmGet$mimeType(); }
    public void setPhone(String phone) { realmSet$mimeType(phone); }
    public long getPhoneVersion() { return realmGet$progress(); }
    public void setPhoneVersion(long version) { realmSet$progress(version); }
    /**
     * The hash of the part versions (CardVersion.profileHash), sent as the vCard's ycVersion and
     * as the tag of the presence version.
     */
    public String getVersion() { return realmGet$checksum(); }
    /**
     * Shares the checksum column, so on a profile row getChecksum() returns this version hash.
     */
    public void setVersion(String version) { realmSet$checksum(version); }
}
