/*
 * Holds a support ticket as a Realm row keyed by the ticket id, with its messages kept as a list
 * of Session2 rows and one further Session2 link for the ticket's last message. fromDto builds a
 * new Event from a Ticket, copying each message into the given realm first so that the list holds
 * managed Session2 rows; updateFrom later rewrites the changing ticket fields on an existing
 * Event. fromDto calls copyToRealmOrUpdate, and updateFrom calls it as well as deleteFromRealm,
 * which Realm allows only inside a write transaction. The public wrappers use other names than
 * their columns, for example getStartDateValue reads dateCreated and isOpenValue reads unread.
 */
package com.cylevel.youchat.message;

import com.cylevel.youchat.support.model.SupportTicketMessage;
import com.cylevel.youchat.support.model.Ticket;
import io.realm.ImportFlag;
import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.com_cylevel_youchat_message_EventRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.util.Date;

/**
 * Realm model filled from a support Ticket.
 */
public class Event extends RealmObject implements com_cylevel_youchat_message_EventRealmProxyInterface {
    @PrimaryKey
    private String id;
    private String label;
    private String category;
    private Date dateCreated;
    private Date endDate;
    private String host;
    private String location;

    private int capacity;
    private boolean unread;
    private RealmList<Session2> sessions;
    /**
     * When updateFrom deletes the Session2 this points to, Realm also removes that row from every
     * RealmList that references it, sessions included.
     */
    private Session2 primarySession;

    public Event() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public String getIdValue() { return realmGet$id(); }
    public void setIdValue(String value) { realmSet$id(value); }

    public String getLabelValue() { return realmGet$label(); }
    public void setLabelValue(String value) { realmSet$label(value); }

    public String getCategoryValue() { return realmGet$category(); }
    public void setCategoryValue(String value) { realmSet$category(value); }

    public Date getStartDateValue() { return realmGet$dateCreated(); }
    public void setStartDateValue(Date value) { realmSet$dateCreated(value); }

    public Date getEndDateValue() { return realmGet$endDate(); }
    public void setEndDateValue(Date value) { realmSet$endDate(value); }

    /**
     * host and location have no public setters; fromDto and updateFrom write them through
     * realmSet$host and realmSet$location.
     */
    public String getHostValue() { return realmGet$host(); }

    public String getLocationValue() { return realmGet$location(); }

    public int getCapacityValue() { return realmGet$capacity(); }
    public void setCapacityValue(int value) { realmSet$capacity(value); }

    public boolean isOpenValue() { return realmGet$unread(); }
    public void setOpenValue(boolean value) { realmSet$unread(value); }

    public Session2 getPrimarySessionValue() { return realmGet$primarySession(); }
    public void setPrimarySessionValue(Session2 value) { realmSet$primarySession(value); }

    /**
     * There is no public setter for the list; fromDto assigns it with realmSet$sessions before
     * filling it.
     */
    public RealmList<Session2> getSessionList() { return realmGet$sessions(); }

    @Override
    public String realmGet$id() {
        return id;
    }

    @Override
    public void realmSet$id(String id) {
        this.id = id;
    }

    @Override
    public String realmGet$label() {
        return label;
    }

    @Override
    public void realmSet$label(String label) {
        this.label = label;
    }

    @Override
    public String realmGet$category() {
        return category;
    }

    @Override
    public void realmSet$category(String category) {
        this.category = category;
    }

    @Override
    public Date realmGet$dateCreated() {
        return dateCreated;
    }

    @Override
    public void realmSet$dateCreated(Date startDate) {
        this.dateCreated = startDate;
    }

    @Override
    public Date realmGet$endDate() {
        return endDate;
    }

    @Override
    public void realmSet$endDate(Date endDate) {
        this.endDate = endDate;
    }

    @Override
    public String realmGet$host() {
        return host;
    }

    @Override
    public void realmSet$host(String host) {
        this.host = host;
    }

    @Override
    public String realmGet$location() {
        return location;
    }

    @Override
    public void realmSet$location(String location) {
        this.location = location;
    }

    @Override
    public RealmList realmGet$sessions() {
        return sessions;
    }

    @Override
    public void realmSet$sessions(RealmList sessions) {
        this.sessions = sessions;
    }

    @Override
    public Session2 realmGet$primarySession() {
        return primarySession;
    }

    @Override
    public void realmSet$primarySession(Session2 primarySession) {
        this.primarySession = primarySession;
    }

    @Override
    public int realmGet$capacity() {
        return capacity;
    }

    @Override
    public void realmSet$capacity(int capacity) {
        this.capacity = capacity;
    }

    @Override
    public boolean realmGet$unread() {
        return unread;
    }

    @Override
    public void realmSet$unread(boolean open) {
        this.unread = open;
    }

    /**
     * Must run inside a write transaction on the given realm, since each Session2 is copied in
     * before it is linked; the Event itself is created with new and is returned unmanaged, so it
     * is not stored until the caller copies it into a realm.
     */
    public static Event fromDto(Realm realm, Ticket ticket) {
        Event e = new Event();
        e.setIdValue(ticket.getTicketId());
        e.setLabelValue(ticket.getSubject());
        e.setStartDateValue(ticket.getCreatedDate());
        e.setEndDateValue(ticket.getUpdatedDate());
        e.realmSet$location(ticket.getLastSender());
        e.realmSet$host(ticket.getDescription());
        e.setCapacityValue(ticket.getStatus());
        e.setOpenValue(ticket.isMemberRead());
        // getLanguage() must not be null because name() is called on it; the category stores the
        // enum constant's name.
        e.setCategoryValue(ticket.getLanguage().name());
        // The list must exist before the loop, because realmGet$sessions() would otherwise return
        // null and add() would throw.
        e.realmSet$sessions(new RealmList<>());
        // Each message is copied with copyToRealmOrUpdate on Session2's primary key: if two
        // messages share an id, they end up as one row holding the later message's values, and the
        // list references that row twice.
        for (SupportTicketMessage message : ticket.getMessages()) {
            Session2 session = Session2.fromDto(message);
            // new ImportFlag[0] passes no import flags to the copy.
            e.realmGet$sessions().add(realm.copyToRealmOrUpdate(session, new ImportFlag[0]));
        }
        // The last message is copied on its own; if its id matches a message already copied in the
        // loop, that same row is updated and is then referenced from both sessions and
        // primarySession.
        e.realmSet$primarySession(realm.copyToRealmOrUpdate(Session2.fromDto(ticket.getLastMessage()), new ImportFlag[0]));
        return e;
    }

    /**
     * Refreshes dates, location, host, capacity and open state; name, label and category keep
     * their values. With a realm, the primary session, which must already be set, is replaced by
     * the ticket's last message; without one it is kept.
     */
    public void updateFrom(Ticket ticket, Realm realm) {
        realmSet$dateCreated(ticket.getCreatedDate());
        realmSet$endDate(ticket.getUpdatedDate());
        realmSet$location(ticket.getLastSender());
        realmSet$host(ticket.getDescription());
        realmSet$capacity(ticket.getStatus());
        realmSet$unread(ticket.isMemberRead());
        if(realm != null) {
            // The old primary session is deleted before the new copy is made, so if the last
            // message's id has not changed, the row is deleted and then created again by
            // copyToRealmOrUpdate.
            realmGet$primarySession().deleteFromRealm();
            realmSet$primarySession(realm.copyToRealmOrUpdate(Session2.fromDto(ticket.getLastMessage()), new ImportFlag[0]));
            // After the delete the list can be empty, for example when it held only the old
            // primary session, and the new primary session then becomes its single element.
            if(getSessionList().size() == 0)
                getSessionList().add(realmGet$primarySession());
        }
    }
}
