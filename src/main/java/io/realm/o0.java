package io.realm;

/**
 * The accessors of Participant, as Realm's annotation processor generates them for each model
 * class (com_cylevel_youchat_message_ParticipantRealmProxyInterface): the model implements them
 * over its fields.
 */
public interface o0 {
    String a();
    void c(String id);
    String l0();
    void d0(String nick);
    void f(long t);
    long w2();
}
