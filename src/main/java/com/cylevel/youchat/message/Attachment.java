package com.cylevel.youchat.message;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;
import io.realm.w0;

/**
 * Realm model of a file, also used as a Session profile. It holds the file name, local path,
 * remote URL, checksum, encoding, MIME type, caption, owner id, thumbnail URL, optional raw bytes,
 * and size, dimensions, duration and progress. As a profile (the stored vCard) the same slots
 * hold the user's jid (ownerId, column username), nickname (fileName), avatar bytes (data), avatar
 * URL (remoteUrl) and path (localPath), cover URL (thumbnailUrl) and path (caption), e-mail
 * (encoding), phone (mimeType), the version hash (checksum) and the version of each part:
 * nickname (size), avatar (width), cover (height), phone (progress) and e-mail (duration).
 */
public class Attachment extends RealmObject implements w0 {

    private String fileName, localPath, remoteUrl, checksum, encoding, mimeType, thumbnailUrl, caption;
    @PrimaryKey
    private String username;
    private byte[] data;
    private long size, width, height, progress, duration;

    public Attachment () {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    @Override public byte[] r1() { return data; }
    @Override public void a(byte[] data) { this.data = data; }
    @Override public void x(String name) { fileName = name; }
    @Override public String T1() { return fileName; }


    @Override public void q0(String localPath) { this.localPath = localPath; }
    @Override public String y1() { return localPath; }

    @Override public void U(String remoteUrl) { this.remoteUrl = remoteUrl; }
    @Override public String q2() { return remoteUrl; }

    @Override public void o(long size) { this.size = size; }
    @Override public long L1() { return size; }

    @Override public void l0(String checksum) { this.checksum = checksum; }
    @Override public String v2() { return checksum; }

    /**
     * Overloads select different fields. l(String) sets encoding, l(long) sets height and l()
     * returns ownerId, so an argument's type decides which field is touched.
     */
    @Override public void l(String encoding) { this.encoding = encoding; }
    @Override public String m() { return encoding; }

    @Override public void B(String mimeType) { this.mimeType = mimeType; }
    @Override public String L() { return mimeType; }

    @Override public void l(long height) { this.height = height; }
    @Override public long x0() { return height; }

    @Override public void q(long width) { this.width = width; }
    @Override public long l2() { return width; }

    @Override public void d(long d) { duration = d; }
    @Override public long B0() { return duration; }

    @Override public void v0(String caption) { this.caption = caption; }
    @Override public String e1() { return caption; }

    @Override public void w0(String url) { thumbnailUrl = url; }
    @Override public String m2() { return thumbnailUrl; }

    /**
     * progress, size, width, height and duration are longs. This class enforces no unit or range
     * for them.
     */
    @Override public void e(long p) { progress = p; }
    @Override public long v1() { return progress; }

    @Override public void i(String id) { username = id; }
    @Override public String l() { return username; }


    public void setFileName(String name) {x(name);}
    public String getFileName() {return T1();}
    public byte[] getData() {return r1();}
    public void setData(byte[] d) {a(d);}
    public long getSize() {return L1();}
    public void setSize(long s) {o(s);}
    public String getLocalPath() { return y1(); }
    public void setLocalPath(String p) { q0(p); }
    public String getEncoding() { return m(); }
    public void setEncoding(String e) { l(e); }
    public void setRemoteUrl(String url) { U(url); }
    public String getRemoteUrl() { return q2(); }
    public long getHeight() { return x0(); }
    public void setHeight(long h) { l(h); }
    public long getWidth() {return l2();}
    public void setWidth(long w) { q(w);}
    public long getProgress() { return v1(); }
    public void setProgress(long p) { e(p); }
    public void setDuration(long d) { d(d); }
    public long getDuration() {return B0();}
    public String getCaption() {return e1();}
    public void setCaption(String c) { v0(c); }
    public String getChecksum() {return v2();}
    public void setChecksum(String c) { l0(c); }
    /**
     * Owner id is read through l() and written through i(String), not through the l overloads.
     */
    public String getOwnerId() { return l(); }
    public void setOwnerId(String id) { i(id); }
    public String getMimeType() { return L(); }
    public void setMimeType(String t) { B(t); }
    /**
     * The thumbnail URL has only a setter here. Reading it goes through m2().
     */
    public void setThumbnailUrl(String url) { w0(url); }

    public String getJid() { return l(); }
    public void setJid(String jid) { i(jid); }
    public String getNickname() { return T1(); }
    public String getDisplayName() { return T1(); }
    public void setNickname(String nickname) { x(nickname); }
    public long getNicknameVersion() { return L1(); }
    public void setNicknameVersion(long version) { o(version); }
    public byte[] getAvatar() { return r1(); }
    public void setAvatar(byte[] avatar) { a(avatar); }
    public String getAvatarUrl() { return q2(); }
    public void setAvatarUrl(String url) { U(url); }
    public String getAvatarPath() { return y1(); }
    public void setAvatarPath(String path) { q0(path); }
    public long getAvatarVersion() { return l2(); }
    public void setAvatarVersion(long version) { q(version); }
    public String getCoverUrl() { return m2(); }
    public void setCoverUrl(String url) { w0(url); }
    public String getCoverPath() { return e1(); }
    public void setCoverPath(String path) { v0(path); }
    public long getCoverVersion() { return x0(); }
    public void setCoverVersion(long version) { l(version); }
    public String getEmail() { return m(); }
    public void setEmail(String email) { l(email); }
    public long getEmailVersion() { return B0(); }
    public void setEmailVersion(long version) { d(version); }
    public String getPhone() { return L(); }
    public void setPhone(String phone) { B(phone); }
    public long getPhoneVersion() { return v1(); }
    public void setPhoneVersion(long version) { e(version); }
    /**
     * The hash of the part versions (CardVersion.profileHash), sent as the vCard's ycVersion and
     * as the tag of the presence version.
     */
    public String getVersion() { return v2(); }
    public void setVersion(String version) { l0(version); }
}
