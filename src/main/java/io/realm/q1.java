package io.realm;

/**
 * The accessors of Tag, as Realm's annotation processor generates them for each model class
 * (com_cylevel_youchat_message_TagRealmProxyInterface): the model implements them over its fields.
 */
public interface q1 {
    String l();
    void i(String code);
    String E();
    void r(String text);
}
