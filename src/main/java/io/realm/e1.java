package io.realm;

/**
 * The accessors of MessagePart, as Realm's annotation processor generates them for each model
 * class (com_cylevel_youchat_message_MessagePartRealmProxyInterface): the model implements them
 * over its fields.
 */
public interface e1 {
    void y0(String d);
    void d(String c);
    double K();
    void j(String a);
    void g(String f);
    void b(String b);
    void b(double b);
    String m0();
    void f(String l);
    String k();
    double P();
    void e0(String s);
    void a(double l);
    int e();
    String c();
    String n();
    void b(int w);
    void a(int h);
    String d();
    String s0();
    int a();
    String g();
}
