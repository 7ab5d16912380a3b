package io.realm;

/**
 * The accessors of Attachment, as Realm's annotation processor generates them for each model class
 * (com_cylevel_youchat_message_AttachmentRealmProxyInterface): the model implements them over its
 * fields.
 */
public interface w0 {
    byte[] r1();
    void a(byte[] data);
    void x(String name);
    String T1();
    void q0(String localPath);
    String y1();
    void U(String remoteUrl);
    String q2();
    void o(long size);
    long L1();
    void l0(String checksum);
    String v2();
    void l(String encoding);
    String m();
    void B(String mimeType);
    String L();
    void l(long height);
    long x0();
    void q(long width);
    long l2();
    void d(long d);
    long B0();
    void v0(String caption);
    String e1();
    void w0(String url);
    String m2();
    void e(long p);
    long v1();
    void i(String id);
    String l();
}
