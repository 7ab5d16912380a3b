package com.cylevel.youchat.stepclub;

import io.realm.RealmObject;
import io.realm.e2;
import io.realm.internal.RealmObjectProxy;

import java.util.Date;

public class StepClubRecord extends RealmObject implements e2 {

    private Date date;
    private long steps;
    private long position;
    private String memberId;

    public StepClubRecord() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    @Override
    public long D() {
        return position;
    }

    @Override
    public Date G0() {
        return date;
    }

    @Override
    public long M1() {
        return steps;
    }

    @Override
    public String a() {
        return memberId;
    }

    @Override
    public void b(Date date) {
        this.date = date;
    }

    @Override
    public void c(String memberId) {
        this.memberId = memberId;
    }

    @Override
    public void n(long position) {
        this.position = position;
    }

    @Override
    public void p(long steps) {
        this.steps = steps;
    }
}
