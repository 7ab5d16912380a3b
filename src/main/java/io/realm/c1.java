package io.realm;

import java.util.Date;

/**
 * The accessors of ChatSummary, as Realm's annotation processor generates them for each model
 * class (com_cylevel_youchat_message_ChatSummaryRealmProxyInterface): the model implements them
 * over its fields.
 */
public interface c1 {
    void O(String name);
    void a(Date lastActivity);
    String a1();
    void b(String chatId);
    String c();
    Date h();
}
