package io.realm;

/**
 * The accessors of MucOccupant, as Realm's annotation processor generates them for each model
 * class: the model implements them over its fields.
 */
public interface com_cylevel_youchat_message_MucOccupantRealmProxyInterface {
    String realmGet$jid();
    void realmSet$jid(String jid);
    void realmSet$affiliate(int affiliate);
    int realmGet$affiliate();
    String realmGet$nick();
    void realmSet$nick(String nick);
}
