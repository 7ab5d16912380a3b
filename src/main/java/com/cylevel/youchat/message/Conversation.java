package com.cylevel.youchat.message;

import com.cylevel.youchat.chat.ChatRoom;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;
import io.realm.annotations.PrimaryKey;
import io.realm.com_cylevel_youchat_message_ConversationRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.util.Date;
import java.util.ListIterator;

/**
 * Realm model of one chat thread: its state flags, unread counter, occupants and messages.
 */
public class Conversation extends RealmObject implements com_cylevel_youchat_message_ConversationRealmProxyInterface {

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
     * The chat id, cut at its last "(", is written through realmSet$subject(String).
     */
    public static Conversation fromChat(ChatRoom chat) {
        Conversation conv = new Conversation();
        conv.realmSet$chatId(chat.getName());
        conv.realmSet$roomName(chat.getName());
        conv.realmSet$hasDraft(chat.isPublic());
        String domain = chat.getId();
        // With lastIndexOf, "lounge(3)" gives "lounge" and "a(b)(c)" gives "a(b)". An id with no
        // "(" is kept whole.
        int i = domain.lastIndexOf("(");
        if (i == -1) i = domain.length();
        domain = domain.substring(0, i);
        conv.realmSet$subject(domain);
        conv.setGroup(true);
        return conv;
    }

    /**
     * The thread id becomes the jid. userJid must be non-null, since equals is called on it.
     */
    public static Conversation fromData(com.cylevel.youchat.data.chat.ChatMessage message, String userJid) {
        Conversation conv = new Conversation();
        conv.realmSet$chatId(message.getThreadId());
        conv.setGroup(message.isGroup());
        boolean group = message.isGroup();
        if (group) {
            conv.realmSet$roomName(message.getRecipient());
        } else {
            // In a one-to-one chat the other party is whichever of sender or recipient is not
            // userJid. If userJid is the sender, the recipient is taken.
            String jid = userJid.equals(message.getSender())?
                    message.getRecipient() : message.getSender();
            conv.realmSet$withUsername(jid);
        }
        conv.setGroup(group);
        conv.realmSet$lastMessageTime(message.getDate());
        return conv;
    }

    /**
     * Unmanaged conversation whose jid is id, with the jid argument passed to
     * realmSet$withUsername(String) and muted set to false.
     */
    public static Conversation create(String id, String jid) {
        Conversation conv = new Conversation();
        conv.realmSet$chatId(id);
        conv.realmSet$withUsername(jid);
        conv.realmSet$muted(false);
        return conv;
    }

    public Conversation() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public String getSubject() { return realmGet$subject(); }
    public void setJid(String jid) { realmSet$chatId(jid); }
    public boolean isStarred() { return realmGet$starred(); }
    public boolean isGroup() { return isGroupChat; }
    public void setGroup(boolean group) { isGroupChat = group; }
    public boolean isPinned() { return realmGet$pinned(); }
    public void setPinned(boolean pinned) { realmSet$pinned(pinned); }
    /** The name shown when no other is known: a group's title (its subject), else the room name. */
    public String getFallbackName() { return isGroupChat ? realmGet$subject() : realmGet$roomName(); }
    public int getType() { return realmGet$type(); }
    public Date getLastActivity() { return realmGet$lastActivity(); }
    public void setNotifications(boolean n) { realmSet$notifications(n); }
    public Date getCreatedAt() { return realmGet$lastActivity(); }
    public RealmList<ChatMessage> getMessages() { return realmGet$messages(); }
    public String getRoomName() { return realmGet$roomName(); }
    public long getLastReadTime() { return realmGet$lastReadTime(); }
    public int getMemberCount() { return realmGet$memberCount(); }
    public void setRoomName(String name) { realmSet$roomName(name); }
    public void setArchived(boolean a) { realmSet$archived(a); }
    public boolean isArchiveLoaded() { return realmGet$archived(); }
    /** The chat id: the partner's bare jid for one-to-one chats, the room jid for groups. */
    public String getId() { return realmGet$chatId(); }
    /** The name shown for the chat: the room name for groups, else the partner's user name. */
    public String getName() { return isGroupChat ? realmGet$roomName() : realmGet$withUsername(); }
    /**
     * For a room: the flag fromChat takes from ChatRoom.isPublic(); the picker shows public rooms
     * with their own icon.
     */
    public boolean isConfirmed() { return realmGet$hasDraft(); }
    public boolean isReadOnly() { return readOnly; }
    public void setReadOnly(boolean readOnly) { this.readOnly = readOnly; }
    public boolean isArchived() { return realmGet$archived(); }
    public void setCreatedAt(Date date) { realmSet$lastActivity(date); }
    public int getUnreadCount() { return realmGet$unreadedMessagesCounter(); }
    public void setUnreadCount(int count) { realmSet$unreadedMessagesCounter(count); }
    public void markAsRead() { realmSet$unreadedMessagesCounter(0); }
    public void setMessages(RealmList<ChatMessage> messages) { realmSet$messages(messages); }
    public String getStatus() { return realmGet$withUsername(); }
    public void setStatus(String status) { realmSet$withUsername(status); }
    public void setWithUsername(String username) { realmSet$withUsername(username); }
    public void setLastMessageTime(Date d) { realmSet$lastMessageTime(d); }
    public boolean isMuted() { return realmGet$muted(); }
    public String getJid() { return realmGet$chatId(); }
    public void setSubject(String sub) { realmSet$subject(sub); }

    public boolean isTyping() { return realmGet$typing(); }
    public boolean isNotifications() { return realmGet$notifications(); }

    public void setMuted(boolean m) { realmSet$muted(m); }
    public void setLongArchiveId(long l) { realmSet$longArchiveId(l); }
    public long getLongArchiveId() { return realmGet$longArchiveId(); }
    public void setMemberCount(int c) { realmSet$memberCount(c); }
    public void setTyping(boolean b) { realmSet$typing(b); }
    public void setStarred(boolean b) { realmSet$starred(b); }
    public void setLastActivity(Date date) { realmSet$lastActivity(date); }
    public void setLastReadTime(long t) { realmSet$lastReadTime(t); }
    public void setHasDraft(boolean b) { realmSet$hasDraft(b); }
    public boolean hasDraft () { return realmGet$hasDraft(); }
    public void setOccupants(RealmList<MucOccupant> o) { realmSet$occupants(o); }
    public RealmList<MucOccupant> getOccupants() { return realmGet$occupants(); }

    /**
     * Walks the query results from the end and returns the first message whose type is not 1.
     * Returns null when the result is empty or every message has type 1.
     */
    public ChatMessage findLastVisible() {
        RealmQuery<ChatMessage> query = realmGet$messages().where();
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
        if (realmGet$unreadedMessagesCounter() == 0) realmSet$unreadedMessagesCounter(1);
        else {
            realmGet$unreadedMessagesCounter();
            realmSet$unreadedMessagesCounter(0);
        }
    }

    @Override public String realmGet$subject() { return subject; }
    @Override public void realmSet$subject(String sub) { this.subject = sub; }
    @Override public void realmSet$muted(boolean p) { this.muted = p; }
    @Override public void realmSet$starred(boolean starred) { this.starred = starred; }
    @Override public boolean realmGet$archived() { return archived; }
    @Override public void realmSet$lastMessageTime(Date d) { this.lastMessageTime = d; }
    @Override public void realmSet$withUsername(String status) { this.withUsername = status; }
    @Override public void realmSet$archived(boolean u) { this.archived = u; }
    @Override public void realmSet$longArchiveId(long id) { this.longArchiveId = id; }
    @Override public Date realmGet$createdAt() { return createdAt; }
    @Override public void realmSet$createdAt(Date date) { this.createdAt = date; }
    @Override public boolean realmGet$muted() { return muted; }
    @Override public Date realmGet$lastActivity() { return lastActivity; }
    @Override public RealmList realmGet$messages() { return messages; }
    @Override public String realmGet$withUsername() { return withUsername; }
    @Override public void realmSet$lastActivity(Date date) { this.lastActivity = date; }
    @Override public RealmList realmGet$occupants() { return occupants; }
    @Override public void realmSet$hasDraft(boolean b) { hasDraft = b; }
    @Override public boolean realmGet$hasDraft() { return hasDraft; }
    @Override public void realmSet$memberCount(int count) { this.memberCount = count; }
    @Override public void realmSet$typing(boolean b) { typing = b; }
    @Override public Date realmGet$lastMessageTime() { return lastMessageTime; }
    @Override public void realmSet$unreadedMessagesCounter(int c) { this.unreadedMessagesCounter = c; }
    @Override public long realmGet$longArchiveId() { return longArchiveId; }
    @Override public void realmSet$pinned(boolean b) { pinned = b; }
    @Override public void realmSet$lastReadTime(long t) { this.lastReadTime = t; }
    @Override public boolean realmGet$starred() { return starred; }
    @Override public void realmSet$roomName(String name) { this.roomName = name; }
    @Override public void realmSet$occupants(RealmList o) { this.occupants = o; }
    @Override public boolean realmGet$typing() { return typing; }
    @Override public String realmGet$roomName() { return roomName; }
    @Override public long realmGet$lastReadTime() { return lastReadTime; }
    @Override public int realmGet$memberCount() { return memberCount; }
    @Override public void realmSet$notifications(boolean b) { this.notifications = b; }
    @Override public boolean realmGet$notifications() { return notifications; }
    @Override public boolean realmGet$pinned() { return pinned; }
    @Override public int realmGet$type() { return type; }
    @Override public void realmSet$type(int t) { type = t; }
    @Override public String realmGet$chatId() { return chatId; }
    @Override public void realmSet$messages(RealmList w) { this.messages = w; }
    @Override public void realmSet$chatId(String id) { chatId = id; }
    @Override public int realmGet$unreadedMessagesCounter() { return unreadedMessagesCounter; }
}
