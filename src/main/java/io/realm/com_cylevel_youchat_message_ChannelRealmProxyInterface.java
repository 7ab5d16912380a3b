/*
 * Get and set pairs for the Channel model. There are 16 fields, each with one getter and one
 * setter: ids, counters, texts, a pinned flag, an item list and an icon URL.
 */
package io.realm;

/**
 * The accessors of Channel, as Realm's annotation processor generates them for each model class:
 * the model implements them over its fields.
 */
public interface com_cylevel_youchat_message_ChannelRealmProxyInterface {
    String realmGet$id();
    void realmSet$id(String key);
    int realmGet$rank();
    void realmSet$rank(int rank);
    int realmGet$status();
    /**
     * The parameter is named priority but belongs to the status pair. The accessor name decides
     * the field.
     */
    void realmSet$status(int priority);
    int realmGet$count();
    void realmSet$count(int count);
    String realmGet$ownerId();
    void realmSet$ownerId(String ownerId);
    String realmGet$alias();
    void realmSet$alias(String alias);
    String realmGet$title();
    void realmSet$title(String title);
    String realmGet$summary();
    void realmSet$summary(String summary);
    String realmGet$footer();
    void realmSet$footer(String footer);
    /**
     * The list is raw, with no element type, so callers must cast what they read from it.
     */
    RealmList realmGet$items();
    void realmSet$items(RealmList items);
    String realmGet$subtitle();
    void realmSet$subtitle(String subtitle);
    String realmGet$tag();
    void realmSet$tag(String tag);
    boolean realmGet$pinned();
    void realmSet$pinned(boolean pinned);
    String realmGet$description();
    void realmSet$description(String description);
    int realmGet$limit();
    void realmSet$limit(int limit);
    String realmGet$iconUrl();
    void realmSet$iconUrl(String iconUrl);
}
