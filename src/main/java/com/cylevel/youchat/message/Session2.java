package com.cylevel.youchat.message;

import com.cylevel.youchat.support.model.SupportTicketMessage;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;
import io.realm.s1;

import java.util.Date;

/**
 * Realm model for one ticket message. Overloads write different fields: a(String) sets id,
 * a(Date) sets startTime, and h(String) sets speaker while h() returns startTime.
 */
public class Session2 extends RealmObject implements s1 {
    @PrimaryKey
    private String id;           // maps to messageId
    private String room;         // maps to attachment
    private String speaker;      // maps to message
    private String track;        // maps to replierName
    private Date startTime;      // maps to date
    private boolean favorite;    // maps to isMine
    private int sequence;        // maps to type

    public Session2() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * Returns a new unmanaged Session2. Each call builds a fresh object, so two calls for the same
     * message give two separate instances.
     */
    public static Session2 fromDto(SupportTicketMessage message) {
        Session2 s = new Session2();
        s.a(message.getMessageId());
        s.a(message.getDate());
        s.h(message.getMessage());
        s.T(message.getAttachment());
        s.e(message.getReplierName());
        s.q(message.isMine());
        s.c(message.getType());
        return s;
    }

    /**
     * Only room and track have plain-name getters here. No field has a public setter; writes go
     * through the s1 accessors.
     */
    public String getRoomName() { return H1(); }
    public String getTrackName() { return i(); }

    @Override
    public String H1() {
        return room;
    }

    @Override
    public void T(String room) {
        this.room = room;
    }

    @Override
    public String b() {
        return id;
    }

    @Override
    public void a(String title) {
        this.id = title;
    }

    @Override
    public Date h() {
        return startTime;
    }

    @Override
    public void a(Date startTime) {
        this.startTime = startTime;
    }

    @Override
    public String f() {
        return speaker;
    }

    @Override
    public void h(String speaker) {
        this.speaker = speaker;
    }

    @Override
    public String i() {
        return track;
    }

    @Override
    public void e(String track) {
        this.track = track;
    }

    @Override
    public boolean O0() {
        return favorite;
    }

    @Override
    public void q(boolean favorite) {
        this.favorite = favorite;
    }

    @Override
    public int j() {
        return sequence;
    }

    @Override
    public void c(int sequence) {
        this.sequence = sequence;
    }

    public Date getStartTimeValue() { return h(); }
    public int getSequenceValue() { return j(); }
    public boolean isFavoriteValue() { return O0(); }
    public String getTitleValue() { return b(); }
    public String getSpeakerValue() { return f(); }
}
