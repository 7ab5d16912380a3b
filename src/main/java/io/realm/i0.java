package io.realm;

/**
 * The accessors of AttachmentRecord, as Realm's annotation processor generates them for each model
 * class (com_cylevel_youchat_chat_data_local_AttachmentRecordRealmProxyInterface): the model
 * implements them over its fields.
 */
public interface i0 {
    String l1();
    void K(String localPath);
    String a();
    void c(String url);
    String b();
    void a(String messageId);
    String c();
    void b(String chatId);
    String d();
    void d(String filePathThumb);
    String g();
    void f(String fileName);
    String k();
    void g(String senderJid);
    String j();
    void u(String fileState);
    long o0();
    void h(long timestamp);
    String u0();
    void h0(String downloadUrl);
}
