/*
 * Realm-persisted record of a member's step count and position on a date. The realmGet$ and
 * realmSet$ accessors, required by the Realm proxy interface, read and write the plain fields.
 */
package com.cylevel.youchat.stepclub;

import io.realm.RealmObject;
import io.realm.com_cylevel_youchat_stepclub_StepClubRecordRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.util.Date;

public class StepClubRecord extends RealmObject implements com_cylevel_youchat_stepclub_StepClubRecordRealmProxyInterface {

    private Date date;
    private long steps;
    private long position;
    private String memberId;

    /**
     * When the instance is a Realm-managed proxy, its object context is injected here so the
     * managed accessors can reach the stored row; plain instances skip this step.
     */
    public StepClubRecord() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    @Override
    public long realmGet$position() {
        return position;
    }

    @Override
    public Date realmGet$date() {
        return date;
    }

    @Override
    public long realmGet$steps() {
        return steps;
    }

    @Override
    public String realmGet$memberId() {
        return memberId;
    }

    @Override
    public void realmSet$date(Date date) {
        this.date = date;
    }

    @Override
    public void realmSet$memberId(String memberId) {
        this.memberId = memberId;
    }

    @Override
    public void realmSet$position(long position) {
        this.position = position;
    }

    @Override
    public void realmSet$steps(long steps) {
        this.steps = steps;
    }
}
