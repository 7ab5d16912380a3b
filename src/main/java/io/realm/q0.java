package io.realm;

import java.util.Date;

/**
 * The accessors of Conversation, as Realm's annotation processor generates them for each model
 * class (com_cylevel_youchat_message_ConversationRealmProxyInterface): the model implements them
 * over its fields.
 */
public interface q0 {
    String r();
    void p(String sub);
    void p(boolean p);
    void m(boolean starred);
    boolean G();
    void m(Date d);
    void H(String status);
    void c(boolean u);
    void m(long id);
    Date u1();
    void k(Date date);
    boolean b0();
    Date f2();
    RealmList s();
    String p1();
    void c(Date date);
    RealmList j2();
    void l(boolean b);
    boolean W1();
    void g(int count);
    void e(boolean b);
    Date o1();
    void f(int c);
    long I0();
    void s(boolean b);
    void c(long t);
    boolean P0();
    void q(String name);
    void d(RealmList o);
    boolean n2();
    String S();
    long i1();
    int e2();
    void g(boolean b);
    boolean E0();
    boolean H0();
    int j();
    void c(int t);
    String c();
    void b(RealmList w);
    void b(String id);
    int t();
}
