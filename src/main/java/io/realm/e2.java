package io.realm;

import java.util.Date;

/**
 * The accessors of StepClubRecord, as Realm's annotation processor generates them for each model
 * class (com_cylevel_youchat_stepclub_StepClubRecordRealmProxyInterface): the model implements
 * them over its fields.
 */
public interface e2 {
    long D();
    Date G0();
    long M1();
    String a();
    void b(Date date);
    void c(String memberId);
    void n(long position);
    void p(long steps);
}
