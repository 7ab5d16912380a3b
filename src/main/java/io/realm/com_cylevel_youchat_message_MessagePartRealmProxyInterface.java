package io.realm;

/**
 * The accessors of MessagePart, as Realm's annotation processor generates them for each model
 * class: the model implements them over its fields.
 */
public interface com_cylevel_youchat_message_MessagePartRealmProxyInterface {
    void realmSet$description(String d);
    void realmSet$caption(String c);
    double realmGet$longitude();
    void realmSet$partId(String a);
    void realmSet$fileName(String f);
    void realmSet$mediaUrl(String b);
    void realmSet$longitude(double b);
    String realmGet$description();
    void realmSet$localPath(String l);
    String realmGet$fileName();
    double realmGet$latitude();
    void realmSet$thumbnailUrl(String s);
    void realmSet$latitude(double l);
    int realmGet$height();
    String realmGet$mediaUrl();
    String realmGet$partId();
    void realmSet$width(int w);
    void realmSet$height(int h);
    String realmGet$caption();
    String realmGet$thumbnailUrl();
    int realmGet$width();
    String realmGet$localPath();
}
