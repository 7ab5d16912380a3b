package io.realm;

/**
 * The accessors of Attachment2, as Realm's annotation processor generates them for each model
 * class: the model implements them over its fields.
 */
public interface com_cylevel_youchat_message_Attachment2RealmProxyInterface {
    String realmGet$path();
    void realmSet$path(String path);
    String realmGet$thumbnail();
    void realmSet$thumbnail(String thumbnail);
    String realmGet$mimeType();
    void realmSet$mimeType(String mimeType);
    void realmSet$title(String title);
    String realmGet$title();
}
