package io.realm;

/**
 * The accessors of Attachment2, as Realm's annotation processor generates them for each model
 * class (com_cylevel_youchat_message_Attachment2RealmProxyInterface): the model implements them
 * over its fields.
 */
public interface m1 {
    String b();
    void a(String path);
    String R1();
    void F(String thumbnail);
    String d();
    void d(String mimeType);
    void k(String title);
    String o();
}
