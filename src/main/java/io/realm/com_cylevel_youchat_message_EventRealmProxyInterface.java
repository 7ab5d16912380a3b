package io.realm;

import com.cylevel.youchat.message.Session2;
import java.util.Date;

/**
 * The accessors of Event, as Realm's annotation processor generates them for each model class: the
 * model implements them over its fields.
 */
public interface com_cylevel_youchat_message_EventRealmProxyInterface {
    String realmGet$id();
    void realmSet$id(String id);
    String realmGet$label();
    void realmSet$label(String label);
    String realmGet$category();
    void realmSet$category(String category);
    Date realmGet$dateCreated();
    void realmSet$dateCreated(Date startDate);
    Date realmGet$endDate();
    void realmSet$endDate(Date endDate);
    String realmGet$host();
    void realmSet$host(String host);
    String realmGet$location();
    void realmSet$location(String location);
    RealmList realmGet$sessions();
    void realmSet$sessions(RealmList sessions);
    Session2 realmGet$primarySession();
    void realmSet$primarySession(Session2 primarySession);
    int realmGet$capacity();
    void realmSet$capacity(int capacity);
    boolean realmGet$unread();
    void realmSet$unread(boolean open);
}
