/*
 * Holds one support ticket message as a Realm row keyed by the message id. fromDto copies a
 * SupportTicketMessage field by field into a new unmanaged instance, which Event then stores with
 * copyToRealmOrUpdate. Because id is the primary key, repeated copies of a message with the same
 * id update a single row instead of adding another.
 */
package com.cylevel.youchat.message;

import com.cylevel.youchat.support.model.SupportTicketMessage;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;
import io.realm.com_cylevel_youchat_message_Session2RealmProxyInterface;

import java.util.Date;

/**
 * Realm model for one ticket message.
 */
public class Session2 extends RealmObject implements com_cylevel_youchat_message_Session2RealmProxyInterface {
    /**
     * As the primary key, each stored id must be unique, and copyToRealmOrUpdate uses it to decide
     * whether to insert a row or update one.
     */
    @PrimaryKey
    private String id;           // maps to messageId
    private String room;         // maps to attachment
    private String speaker;      // maps to message
    private String track;        // maps to replierName
    private Date startTime;      // maps to date
    private boolean favorite;    // maps to isMine
    private int sequence;        // maps to type

    /**
     * Only Realm's generated proxy subclass takes this branch; a plain new Session2(), as in
     * fromDto, stays unmanaged.
     */
    public Session2() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * Every column, the primary key included, is set here while the object is still unmanaged; a
     * managed Realm proxy refuses a change to the primary key of an existing row.
     */
    public static Session2 fromDto(SupportTicketMessage message) {
        Session2 s = new Session2();
        s.realmSet$id(message.getMessageId());
        s.realmSet$startTime(message.getDate());
        s.realmSet$speaker(message.getMessage());
        s.realmSet$room(message.getAttachment());
        s.realmSet$track(message.getReplierName());
        s.realmSet$favorite(message.isMine());
        s.realmSet$sequence(message.getType());
        return s;
    }

    /**
     * Only room and track have plain-name getters here. No field has a public setter; writes go
     * through the realmSet$ accessors.
     */
    public String getRoomName() { return realmGet$room(); }
    public String getTrackName() { return realmGet$track(); }

    @Override
    public String realmGet$room() {
        return room;
    }

    @Override
    public void realmSet$room(String room) {
        this.room = room;
    }

    @Override
    public String realmGet$id() {
        return id;
    }

    @Override
    public void realmSet$id(String id) {
        this.id = id;
    }

    @Override
    public Date realmGet$startTime() {
        return startTime;
    }

    @Override
    public void realmSet$startTime(Date startTime) {
        this.startTime = startTime;
    }

    @Override
    public String realmGet$speaker() {
        return speaker;
    }

    @Override
    public void realmSet$speaker(String speaker) {
        this.speaker = speaker;
    }

    @Override
    public String realmGet$track() {
        return track;
    }

    @Override
    public void realmSet$track(String track) {
        this.track = track;
    }

    @Override
    public boolean realmGet$favorite() {
        return favorite;
    }

    @Override
    public void realmSet$favorite(boolean favorite) {
        this.favorite = favorite;
    }

    @Override
    public int realmGet$sequence() {
        return sequence;
    }

    @Override
    public void realmSet$sequence(int sequence) {
        this.sequence = sequence;
    }

    /**
     * These read-only getters cover start time, sequence, favorite, id and speaker, so together
     * with getRoomName and getTrackName each of the seven fields has a public getter.
     */
    public Date getStartTimeValue() { return realmGet$startTime(); }
    public int getSequenceValue() { return realmGet$sequence(); }
    public boolean isFavoriteValue() { return realmGet$favorite(); }
    public String getIdValue() { return realmGet$id(); }
    public String getSpeakerValue() { return realmGet$speaker(); }
}
