/*
 * Get and set pairs for the Attachment model's stored values: raw bytes, file name, paths and
 * URLs, size, checksum, encoding, mime type, dimensions, duration, caption, progress and user
 * name. Each of its 15 fields has one getter and one setter.
 */
package io.realm;

/**
 * The accessors of Attachment, as Realm's annotation processor generates them for each model class:
 * the model implements them over its fields.
 */
public interface com_cylevel_youchat_message_AttachmentRealmProxyInterface {
    byte[] realmGet$data();
    void realmSet$data(byte[] data);
    void realmSet$fileName(String name);
    String realmGet$fileName();
    void realmSet$localPath(String localPath);
    String realmGet$localPath();
    void realmSet$remoteUrl(String remoteUrl);
    String realmGet$remoteUrl();
    void realmSet$size(long size);
    long realmGet$size();
    void realmSet$checksum(String checksum);
    String realmGet$checksum();
    void realmSet$encoding(String encoding);
    String realmGet$encoding();
    void realmSet$mimeType(String mimeType);
    String realmGet$mimeType();
    void realmSet$height(long height);
    long realmGet$height();
    void realmSet$width(long width);
    long realmGet$width();
    /**
     * Some parameter names (d, p, id) differ from their fields. Only the accessor names tie each
     * pair to a field.
     */
    void realmSet$duration(long d);
    long realmGet$duration();
    void realmSet$caption(String caption);
    String realmGet$caption();
    void realmSet$thumbnailUrl(String url);
    String realmGet$thumbnailUrl();
    void realmSet$progress(long p);
    long realmGet$progress();
    void realmSet$username(String id);
    String realmGet$username();
}
