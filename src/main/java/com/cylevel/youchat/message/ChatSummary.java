package com.cylevel.youchat.message;

import com.cylevel.youchat.chat.template.MessageTemplate;

import io.realm.RealmObject;
import io.realm.c1;
import io.realm.internal.RealmObjectProxy;

import java.util.Date;

/**
 * Realm-stored summary row for one chat: its id, display name and last activity time.
 */
public class ChatSummary extends RealmObject implements c1 {

    private String chatId;

    private Date lastActivity;

    private String name;

    public ChatSummary() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public String getChatId() {
        return c();
    }

    public Date getLastActivity() {
        return h();
    }

    public String getName() {
        return a1();
    }

    /**
     * Builds an unmanaged row: the template key becomes chatId, its text becomes name and its date
     * becomes lastActivity.
     */
    public static ChatSummary fromSource(MessageTemplate source) {
        ChatSummary summary = new ChatSummary();
        summary.b(source.getKey());
        summary.O(source.getText());
        summary.a(source.getDate());
        return summary;
    }

    @Override
    public void O(String name) {
        this.name = name;
    }

    @Override
    public void a(Date lastActivity) {
        this.lastActivity = lastActivity;
    }

    @Override
    public String a1() {
        return name;
    }

    @Override
    public void b(String chatId) {
        this.chatId = chatId;
    }

    @Override
    public String c() {
        return chatId;
    }

    @Override
    public Date h() {
        return lastActivity;
    }
}
