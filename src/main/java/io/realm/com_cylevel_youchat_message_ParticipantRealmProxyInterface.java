package io.realm;

/**
 * The accessors of Participant, as Realm's annotation processor generates them for each model
 * class: the model implements them over its fields.
 */
public interface com_cylevel_youchat_message_ParticipantRealmProxyInterface {
    String realmGet$id();
    void realmSet$id(String id);
    String realmGet$nick();
    void realmSet$nick(String nick);
    void realmSet$timestamp(long t);
    long realmGet$timestamp();
}
