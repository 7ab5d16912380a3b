package io.realm;

/**
 * The accessors of MessageGroup, as Realm's annotation processor generates them for each model
 * class: the model implements them over its fields.
 */
public interface com_cylevel_youchat_message_MessageGroupRealmProxyInterface {
    String realmGet$title();
    void realmSet$title(String t);
    RealmList realmGet$sessions();
    void realmSet$sessions(RealmList s);
}
