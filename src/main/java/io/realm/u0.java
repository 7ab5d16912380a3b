package io.realm;

import com.cylevel.youchat.message.Attachment;

/**
 * The accessors of Session, as Realm's annotation processor generates them for each model class
 * (com_cylevel_youchat_message_SessionRealmProxyInterface): the model implements them over its
 * fields.
 */
public interface u0 {
    String E();
    void r(String username);
    void f(boolean online);
    boolean Q0();
    void m(String host);
    String O1();
    void R(String token);
    boolean B1();
    void a(Attachment attachment);
    void t(boolean secure);
    String M();
    Attachment f1();
    void a(long t);
    void k(long t);
    void y(String text);
    void z0(String url);
    long f0();
    long U0();
    void l(String password);
    int h2();
    String e();
    void m(int port);
    void f0(String url);
    void i(String res);
    String l();
    String p0();
    String m();
    String K0();
    void c(RealmList groups);
    RealmList X1();
}
