package io.realm;

/**
 * The accessors of Settings2, as Realm's annotation processor generates them for each model class:
 * the model implements them over its fields.
 */
public interface com_cylevel_youchat_message_Settings2RealmProxyInterface {
    String realmGet$language();
    void realmSet$language(String l);
    boolean realmGet$notificationsEnabled();
    void realmSet$notificationsEnabled(boolean b);
    String realmGet$theme();
    void realmSet$theme(String theme);
}
