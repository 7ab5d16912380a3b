package io.realm;

import java.util.Date;

/**
 * The accessors of ChatSummary, as Realm's annotation processor generates them for each model
 * class: the model implements them over its fields.
 */
public interface com_cylevel_youchat_message_ChatSummaryRealmProxyInterface {
    void realmSet$name(String name);
    void realmSet$lastActivity(Date lastActivity);
    String realmGet$name();
    void realmSet$chatId(String chatId);
    String realmGet$chatId();
    Date realmGet$lastActivity();
}
