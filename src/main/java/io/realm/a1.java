package io.realm;

import java.util.Date;

/**
 * The accessors of FavoriteEntry, as Realm's annotation processor generates them for each model
 * class (com_cylevel_youchat_message_FavoriteEntryRealmProxyInterface): the model implements them
 * over its fields.
 */
public interface a1 {
    String Y1();
    double Q1();
    void n0(String n);
    void o(Date c);
    double j1();
    void X(String address);
    void c(double c);
    Date k0();
    String m1();
    void d(double d);
    void k0(String l);
    String T0();
    long h0();
    void J(String text);
    String n();
    void j(String a);
    void h(String e);
    void e(String b);
    String f();
    String X();
    void c(String d);
    String a();
    String i();
    void f(String g);
    void d(String f);
    String g();
    String d();
    void i(long j);
    void z(String h);
    String g2();
}
