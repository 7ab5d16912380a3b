package io.realm;

import java.util.Date;

/**
 * The accessors of StepClubRecord, as Realm's annotation processor generates them for each model
 * class: the model implements them over its fields.
 */
public interface com_cylevel_youchat_stepclub_StepClubRecordRealmProxyInterface {
    long realmGet$position();
    Date realmGet$date();
    long realmGet$steps();
    String realmGet$memberId();
    void realmSet$date(Date date);
    void realmSet$memberId(String memberId);
    void realmSet$position(long position);
    void realmSet$steps(long steps);
}
