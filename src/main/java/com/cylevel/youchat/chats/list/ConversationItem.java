package com.cylevel.youchat.chats.list;

import com.google.android.gms.common.util.Strings;
import com.cylevel.youchat.chat.mentions.Mention;
import com.cylevel.youchat.chatlist.presentation.ChatListItemType;
import com.cylevel.youchat.data.chat.ChatMessage;
import com.cylevel.youchat.message.Attachment;
import com.cylevel.youchat.message.Conversation;
import com.cylevel.youchat.roster.manager.RosterHolder;
import com.cylevel.youchat.roster.RosterContact;

import java.util.Date;

import org.jivesoftware.smackx.vcardtemp.packet.VCard;

/**
 * Equality and hash use only jid, so two items for the same jid are equal whatever their other
 * fields.
 */
public class ConversationItem implements
        ChatListItemType<ConversationItem>, Comparable<ConversationItem> {
    private String jid;
    private String name;
    private String nickname;
    private String fallbackName;
    private boolean group;
    private int unreadCount;
    private ChatMessage lastMessage;
    private boolean flagged;
    private Date lastActivity;
    private RosterContact contact;
    private String rawStatus;
    private boolean pinned;

    private ConversationItem() {
    }

    public String getName() {
        return name;
    }

    void setUnreadCount(int anInt) {
        unreadCount = anInt;
    }

    void setLastMessage(ChatMessage message) {
        lastMessage = message;
        // lastActivity follows the message date, and a null message clears both.
        lastActivity = message == null ? null : message.getDate();
    }

    void setContact(RosterContact contact) {
        this.contact = contact;
    }

    void updateNames(Attachment attachment) {
        nickname = attachment.getDisplayName();
        fallbackName = attachment.getDisplayName();
    }

    public void setRawStatus(String rawStatus) {
        this.rawStatus = rawStatus;
    }

    public void setLastActivity(Date date) {
        lastActivity = date;
    }

    /**
     * For groups the vCard nickname only replaces fallbackName. For contacts it sets nickname,
     * which getDisplayName prefers over fallbackName.
     */
    void applyVCard(VCard vCard) {
        boolean group = isGroup();
        String nickName = vCard.getNickName();

        if (group) {
            fallbackName = nickName;
        } else {
            nickname = nickName;
        }
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public static ConversationItem fromRecord(Conversation conversation) {
        ConversationItem item = new ConversationItem();
        item.jid = conversation.getJid();
        item.name = conversation.isGroup() ? conversation.getSubject()
                : conversation.getRoomName();
        item.group = conversation.isGroup();
        item.fallbackName = conversation.getFallbackName();
        // A status of 1 means flagged, the same rule as setFlagged.
        item.flagged = conversation.getType() == 1;
        item.lastActivity = conversation.getLastActivity();
        item.unreadCount = conversation.getUnreadCount();
        item.pinned = conversation.isPinned();
        com.cylevel.youchat.message.ChatMessage message = conversation.findLastVisible();
        if (message == null) {
            // Do not display last activity if last message is not applicable
            item.lastActivity = null;
        }
        item.lastMessage = message == null ? null : ChatMessage.loadFromRealm(message);
        if (!item.group) {
            // For one-to-one chats name holds the room name, and it is used as the roster lookup
            // key.
            item.contact = RosterHolder.getRoster().getContact(item.name);
        }

        return item;
    }

    @Override
    public int compareTo(ConversationItem other) {
        if (equals(other)) {
            return 0;
        } else {
            // Flagged maps to 0 and unflagged to 1, so subtracting puts flagged items first.
            int thisFlagRank = !this.isFlagged() ? 1 : 0;
            int thatFlagRank = !other.isFlagged() ? 1 : 0;

            if (thisFlagRank == thatFlagRank) {
                long thisT = this.getLastActivity() == null ? 0 : this.getLastActivity().getTime();
                long thatT = other.getLastActivity() == null ? 0 : other.getLastActivity().getTime();

                if (thisT == thatT) {
                    return this.jid.compareTo(other.getJid());
                } else {
                    return (int) Math.signum(thatT - thisT);
                }
            } else {
                return thisFlagRank - thatFlagRank;
            }
        }
    }

    private String expandMentions(String s) {
        if (s == null) {
            return "";
        }
        int start = s.indexOf("{{@");
        int center = s.indexOf("},{@");
        int end = s.indexOf("}}", center);

        // Markup counts only when all three markers occur and "},{@" comes after "{{@". Otherwise
        // the text is returned as is.
        if (start == -1 || end == -1 || center == -1) {
            return s;
        } else if (center <= start) {
            return s;
        } else {
            String mentionText = s.substring(start, end + 2);
            Mention mention = Mention.parse(mentionText);
            if (mention != null) {
                s = s.replace(mentionText, mention.getDisplayName());
                return expandMentions(s);
            }
            return s.substring(0, end + 2) + expandMentions(s.substring(end + 2));
        }
    }

    void setFlagged(int status) {
        flagged = status == 1;
    }

    public String getDisplayName() {
        // Name precedence: a non-empty contact display name, then nickname, then fallbackName.
        if (contact != null) {
            String displayName = contact.getDisplayName();
            if (!Strings.isEmptyOrWhitespace(displayName)) {
                return displayName;
            }
        }
        return nickname == null ? fallbackName : nickname;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ConversationItem that = (ConversationItem) o;
        return jid.equals(that.jid);
    }

    public String getJid() {
        return jid;
    }

    public String getFallbackName() {
        return fallbackName;
    }

    public String getRawStatus() {
        return rawStatus;
    }

    public String getStatus() {
        return expandMentions(getRawStatus());
    }

    @Override
    public int hashCode() {
        return jid.hashCode();
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public ChatMessage getLastMessage() {
        return lastMessage;
    }

    /**
     * A status counts as new when it is non-empty and either there is no last message or that
     * message is older than lastActivity.
     */
    public boolean hasNewStatus() {
        return getLastMessage() == null ? !Strings.isEmptyOrWhitespace(getRawStatus())
                : (getLastMessage().getDate().before(getLastActivity())
                && !Strings.isEmptyOrWhitespace(getRawStatus()));
    }

    public Date getLastActivity() {
        return lastActivity;
    }

    public boolean isGroup() {
        return group;
    }

    public boolean isFlagged() {
        return flagged;
    }

    void clearUnreadCount() {
        unreadCount = 0;
    }

    public boolean isPinned() {
        return pinned;
    }
}
