package io.realm;

import java.util.Date;

/**
 * The accessors of Message2, as Realm's annotation processor generates them for each model class
 * (com_cylevel_youchat_message_Message2RealmProxyInterface): the model implements them over its
 * fields.
 */
public interface k1 {
    String k();
    void g(String sender);
    String c();
    void b(String body);
    Date w1();
    void p(Date sentAt);
}
