package com.cylevel.youchat.message;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;
import io.realm.o1;

/**
 * Realm model for a channel. The o1 accessors are overloaded by parameter type: a(String) sets id
 * but a(int) sets status, k(String) sets alias but k(int) sets limit, and o(int) sets rank while
 * o(boolean) sets pinned. Changing an argument's type silently writes a different field.
 */
public class Channel extends RealmObject implements o1 {
    @PrimaryKey
    private String id;
    private String alias;
    private String title;
    private String description;
    private String tag;
    private String subtitle;
    private String summary;
    private String footer;
    private String iconUrl;
    private int count;
    private int rank;
    private int limit;
    private int status;
    private String ownerId;
    private boolean pinned;
    private RealmList<Attachment2> items;

    public Channel() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public String getKeyText() { return b(); }
    public void setKeyText(String value) { a(value); }

    public int getRankValue() { return L(); }
    public void setRankValue(int value) { o(value); }

    public int getPriorityValue() { return e(); }
    public void setPriorityValue(int value) { a(value); }

    public int getCountValue() { return A1(); }
    public void setCountValue(int value) { d(value); }

    public String getOwnerIdText() { return T(); }
    public void setOwnerIdText(String value) { P(value); }

    public String getAliasName() { return o(); }
    public void setAliasName(String value) { k(value); }
    public String getTitleText() { return g1(); }
    public void setTitleText(String value) { M(value); }
    public String getSummaryText() { return b1(); }
    public void setSummaryText(String value) { Y(value); }
    public String getFooterText() { return s1(); }
    public void setFooterText(String value) { B0(value); }

    /**
     * The o1 accessors use a raw RealmList, so this returns it as RealmList<Attachment2> with no
     * runtime element check.
     */
    public RealmList<Attachment2> getItemsList() { return e0(); }
    public void setItemsList(RealmList<Attachment2> value) { g(value); }

    @Override
    public String b() {
        return id;
    }

    @Override
    public void a(String key) {
        this.id = key;
    }

    @Override
    public int L() {
        return rank;
    }

    @Override
    public void o(int rank) {
        this.rank = rank;
    }

    @Override
    public int e() {
        return status;
    }

    @Override
    public void a(int priority) {
        this.status = priority;
    }

    @Override
    public int A1() {
        return count;
    }

    @Override
    public void d(int count) {
        this.count = count;
    }

    @Override
    public String T() {
        return ownerId;
    }

    @Override
    public void P(String ownerId) {
        this.ownerId = ownerId;
    }

    @Override
    public String o() {
        return alias;
    }

    @Override
    public void k(String alias) {
        this.alias = alias;
    }

    @Override
    public String g1() {
        return title;
    }

    @Override
    public void M(String title) {
        this.title = title;
    }

    @Override
    public String b1() {
        return summary;
    }

    @Override
    public void Y(String summary) {
        this.summary = summary;
    }

    @Override
    public String s1() {
        return footer;
    }

    @Override
    public void B0(String footer) {
        this.footer = footer;
    }

    @Override
    public RealmList e0() {
        return items;
    }

    @Override
    public void g(RealmList items) {
        this.items = items;
    }

    /**
     * Subtitle, tag, description, limit, pinned and icon URL have no public wrappers; they are
     * reached only through these o1 accessors.
     */
    @Override
    public String F1() {
        return subtitle;
    }

    @Override
    public void c0(String subtitle) {
        this.subtitle = subtitle;
    }

    @Override
    public String J1() {
        return tag;
    }

    @Override
    public void w(String tag) {
        this.tag = tag;
    }

    @Override
    public boolean w0() {
        return pinned;
    }

    @Override
    public void o(boolean pinned) {
        this.pinned = pinned;
    }

    @Override
    public String n1() {
        return description;
    }

    @Override
    public void Z(String description) {
        this.description = description;
    }

    /**
     * Z() with no argument returns limit, while Z(String) sets description; they share a name but
     * not a field.
     */
    @Override
    public int Z() {
        return limit;
    }

    @Override
    public void k(int limit) {
        this.limit = limit;
    }

    @Override
    public String k2() {
        return iconUrl;
    }

    @Override
    public void r0(String iconUrl) {
        this.iconUrl = iconUrl;
    }
}
