/*
 * Declares a getter and setter for each of the 15 Session properties, in mixed order. Setter
 * parameter names such as host and url do not always match the property, so go by the method
 * suffix.
 */
package io.realm;

import com.cylevel.youchat.message.Attachment;

/**
 * The accessors of Session, as Realm's annotation processor generates them for each model class:
 * the model implements them over its fields.
 */
public interface com_cylevel_youchat_message_SessionRealmProxyInterface {
    String realmGet$username();
    void realmSet$username(String username);
    void realmSet$online(boolean online);
    boolean realmGet$online();
    void realmSet$displayName(String host);
    String realmGet$token();
    void realmSet$token(String token);
    boolean realmGet$secure();
    /**
     * profile holds a single Attachment reference, unlike groups, which is a raw RealmList whose
     * elements need a cast.
     */
    void realmSet$profile(Attachment attachment);
    void realmSet$secure(boolean secure);
    String realmGet$displayName();
    Attachment realmGet$profile();
    /**
     * createdTime and expiresTime are plain long values, not Date objects.
     */
    void realmSet$createdTime(long t);
    void realmSet$expiresTime(long t);
    void realmSet$statusText(String text);
    void realmSet$avatarUrl(String url);
    long realmGet$createdTime();
    long realmGet$expiresTime();
    void realmSet$password(String password);
    int realmGet$port();
    String realmGet$domain();
    void realmSet$port(int port);
    void realmSet$domain(String url);
    void realmSet$resource(String res);
    String realmGet$resource();
    String realmGet$statusText();
    String realmGet$password();
    String realmGet$avatarUrl();
    void realmSet$groups(RealmList groups);
    RealmList realmGet$groups();
}
