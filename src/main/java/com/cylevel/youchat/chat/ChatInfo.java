/*
 * Builds the display data for a chat row from either a group Conversation or a one-to-one Session.
 * Both factories set the peer JID, a title, the archived flag and the group flag, and look up the
 * attachment through RealmUtil by that same JID. A group takes its subject as the title unchanged.
 * A one-to-one chat falls back from display name to profile nickname to the local part of the
 * username.
 */
package com.cylevel.youchat.chat;

import com.cylevel.youchat.message.Attachment;
import com.cylevel.youchat.message.Conversation;
import com.cylevel.youchat.message.Session;
import com.cylevel.youchat.realm.util.RealmUtil;
import com.cylevel.youchat.util.StringUtils;

import org.jxmpp.util.XmppStringUtils;

public class ChatInfo {

    String peerId;
    private Attachment type;
    private String title;
    private boolean archived;
    private boolean groupChat;

    /**
     * The subject is taken as is and may be null or empty; no fallback applies to groups.
     */
    public static ChatInfo fromConversation(Conversation chat, boolean archived) {
        ChatInfo info = new ChatInfo();
        info.setPeerId(chat.getJid());
        info.setTitle(chat.getSubject());
        info.setGroupChat(true);
        info.setArchived(archived);
        info.setType(RealmUtil.getAttachment(chat.getJid()));
        return info;
    }

    public static ChatInfo fromMessage(Session message, boolean archived) {
        ChatInfo info = new ChatInfo();
        info.setPeerId(message.getUsername());
        // Despite its name, resolvePeerId returns a title, not an id.
        info.setTitle(resolvePeerId(message));
        info.setGroupChat(false);
        info.setArchived(archived);
        info.setAvatar(message.getAvatarUrl());
        info.setType(RealmUtil.getAttachment(message.getUsername()));
        return info;
    }

    /**
     * Tries the display name first, then the profile nickname (only when a profile exists), and
     * skips any that is empty. If both fail, it takes the part of the username before "@" and
     * formats it with StringUtils.toDisplayName.
     */
    private static String resolvePeerId(Session message) {
        String title;
        title = message.getDisplayName();
        if (!StringUtils.isEmpty(title)) {
            return title;
        }
        if (message.getProfile() != null) {
            title = message.getProfile().getNickname();
            if (!StringUtils.isEmpty(title)) {
                return title;
            }
        }

        // This is reached only when neither the display name nor the nickname is set.
        title = XmppStringUtils.parseLocalpart(message.getUsername());

        return StringUtils.toDisplayName(title);
    }

    public String getTitle() {
        return title;
    }

    // The avatar is not kept
    public void setAvatar(String avatarUrl) {

    }

    public void setType(Attachment type) {
        this.type = type;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    public Attachment getType() {
        return type;
    }

    public boolean isArchived() {
        return archived;
    }

    public String getPeerId() {
        return peerId;
    }

    public void setPeerId(String peerId) {
        this.peerId = peerId;
    }

    public void setGroupChat(boolean groupChat) {
        this.groupChat = groupChat;
    }

    public boolean isGroupChat() {
        return groupChat;
    }
}
