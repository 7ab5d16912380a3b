package io.realm;

import java.util.Date;

/**
 * The accessors of Session2, as Realm's annotation processor generates them for each model class:
 * the model implements them over its fields.
 */
public interface com_cylevel_youchat_message_Session2RealmProxyInterface {
    String realmGet$room();
    void realmSet$room(String room);
    String realmGet$id();
    void realmSet$id(String id);
    Date realmGet$startTime();
    void realmSet$startTime(Date startTime);
    String realmGet$speaker();
    void realmSet$speaker(String speaker);
    String realmGet$track();
    void realmSet$track(String track);
    boolean realmGet$favorite();
    void realmSet$favorite(boolean favorite);
    int realmGet$sequence();
    void realmSet$sequence(int sequence);
}
