package io.realm;

import com.cylevel.youchat.message.Owner;

/**
 * The accessors of Participant2, as Realm's annotation processor generates them for each model
 * class: the model implements them over its fields.
 */
public interface com_cylevel_youchat_message_Participant2RealmProxyInterface {
    String realmGet$name();
    void realmSet$name(String name);
    String realmGet$phone();
    void realmSet$phone(String phone);
    String realmGet$avatar();
    void realmSet$avatar(String avatar);
    boolean realmGet$muted();
    void realmSet$muted(boolean muted);
    Owner realmGet$owner();
    void realmSet$owner(Owner owner);
}
