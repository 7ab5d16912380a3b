/*
 * Realm record for a login session or contact, linking one profile Attachment and a list of
 * MessageGroups. The constructor sets port 1, secure false and online false through the realmSet$
 * methods, so an unmanaged session starts on port 1 rather than 0. Public getters exist only for
 * domain, resource, profile, username, display name and avatar URL; every other column, including
 * the token, times, port and groups, is reached through its realmGet$/realmSet$ method.
 */
package com.cylevel.youchat.message;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;
import io.realm.com_cylevel_youchat_message_SessionRealmProxyInterface;

/**
 * Realm model of a login session: host, port, domain, resource, credentials, token and timestamps,
 * profile attachment and its message groups. As a contact (table RLMContact) the host is kept as
 * the contact's display name, the column the contact lists sort by.
 */
public class Session extends RealmObject implements com_cylevel_youchat_message_SessionRealmProxyInterface {

    /**
     * username is an ordinary column here, not a primary key, so several Session rows may hold the
     * same value.
     */
    private String token, username;

    /**
     * The constructor sets none of these, so each reads null on a new unmanaged object until set.
     */
    private String displayName, domain, resource, password, avatarUrl, statusText;
    /**
     * Both are 0 until set, as the constructor leaves them alone.
     */
    private long expiresTime, createdTime;
    private boolean online, secure;
    /**
     * A link to a separate Attachment row; if that row is deleted from the Realm, this link reads
     * null.
     */
    private Attachment profile;

    private int port;

    /**
     * Kept apart from MessageGroup's sessions list: adding a group here does not add this session
     * to that group.
     */
    private RealmList<MessageGroup> groups;

    public Session() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$port(1);
        realmSet$secure(false);
        realmSet$online(false);
    }

    public String getDomainValue() { return realmGet$domain(); }
    public String getResource() { return realmGet$resource(); }
    public Attachment getProfile() { return realmGet$profile(); }
    public String getUsername() { return realmGet$username(); }
    public String getDisplayName() { return realmGet$displayName(); }
    public String getAvatarUrl() { return realmGet$avatarUrl(); }

    @Override public String realmGet$username() { return username; }
    @Override public void realmSet$username(String username) { this.username = username; }
    @Override public void realmSet$online(boolean online) { this.online = online; }
    @Override public boolean realmGet$online() { return online; }
    @Override public void realmSet$displayName(String host) { this.displayName = host; }
    @Override public String realmGet$token() { return token; }
    @Override public void realmSet$token(String token) { this.token = token; }
    @Override public boolean realmGet$secure() { return secure; }
    @Override public void realmSet$profile(Attachment attachment) { this.profile = attachment; }
    @Override public void realmSet$secure(boolean secure) { this.secure = secure; }
    @Override public String realmGet$displayName() { return displayName; }
    @Override public Attachment realmGet$profile() { return profile; }

    @Override public void realmSet$createdTime(long t) { createdTime = t; }
    @Override public void realmSet$expiresTime(long t) { expiresTime = t; }

    @Override public void realmSet$statusText(String text) { statusText = text; }
    @Override public void realmSet$avatarUrl(String url) { avatarUrl = url; }
    @Override public long realmGet$createdTime() { return createdTime; }
    @Override public long realmGet$expiresTime() { return expiresTime; }
    @Override public void realmSet$password(String password) { this.password = password; }

    @Override public int realmGet$port() { return port; }
    @Override public String realmGet$domain() { return domain; }
    @Override public void realmSet$port(int port) { this.port = port; }
    @Override public void realmSet$domain(String url) { domain = url; }
    @Override public void realmSet$resource(String res) { resource = res; }

    @Override public String realmGet$resource() { return resource; }
    @Override public String realmGet$statusText() { return statusText; }
    @Override public String realmGet$password() { return password; }
    @Override public String realmGet$avatarUrl() { return avatarUrl; }

    @Override public void realmSet$groups(RealmList groups) { this.groups = groups; }
    @Override public RealmList realmGet$groups() { return groups; }
}
