package io.realm;

/**
 * The accessors of MessageGroup, as Realm's annotation processor generates them for each model
 * class (com_cylevel_youchat_message_MessageGroupRealmProxyInterface): the model implements them
 * over its fields.
 */
public interface s0 {
    String o();
    void k(String t);
    RealmList n0();
    void i(RealmList s);
}
