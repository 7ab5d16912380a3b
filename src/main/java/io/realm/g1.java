package io.realm;

import com.cylevel.youchat.chat.data.local.AttachmentRecord;
import com.cylevel.youchat.message.Conversation;
import com.cylevel.youchat.message.MessagePart;
import com.cylevel.youchat.message.MucOccupant;
import java.util.Date;

/**
 * The accessors of ChatMessage, as Realm's annotation processor generates them for each model
 * class (com_cylevel_youchat_message_ChatMessageRealmProxyInterface): the model implements them
 * over its fields.
 */
public interface g1 {
    void h(boolean read);
    void h(String subject);
    String n();
    String c();
    void j(String a);
    void b(String b);
    String S();
    String i();
    void t(String d);
    void i(int l);
    void q(String c);
    void m0(String g);
    void a(int i);
    void j(Date date);
    void E(String p);
    int a();
    void e(String f);
    void b(int t);
    void N(String n);
    int J0();
    void L(String payload);
    void A(String s);
    void A0(String t);
    RealmList<MucOccupant> a0();
    String V0();
    void n(String xml);
    void l(int r);
    void C0(String s);
    void D0(String label);
    String K1();
    String o2();
    String H();
    String V();
    String Y();
    void s(String s);
    void s0(String s);
    String q();
    String W0();
    String t2();
    void e(RealmList e);
    void i0(String d);
    RealmList<MessagePart> p();
    void a(boolean s);
    boolean u();
    String z0();
    Date d0();
    boolean t1();
    void a(Date d);
    Date h();
    void j(long timestamp);
    long i0();
    String f();
    Conversation S1();
    void a(Conversation v);
    String c1();
    void a(AttachmentRecord a);
    int t0();
    void a(RealmList w);
    String R();
    AttachmentRecord j0();
    int e();
    String q1();
}
