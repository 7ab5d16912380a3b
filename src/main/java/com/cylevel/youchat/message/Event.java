package com.cylevel.youchat.message;

import com.cylevel.youchat.support.model.SupportTicketMessage;
import com.cylevel.youchat.support.model.Ticket;
import io.realm.ImportFlag;
import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.u1;
import io.realm.internal.RealmObjectProxy;

import java.util.Date;

/**
 * Realm model filled from a support Ticket. The u1 accessors are overloaded: a(String) sets id,
 * a(int) capacity and a(Session2) the primary session. g0() returns the end date, while g0(String)
 * sets category.
 */
public class Event extends RealmObject implements u1 {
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
    private Session2 primarySession;

    public Event() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public String getNameValue() { return b(); }
    public void setNameValue(String value) { a(value); }

    public String getLabelValue() { return r0(); }
    public void setLabelValue(String value) { t0(value); }

    public String getCategoryValue() { return Z0(); }
    public void setCategoryValue(String value) { g0(value); }

    public Date getStartDateValue() { return E1(); }
    public void setStartDateValue(Date value) { g(value); }

    public Date getEndDateValue() { return g0(); }
    public void setEndDateValue(Date value) { e(value); }

    public String getHostValue() { return U1(); }

    public String getLocationValue() { return R0(); }

    public int getCapacityValue() { return e(); }
    public void setCapacityValue(int value) { a(value); }

    public boolean isOpenValue() { return M0(); }
    public void setOpenValue(boolean value) { j(value); }

    public Session2 getPrimarySessionValue() { return h1(); }
    public void setPrimarySessionValue(Session2 value) { a(value); }

    public RealmList<Session2> getSessionList() { return s(); }

    @Override
    public String b() {
        return id;
    }

    @Override
    public void a(String name) {
        this.id = name;
    }

    @Override
    public String r0() {
        return label;
    }

    @Override
    public void t0(String label) {
        this.label = label;
    }

    @Override
    public String Z0() {
        return category;
    }

    @Override
    public void g0(String category) {
        this.category = category;
    }

    @Override
    public Date E1() {
        return dateCreated;
    }

    @Override
    public void g(Date startDate) {
        this.dateCreated = startDate;
    }

    @Override
    public Date g0() {
        return endDate;
    }

    @Override
    public void e(Date endDate) {
        this.endDate = endDate;
    }

    @Override
    public String U1() {
        return host;
    }

    @Override
    public void V(String host) {
        this.host = host;
    }

    @Override
    public String R0() {
        return location;
    }

    @Override
    public void u0(String location) {
        this.location = location;
    }

    @Override
    public RealmList s() {
        return sessions;
    }

    @Override
    public void b(RealmList sessions) {
        this.sessions = sessions;
    }

    @Override
    public Session2 h1() {
        return primarySession;
    }

    @Override
    public void a(Session2 primarySession) {
        this.primarySession = primarySession;
    }

    @Override
    public int e() {
        return capacity;
    }

    @Override
    public void a(int capacity) {
        this.capacity = capacity;
    }

    @Override
    public boolean M0() {
        return unread;
    }

    @Override
    public void j(boolean open) {
        this.unread = open;
    }

    /**
     * Builds an unmanaged Event. The last sender goes into location, the description into host and
     * the status into capacity. A ticket with a null language makes this throw.
     */
    public static Event fromDto(Realm realm, Ticket ticket) {
        Event e = new Event();
        e.setNameValue(ticket.getTicketId());
        e.setLabelValue(ticket.getSubject());
        e.setStartDateValue(ticket.getCreatedDate());
        e.setEndDateValue(ticket.getUpdatedDate());
        e.u0(ticket.getLastSender());
        e.V(ticket.getDescription());
        e.setCapacityValue(ticket.getStatus());
        e.setOpenValue(ticket.isMemberRead());
        e.setCategoryValue(ticket.getLanguage().name());
        // The list must exist before the loop, because s() would otherwise return null and add()
        // would throw.
        e.b(new RealmList<>());
        for (SupportTicketMessage message : ticket.getMessages()) {
            Session2 session = Session2.fromDto(message);
            e.s().add(realm.copyToRealmOrUpdate(session, new ImportFlag[0]));
        }
        // The primary session comes from a second fromDto call, so it is a separate Session2 from
        // any list entry built for the same message.
        e.a(realm.copyToRealmOrUpdate(Session2.fromDto(ticket.getLastMessage()), new ImportFlag[0]));
        return e;
    }

    /**
     * Refreshes dates, location, host, capacity and open state; name, label and category keep
     * their values. The primary session must already be set, even when realm is null, because h1()
     * is dereferenced first.
     */
    public void updateFrom(Ticket ticket, Realm realm) {
        g(ticket.getCreatedDate());
        e(ticket.getUpdatedDate());
        u0(ticket.getLastSender());
        V(ticket.getDescription());
        a(ticket.getStatus());
        j(ticket.isMemberRead());
        h1().deleteFromRealm();
        if(realm != null) {
            a(realm.copyToRealmOrUpdate(Session2.fromDto(ticket.getLastMessage()), new ImportFlag[0]));
            // Only an empty session list receives the new primary session; a non-empty list is
            // left as it is.
            if(getSessionList().size() == 0)
                getSessionList().add(h1());
        }
    }
}
