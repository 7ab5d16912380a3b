package io.realm;

/**
 * The accessors of Tag, as Realm's annotation processor generates them for each model class: the
 * model implements them over its fields.
 */
public interface com_cylevel_youchat_message_TagRealmProxyInterface {
    String realmGet$username();
    void realmSet$username(String code);
    String realmGet$text();
    void realmSet$text(String text);
}
