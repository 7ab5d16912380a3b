package com.cylevel.youchat.message;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

/**
 * Realm model of the unsent text typed in one chat, kept in the MessageDraft realm under the chat's
 * key. It stores what a {@link com.cylevel.youchat.chat.template.MessageTemplate} holds.
 */
public class MessageDraft extends RealmObject {

    @PrimaryKey
    private String key;
    private String text;
    private Date date;

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    public Date getDate() { return date; }
    public void setDate(Date date) { this.date = date; }
}
