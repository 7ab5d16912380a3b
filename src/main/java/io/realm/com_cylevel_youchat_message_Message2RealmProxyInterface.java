package io.realm;

import java.util.Date;

/**
 * The accessors of Message2, as Realm's annotation processor generates them for each model class:
 * the model implements them over its fields.
 */
public interface com_cylevel_youchat_message_Message2RealmProxyInterface {
    String realmGet$sender();
    void realmSet$sender(String sender);
    String realmGet$body();
    void realmSet$body(String body);
    Date realmGet$sentAt();
    void realmSet$sentAt(Date sentAt);
}
