package io.realm;

/**
 * The accessors of Settings2, as Realm's annotation processor generates them for each model class
 * (com_cylevel_youchat_message_Settings2RealmProxyInterface): the model implements them over its
 * fields.
 */
public interface y0 {
    String m();
    void l(String l);
    boolean I();
    void b(boolean b);
    String N();
    void v(String theme);
}
