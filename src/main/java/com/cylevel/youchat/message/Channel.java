/*
 * Stores one channel as a Realm row keyed by the id column, with text fields, four int fields, a
 * pinned flag and a list of Attachment2 items. The public wrappers carry other names than the
 * columns they reach (getKeyText reads id, getPriorityValue reads status) and only forward to the
 * realmGet$/realmSet$ pairs. A managed proxy overrides those pairs so that reads and writes go to
 * the database, while an object made with new keeps its values in these plain fields until it is
 * copied into a realm.
 */
package com.cylevel.youchat.message;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;
import io.realm.com_cylevel_youchat_message_ChannelRealmProxyInterface;

/**
 * Realm model for a channel.
 */
public class Channel extends RealmObject implements com_cylevel_youchat_message_ChannelRealmProxyInterface {
    /**
     * Realm treats id as the primary key, so two channels with the same id cannot both be stored,
     * and copyToRealmOrUpdate with an id that already exists overwrites that row instead of adding
     * one.
     */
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
    /**
     * On an unmanaged Channel that has never been set, the int fields start at 0 and pinned at
     * false, while every String field and items start null.
     */
    private int count;
    private int rank;
    private int limit;
    private int status;
    private String ownerId;
    private boolean pinned;
    /**
     * Stays null on an unmanaged Channel until setItemsList or realmSet$items assigns a list, so
     * getItemsList can return null and callers must check before adding.
     */
    private RealmList<Attachment2> items;

    /**
     * Only a Realm-generated proxy subclass passes the instanceof check and gets its object
     * context injected; a plain new Channel() skips the branch and yields an unmanaged object.
     */
    public Channel() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public String getKeyText() { return realmGet$id(); }
    public void setKeyText(String value) { realmSet$id(value); }

    public int getRankValue() { return realmGet$rank(); }
    public void setRankValue(int value) { realmSet$rank(value); }

    /**
     * The priority value is kept in the status column; no column named priority exists.
     */
    public int getPriorityValue() { return realmGet$status(); }
    public void setPriorityValue(int value) { realmSet$status(value); }

    public int getCountValue() { return realmGet$count(); }
    public void setCountValue(int value) { realmSet$count(value); }

    public String getOwnerIdText() { return realmGet$ownerId(); }
    public void setOwnerIdText(String value) { realmSet$ownerId(value); }

    public String getAliasName() { return realmGet$alias(); }
    public void setAliasName(String value) { realmSet$alias(value); }
    public String getTitleText() { return realmGet$title(); }
    public void setTitleText(String value) { realmSet$title(value); }
    public String getSummaryText() { return realmGet$summary(); }
    public void setSummaryText(String value) { realmSet$summary(value); }
    public String getFooterText() { return realmGet$footer(); }
    public void setFooterText(String value) { realmSet$footer(value); }

    /**
     * The items accessors use a raw RealmList, so this returns it as RealmList<Attachment2> with no
     * runtime element check.
     */
    public RealmList<Attachment2> getItemsList() { return realmGet$items(); }
    public void setItemsList(RealmList<Attachment2> value) { realmSet$items(value); }

    @Override
    public String realmGet$id() {
        return id;
    }

    @Override
    public void realmSet$id(String key) {
        this.id = key;
    }

    @Override
    public int realmGet$rank() {
        return rank;
    }

    @Override
    public void realmSet$rank(int rank) {
        this.rank = rank;
    }

    @Override
    public int realmGet$status() {
        return status;
    }

    /**
     * The parameter named priority is written to status, the same column setPriorityValue reaches.
     */
    @Override
    public void realmSet$status(int priority) {
        this.status = priority;
    }

    @Override
    public int realmGet$count() {
        return count;
    }

    @Override
    public void realmSet$count(int count) {
        this.count = count;
    }

    @Override
    public String realmGet$ownerId() {
        return ownerId;
    }

    @Override
    public void realmSet$ownerId(String ownerId) {
        this.ownerId = ownerId;
    }

    @Override
    public String realmGet$alias() {
        return alias;
    }

    @Override
    public void realmSet$alias(String alias) {
        this.alias = alias;
    }

    @Override
    public String realmGet$title() {
        return title;
    }

    @Override
    public void realmSet$title(String title) {
        this.title = title;
    }

    @Override
    public String realmGet$summary() {
        return summary;
    }

    @Override
    public void realmSet$summary(String summary) {
        this.summary = summary;
    }

    @Override
    public String realmGet$footer() {
        return footer;
    }

    @Override
    public void realmSet$footer(String footer) {
        this.footer = footer;
    }

    /**
     * On an unmanaged object this returns the field itself, so adding to the returned list changes
     * this Channel's items directly.
     */
    @Override
    public RealmList realmGet$items() {
        return items;
    }

    @Override
    public void realmSet$items(RealmList items) {
        this.items = items;
    }

    /**
     * Subtitle, tag, description, limit, pinned and icon URL have no public wrappers; they are
     * reached only through these realmGet$ and realmSet$ accessors.
     */
    @Override
    public String realmGet$subtitle() {
        return subtitle;
    }

    @Override
    public void realmSet$subtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    @Override
    public String realmGet$tag() {
        return tag;
    }

    @Override
    public void realmSet$tag(String tag) {
        this.tag = tag;
    }

    @Override
    public boolean realmGet$pinned() {
        return pinned;
    }

    @Override
    public void realmSet$pinned(boolean pinned) {
        this.pinned = pinned;
    }

    @Override
    public String realmGet$description() {
        return description;
    }

    @Override
    public void realmSet$description(String description) {
        this.description = description;
    }

    @Override
    public int realmGet$limit() {
        return limit;
    }

    @Override
    public void realmSet$limit(int limit) {
        this.limit = limit;
    }

    @Override
    public String realmGet$iconUrl() {
        return iconUrl;
    }

    @Override
    public void realmSet$iconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }
}
