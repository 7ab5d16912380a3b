package io.realm;

/**
 * The accessors of MucOccupant, as Realm's annotation processor generates them for each model
 * class (com_cylevel_youchat_message_MucOccupantRealmProxyInterface): the model implements them
 * over its fields.
 */
public interface m0 {
    String O();
    void o(String name);
    void p(int rank);
    int V1();
    String x1();
    void a0(String jid);
}
