/*
 * Declares a getter and setter for each of the 21 Conversation properties, named realmGet$ or
 * realmSet$ plus the property name. The pairs are listed out of order, so find a property by its
 * suffix, not by its position.
 */
package io.realm;

import java.util.Date;

/**
 * The accessors of Conversation, as Realm's annotation processor generates them for each model
 * class: the model implements them over its fields.
 */
public interface com_cylevel_youchat_message_ConversationRealmProxyInterface {
    String realmGet$subject();
    void realmSet$subject(String sub);
    void realmSet$muted(boolean p);
    void realmSet$starred(boolean starred);
    boolean realmGet$archived();
    /**
     * Times are held two ways: lastMessageTime, createdAt and lastActivity are Date objects, while
     * lastReadTime is a long.
     */
    void realmSet$lastMessageTime(Date d);
    /**
     * The parameter name does not match the property; this method sets withUsername.
     */
    void realmSet$withUsername(String status);
    void realmSet$archived(boolean u);
    void realmSet$longArchiveId(long id);
    Date realmGet$createdAt();
    void realmSet$createdAt(Date date);
    boolean realmGet$muted();
    Date realmGet$lastActivity();
    /**
     * This is a raw RealmList, as is occupants, so its elements come back as Object and need a
     * cast.
     */
    RealmList realmGet$messages();
    String realmGet$withUsername();
    void realmSet$lastActivity(Date date);
    RealmList realmGet$occupants();
    void realmSet$hasDraft(boolean b);
    boolean realmGet$hasDraft();
    void realmSet$memberCount(int count);
    void realmSet$typing(boolean b);
    Date realmGet$lastMessageTime();
    void realmSet$unreadedMessagesCounter(int c);
    long realmGet$longArchiveId();
    void realmSet$pinned(boolean b);
    void realmSet$lastReadTime(long t);
    boolean realmGet$starred();
    void realmSet$roomName(String name);
    void realmSet$occupants(RealmList o);
    boolean realmGet$typing();
    String realmGet$roomName();
    long realmGet$lastReadTime();
    int realmGet$memberCount();
    void realmSet$notifications(boolean b);
    boolean realmGet$notifications();
    boolean realmGet$pinned();
    int realmGet$type();
    void realmSet$type(int t);
    String realmGet$chatId();
    void realmSet$messages(RealmList w);
    void realmSet$chatId(String id);
    int realmGet$unreadedMessagesCounter();
}
