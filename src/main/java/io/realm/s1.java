package io.realm;

import java.util.Date;

/**
 * The accessors of Session2, as Realm's annotation processor generates them for each model class
 * (com_cylevel_youchat_message_Session2RealmProxyInterface): the model implements them over its
 * fields.
 */
public interface s1 {
    String H1();
    void T(String room);
    String b();
    void a(String title);
    Date h();
    void a(Date startTime);
    String f();
    void h(String speaker);
    String i();
    void e(String track);
    boolean O0();
    void q(boolean favorite);
    int j();
    void c(int sequence);
}
