/*
 * Declares a getter and setter for each of the 15 FavoriteEntry properties, in mixed order. The
 * one-letter setter parameter names do not name the property, so go by the suffix after the dollar
 * sign.
 */
package io.realm;

import java.util.Date;

/**
 * The accessors of FavoriteEntry, as Realm's annotation processor generates them for each model
 * class: the model implements them over its fields.
 */
public interface com_cylevel_youchat_message_FavoriteEntryRealmProxyInterface {
    String realmGet$description();
    /**
     * Coordinates are doubles, read and written separately through latitude and longitude.
     */
    double realmGet$latitude();
    void realmSet$description(String n);
    void realmSet$createdAt(Date c);
    double realmGet$longitude();
    void realmSet$address(String address);
    void realmSet$latitude(double c);
    Date realmGet$createdAt();
    String realmGet$address();
    void realmSet$longitude(double d);
    void realmSet$label(String l);
    String realmGet$text();
    /**
     * Time appears in two forms, timeMillis as a long and createdAt as a Date, each set through
     * its own accessors.
     */
    long realmGet$timeMillis();
    void realmSet$text(String text);
    String realmGet$remoteId();
    void realmSet$remoteId(String a);
    void realmSet$fileName(String e);
    void realmSet$title(String b);
    String realmGet$fileName();
    String realmGet$label();
    void realmSet$caption(String d);
    String realmGet$caption();
    String realmGet$title();
    void realmSet$thumbnailUrl(String g);
    void realmSet$mediaPath(String f);
    String realmGet$thumbnailUrl();
    String realmGet$mediaPath();
    void realmSet$timeMillis(long j);
    void realmSet$mimeType(String h);
    String realmGet$mimeType();
}
