package com.cylevel.youchat.message;

import com.cylevel.youchat.chat.ChatRoom;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;
import io.realm.annotations.PrimaryKey;
import io.realm.q0;
import io.realm.internal.RealmObjectProxy;

import java.util.Date;
import java.util.ListIterator;

/**
 * Realm model of one chat thread: its state flags, unread counter, occupants and messages. Several
 * accessors share a name and differ only by parameter type. For example, p(String) sets subject
 * while p(boolean) sets muted, so changing an argument's type switches the field written.
 */
public class Conversation extends RealmObject implements q0 {

    @PrimaryKey
    private String chatId;
    private String roomName;
    private String subject;
    private int type;
    private boolean muted;
    private boolean pinned;
    private boolean starred;
    private boolean hasDraft;

    private Date lastActivity, lastMessageTime;
    private long lastReadTime;
    private boolean archived;
    private int unreadedMessagesCounter;
    private long longArchiveId;

    private Date createdAt;
    private int memberCount;

    private String withUsername;

    private boolean typing, notifications;
    private boolean isGroupChat;
    /** Set for a room the member can no longer write to (affiliation above member). */
    private boolean readOnly;
    private RealmList<MucOccupant> occupants;

    private RealmList<ChatMessage> messages;

    /**
     * Builds a conversation from a ChatRoom. The room name is written as both jid and roomName.
     * The chat id, cut at its last "(", is written through p(String).
     */
    public static Conversation fromChat(ChatRoom chat) {
        Conversation conv = new Conversation();
        conv.b(chat.getName());
        conv.q(chat.getName());
        conv.l(chat.isPublic());
        String domain = chat.getId();
        // With lastIndexOf, "lounge(3)" gives "lounge" and "a(b)(c)" gives "a(b)". An id with no
        // "(" is kept whole.
        int i = domain.lastIndexOf("(");
        if (i == -1) i = domain.length();
        domain = domain.substring(0, i);
        conv.p(domain);
        conv.setGroup(true);
        return conv;
    }

    /**
     * The thread id becomes the jid. userJid must be non-null, since equals is called on it.
     */
    public static Conversation fromData(com.cylevel.youchat.data.chat.ChatMessage message, String userJid) {
        Conversation conv = new Conversation();
        conv.b(message.getThreadId());
        conv.setGroup(message.isGroup());
        boolean group = message.isGroup();
        if (group) {
            conv.q(message.getRecipient());
        } else {
            // In a one-to-one chat the other party is whichever of sender or recipient is not
            // userJid. If userJid is the sender, the recipient is taken.
            String jid = userJid.equals(message.getSender())?
                    message.getRecipient() : message.getSender();
            conv.H(jid);
        }
        conv.setGroup(group);
        conv.m(message.getDate());
        return conv;
    }

    /**
     * Unmanaged conversation whose jid is id, with the jid argument passed to H(String) and muted
     * set to false.
     */
    public static Conversation create(String id, String jid) {
        Conversation conv = new Conversation();
        conv.b(id);
        conv.H(jid);
        conv.p(false);
        return conv;
    }

    public Conversation() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public String getSubject() { return r(); }
    public void setJid(String jid) { b(jid); }
    public boolean isStarred() { return P0(); }
    public boolean isGroup() { return isGroupChat; }
    public void setGroup(boolean group) { isGroupChat = group; }
    public boolean isPinned() { return H0(); }
    public void setPinned(boolean pinned) { s(pinned); }
    /** The name shown when no other is known: a group's title (its subject), else the room name. */
    public String getFallbackName() { return isGroupChat ? r() : S(); }
    public int getType() { return j(); }
    public Date getLastActivity() { return f2(); }
    public void setNotifications(boolean n) { g(n); }
    public Date getCreatedAt() { return f2(); }
    public RealmList<ChatMessage> getMessages() { return s(); }
    public String getRoomName() { return S(); }
    public long getLastReadTime() { return i1(); }
    public int getMemberCount() { return e2(); }
    public void setRoomName(String name) { q(name); }
    public void setArchived(boolean a) { c(a); }
    public boolean isArchiveLoaded() { return G(); }
    /** The chat id: the partner's bare jid for one-to-one chats, the room jid for groups. */
    public String getId() { return c(); }
    /** The name shown for the chat: the room name for groups, else the partner's user name. */
    public String getName() { return isGroupChat ? S() : p1(); }
    /**
     * For a room: the flag fromChat takes from ChatRoom.isPublic(); the picker shows public rooms
     * with their own icon.
     */
    public boolean isConfirmed() { return W1(); }
    public boolean isReadOnly() { return readOnly; }
    public void setReadOnly(boolean readOnly) { this.readOnly = readOnly; }
    public boolean isArchived() { return G(); }
    public void setCreatedAt(Date date) { c(date); }
    public int getUnreadCount() { return t(); }
    public void setUnreadCount(int count) { f(count); }
    public void markAsRead() { f(0); }
    public void setMessages(RealmList<ChatMessage> messages) { b(messages); }
    public String getStatus() { return p1(); }
    public void setStatus(String status) { H(status); }
    public void setWithUsername(String username) { H(username); }
    public void setLastMessageTime(Date d) { m(d); }
    public boolean isMuted() { return b0(); }
    public String getJid() { return c(); }
    public void setSubject(String sub) { p(sub); }

    public boolean isTyping() { return n2(); }
    public boolean isNotifications() { return E0(); }

    public void setMuted(boolean m) { p(m); }
    public void setLongArchiveId(long l) { m(l); }
    public long getLongArchiveId() { return I0(); }
    public void setMemberCount(int c) { g(c); }
    public void setTyping(boolean b) { e(b); }
    public void setStarred(boolean b) { m(b); }
    public void setLastActivity(Date date) { c(date); }
    public void setLastReadTime(long t) { c(t); }
    public void setHasDraft(boolean b) { l(b); }
    public boolean hasDraft () { return W1(); }
    public void setOccupants(RealmList<MucOccupant> o) { d(o); }
    public RealmList<MucOccupant> getOccupants() { return j2(); }

    /**
     * Walks the query results from the end and returns the first message whose type is not 1.
     * Returns null when the result is empty or every message has type 1.
     */
    public ChatMessage findLastVisible() {
        RealmQuery<ChatMessage> query = s().where();
        query.sort("longArchiveId", Sort.ASCENDING);
        query.notEqualTo("hidden", true);
        RealmResults<ChatMessage> r = query.findAll();
        // listIterator(size) starts after the last element, so previous() visits the results from
        // the end.
        ListIterator<ChatMessage> iter = r.listIterator(r.size());
        ChatMessage msg;
        while (iter.hasPrevious()) {
            msg = iter.previous();
            if (msg.getType() != 1) return msg;
        }
        return null;
    }

    /**
     * Toggles between unread and read. A count of 0 becomes 1, and any other count, negative ones
     * included, becomes 0.
     */
    public void toggleUnread() {
        if (t() == 0) f(1);
        else {
            t();
            f(0);
        }
    }

    @Override public String r() { return subject; }
    @Override public void p(String sub) { this.subject = sub; }
    @Override public void p(boolean p) { this.muted = p; }
    @Override public void m(boolean starred) { this.starred = starred; }
    @Override public boolean G() { return archived; }
    @Override public void m(Date d) { this.lastMessageTime = d; }
    @Override public void H(String status) { this.withUsername = status; }
    @Override public void c(boolean u) { this.archived = u; }
    @Override public void m(long id) { this.longArchiveId = id; }
    @Override public Date u1() { return createdAt; }
    @Override public void k(Date date) { this.createdAt = date; }
    @Override public boolean b0() { return muted; }
    @Override public Date f2() { return lastActivity; }
    @Override public RealmList s() { return messages; }
    @Override public String p1() { return withUsername; }
    @Override public void c(Date date) { this.lastActivity = date; }
    @Override public RealmList j2() { return occupants; }
    @Override public void l(boolean b) { hasDraft = b; }
    @Override public boolean W1() { return hasDraft; }
    @Override public void g(int count) { this.memberCount = count; }
    @Override public void e(boolean b) { typing = b; }
    @Override public Date o1() { return lastMessageTime; }
    @Override public void f(int c) { this.unreadedMessagesCounter = c; }
    @Override public long I0() { return longArchiveId; }
    @Override public void s(boolean b) { pinned = b; }
    @Override public void c(long t) { this.lastReadTime = t; }
    @Override public boolean P0() { return starred; }
    @Override public void q(String name) { this.roomName = name; }
    @Override public void d(RealmList o) { this.occupants = o; }
    @Override public boolean n2() { return typing; }
    @Override public String S() { return roomName; }
    @Override public long i1() { return lastReadTime; }
    @Override public int e2() { return memberCount; }
    @Override public void g(boolean b) { this.notifications = b; }
    @Override public boolean E0() { return notifications; }
    @Override public boolean H0() { return pinned; }
    @Override public int j() { return type; }
    @Override public void c(int t) { type = t; }
    @Override public String c() { return chatId; }
    @Override public void b(RealmList w) { this.messages = w; }
    @Override public void b(String id) { chatId = id; }
    @Override public int t() { return unreadedMessagesCounter; }
}
