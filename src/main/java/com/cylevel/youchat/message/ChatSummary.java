/*
 * Realm row summarising a chat by id, name and last-activity date, built from a message template
 * by fromSource.
 */
package com.cylevel.youchat.message;

import com.cylevel.youchat.chat.template.MessageTemplate;

import io.realm.RealmObject;
import io.realm.com_cylevel_youchat_message_ChatSummaryRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.util.Date;

public class ChatSummary extends RealmObject implements com_cylevel_youchat_message_ChatSummaryRealmProxyInterface {

    /**
     * Holds the template key.
     */
    private String chatId;

    private Date lastActivity;

    private String name;

    /**
     * A Realm proxy instance gets its object context injected; a plain new instance skips this.
     */
    public ChatSummary() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public String getChatId() {
        return realmGet$chatId();
    }

    public Date getLastActivity() {
        return realmGet$lastActivity();
    }

    public String getName() {
        return realmGet$name();
    }

    /**
     * Copies the template's key to chatId, its text to name and its date to lastActivity; the
     * result stays unmanaged until stored.
     */
    public static ChatSummary fromSource(MessageTemplate source) {
        ChatSummary summary = new ChatSummary();
        summary.realmSet$chatId(source.getKey());
        summary.realmSet$name(source.getText());
        summary.realmSet$lastActivity(source.getDate());
        return summary;
    }

    @Override
    public void realmSet$name(String name) {
        this.name = name;
    }

    @Override
    public void realmSet$lastActivity(Date lastActivity) {
        this.lastActivity = lastActivity;
    }

    @Override
    public String realmGet$name() {
        return name;
    }

    @Override
    public void realmSet$chatId(String chatId) {
        this.chatId = chatId;
    }

    @Override
    public String realmGet$chatId() {
        return chatId;
    }

    @Override
    public Date realmGet$lastActivity() {
        return lastActivity;
    }
}
