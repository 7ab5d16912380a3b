/*
 * Abstract base of chat messages, typed by the kind of content each one carries. It holds ids,
 * participants, archive position, status and flags, which the factory and mapper fill through
 * setters after construction. Copying, describing and applying to a forward item are left to
 * subclasses. Equality and hashing rest on the id alone, while ordering uses the archive id, so
 * two messages can compare as 0 without being equal. loadFromRealm turns a stored record into a
 * message through the mapper from the service locator.
 */
package com.cylevel.youchat.data.chat;

import android.content.Context;

import com.cylevel.youchat.ServiceLocator;
import com.cylevel.youchat.chat.forward.ForwardItem;

import java.util.Date;
import java.util.UUID;

public abstract class ChatMessage<ContentType> extends MessageBase implements Comparable<ChatMessage> {

    protected static String TAG = ChatMessage.class.getSimpleName();

    private UUID id;
    private String threadId;
    private String sender;
    private String recipient;
    private ContentType content;
    private Date readDate;
    private String archiveId;
    private long archiveNumber;
    private int status;
    private boolean outgoing;
    protected boolean hidden = false;
    private String threadName;
    /**
     * Lifetime is in seconds, as in MessageLifetime (1800 for 30 minutes); the default
     * LIFETIME_OFF holds 0.
     */
    private long lifetime = MessageLifetime.LIFETIME_OFF.getLifetime();
    private boolean group;

    public ChatMessage(UUID id, String threadId, Date date, String sender, String recipient, ContentType content) {
        super(date);
        this.id = id;
        this.threadId = threadId;
        this.sender = sender;
        this.recipient = recipient;
        this.content = content;
    }

    /**
     * Returns null when the mapper has no branch for the record's type. The cast to T is
     * unchecked, so asking for the wrong subclass fails with ClassCastException only at the
     * caller's assignment.
     */
    public static <T extends ChatMessage> T loadFromRealm(com.cylevel.youchat.message.ChatMessage message) {
        ChatMessage chatMessage = ServiceLocator.getMessageMapper().toMessage(message);
        if (chatMessage == null) {
            return null;
        }

        return (T) chatMessage;
    }

    @Override
    public int compareTo(ChatMessage chatMessage) {
        if (id.equals(chatMessage.id)) {
            return 0;
        }

        if (archiveId == null && chatMessage.getArchiveId() == null) {
            return 0;
        }

        if (archiveId == null) {
            return -1;
        }

        if (chatMessage.getArchiveId() == null) {
            return 1;
        }

        return archiveId.compareTo(chatMessage.getArchiveId());
    }

    public abstract ChatMessage<ContentType> copy();

    public abstract String describe(Context context);

    public void setStatus(int status) {
        this.status = status;
    }

    public void setLifetime(long lifetime) {
        this.lifetime = lifetime;
    }

    public abstract <T extends ForwardItem> void apply(T forwardItem);

    public void setArchiveId(String archiveId) {
        this.archiveId = archiveId;
    }

    public void setDate(Date date) {
        // A FileMessage also pushes the date into its attachment, keeping the two in step.
        this.date = date;
        if (this instanceof FileMessage) {
            ((FileMessage) this).getContent().setDate(date);
        }
    }

    public void setId(UUID uuid) {
        this.id = uuid;
    }

    public void setOutgoing(boolean outgoing) {
        this.outgoing = outgoing;
    }

    public String getArchiveId() {
        return archiveId;
    }

    public void setArchiveNumber(long archiveNumber) {
        this.archiveNumber = archiveNumber;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public void setReadDate(Date readDate) {
        this.readDate = readDate;
    }

    public void setGroup(boolean group) {
        this.group = group;
    }

    public String getThreadId() {
        return threadId;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public ContentType getContent() {
        return content;
    }

    public void setThreadName(String threadName) {
        this.threadName = threadName;
    }

    public Date getDate() {
        return date;
    }

    public void setRecipient(String recipient) {
        this.recipient = recipient;
    }

    public String getSender() {
        return sender;
    }

    public UUID getId() {
        return id;
    }

    public long getLifetime() {
        return lifetime;
    }

    @Override
    public int hashCode() {
        // Hash and equality use only the id, so it must be non-null and should not be changed by
        // setId while the message sits in a hash-based collection.
        return id.hashCode();
    }

    public long getArchiveNumber() {
        return archiveNumber;
    }

    public Date getReadDate() {
        return readDate;
    }

    public int getStatus() {
        return status;
    }

    public String getThreadName() {
        return threadName;
    }

    public String getRecipient() {
        return recipient;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Classes must match exactly: a CallMessage and a TextMessage with the same id are not
        // equal, though compareTo gives 0 for them.
        if (o == null || getClass() != o.getClass()) return false;

        ChatMessage that = (ChatMessage) o;

        if (!id.equals(that.id)) return false;

        return true;
    }

    public boolean isOutgoing() {
        return outgoing;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isGroup() {
        return group;
    }
}
