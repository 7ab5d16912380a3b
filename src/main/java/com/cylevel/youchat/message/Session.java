package com.cylevel.youchat.message;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;
import io.realm.u0;

/**
 * Realm model of a login session: host, port, domain, resource, credentials, token and timestamps,
 * profile attachment and its message groups. As a contact (table RLMContact) the host is kept as
 * the contact's display name, the column the contact lists sort by.
 */
public class Session extends RealmObject implements u0 {

    private String token, username;

    private String displayName, domain, resource, password, avatarUrl, statusText;
    private long expiresTime, createdTime;
    private boolean online, secure;
    private Attachment profile;

    private int port;

    private RealmList<MessageGroup> groups;

    public Session() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        // Defaults applied on every construction, after the context injection: port 1, secure
        // false, online false. They go through the accessor methods, so a subclass's overrides
        // receive them.
        m(1);
        t(false);
        f(false);
    }

    public String getDomainValue() { return e(); }
    public String getResource() { return l(); }
    public Attachment getProfile() { return f1(); }
    public String getUsername() { return E(); }
    public String getDisplayName() { return M(); }
    public String getAvatarUrl() { return K0(); }

    /**
     * Overloads select different fields. m(String) sets host, m(int) sets port and m() returns the
     * password, while f(boolean) sets online and f0(String) sets domain.
     */
    @Override public String E() { return username; }
    @Override public void r(String username) { this.username = username; }
    @Override public void f(boolean online) { this.online = online; }
    @Override public boolean Q0() { return online; }
    @Override public void m(String host) { this.displayName = host; }
    @Override public String O1() { return token; }
    @Override public void R(String token) { this.token = token; }
    @Override public boolean B1() { return secure; }
    @Override public void a(Attachment attachment) { this.profile = attachment; }
    @Override public void t(boolean secure) { this.secure = secure; }
    @Override public String M() { return displayName; }
    @Override public Attachment f1() { return profile; }

    /**
     * createdTime and expiresTime are plain longs. This class enforces no unit or range for them.
     */
    @Override public void a(long t) { createdTime = t; }
    @Override public void k(long t) { expiresTime = t; }

    @Override public void y(String text) { statusText = text; }
    @Override public void z0(String url) { avatarUrl = url; }
    @Override public long f0() { return createdTime; }
    @Override public long U0() { return expiresTime; }
    @Override public void l(String password) { this.password = password; }

    @Override public int h2() { return port; }
    @Override public String e() { return domain; }
    @Override public void m(int port) { this.port = port; }
    @Override public void f0(String url) { domain = url; }
    @Override public void i(String res) { resource = res; }

    @Override public String l() { return resource; }
    @Override public String p0() { return statusText; }
    @Override public String m() { return password; }
    @Override public String K0() { return avatarUrl; }

    @Override public void c(RealmList groups) { this.groups = groups; }
    @Override public RealmList X1() { return groups; }
}
