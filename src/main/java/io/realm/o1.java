package io.realm;

/**
 * The accessors of Channel, as Realm's annotation processor generates them for each model class
 * (com_cylevel_youchat_message_ChannelRealmProxyInterface): the model implements them over its
 * fields.
 */
public interface o1 {
    String b();
    void a(String key);
    int L();
    void o(int rank);
    int e();
    void a(int priority);
    int A1();
    void d(int count);
    String T();
    void P(String ownerId);
    String o();
    void k(String alias);
    String g1();
    void M(String title);
    String b1();
    void Y(String summary);
    String s1();
    void B0(String footer);
    RealmList e0();
    void g(RealmList items);
    String F1();
    void c0(String subtitle);
    String J1();
    void w(String tag);
    boolean w0();
    void o(boolean pinned);
    String n1();
    void Z(String description);
    int Z();
    void k(int limit);
    String k2();
    void r0(String iconUrl);
}
