package io.realm;

import com.cylevel.youchat.message.Owner;

/**
 * The accessors of Participant2, as Realm's annotation processor generates them for each model
 * class (com_cylevel_youchat_message_Participant2RealmProxyInterface): the model implements them
 * over its fields.
 */
public interface i1 {
    String N();
    void v(String name);
    String M();
    void m(String phone);
    String a2();
    void W(String avatar);
    boolean I();
    void b(boolean muted);
    Owner b2();
    void a(Owner owner);
}
