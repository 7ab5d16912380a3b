package io.realm;

import com.cylevel.youchat.message.Session2;
import java.util.Date;

/**
 * The accessors of Event, as Realm's annotation processor generates them for each model class
 * (com_cylevel_youchat_message_EventRealmProxyInterface): the model implements them over its
 * fields.
 */
public interface u1 {
    String b();
    void a(String name);
    String r0();
    void t0(String label);
    String Z0();
    void g0(String category);
    Date E1();
    void g(Date startDate);
    Date g0();
    void e(Date endDate);
    String U1();
    void V(String host);
    String R0();
    void u0(String location);
    RealmList s();
    void b(RealmList sessions);
    Session2 h1();
    void a(Session2 primarySession);
    int e();
    void a(int capacity);
    boolean M0();
    void j(boolean open);
}
