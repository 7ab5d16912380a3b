package com.cylevel.youchat.vcard2.model;

import com.cylevel.youchat.message.Attachment;
import com.cylevel.youchat.roster.RosterContact;
import com.cylevel.youchat.util.ProfileCardSync;
import com.cylevel.youchat.util.StringUtils;

import app.storage.CacheDirsHolder;

import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jxmpp.util.XmppStringUtils;

/**
 * What the screens show of a user or a group: the card's name and nickname, avatar, e-mail and
 * phone, built from a roster contact, a stored vCard or a vCard just received. The name is never
 * empty: it falls back to the nickname and then to the user part of the jid.
 */
public class Contact {
    private static final String PHONE_TYPE = "CELL";

    private String jid;
    private String name;
    private String nickname;
    private String avatarUrl;
    private String email;
    private String phone;
    private String description;

    private Contact(String jid, String name, String nickname) {
        this.jid = jid == null ? null : XmppStringUtils.parseBareJid(jid);
        this.nickname = nickname;
        this.name = !StringUtils.isEmpty(name) ? name
                : !StringUtils.isEmpty(nickname) ? nickname : StringUtils.formatUsername(this.jid);
    }

    public static Contact fromVCard(VCard vCard) {
        Contact contact = new Contact(vCard.getFrom(), null, vCard.getNickName());
        contact.avatarUrl = ProfileCardSync.getAvatarUrl(vCard);
        contact.email = vCard.getEmailHome();
        contact.phone = vCard.getPhoneHome(PHONE_TYPE);
        contact.description = vCard.getField("DESC");
        return contact;
    }

    public static Contact fromAttachment(Attachment profile) {
        Contact contact = new Contact(profile.getJid(), null, profile.getNickname());
        contact.avatarUrl = profile.getAvatarUrl();
        contact.email = profile.getEmail();
        contact.phone = profile.getPhone();
        return contact;
    }

    /**
     * The roster's name for the contact leads; the nickname comes from its vCard.
     */
    public static Contact fromRosterContact(RosterContact rosterContact) {
        return new Contact(rosterContact.getUser(), rosterContact.getDisplayName(), rosterContact.getNickname());
    }

    /** The bare jid. */
    public String getJid() {
        return jid;
    }

    public String getUser() {
        return jid;
    }

    public String getUserId() {
        return jid;
    }

    public String getId() {
        return jid;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return name;
    }

    public String getFullName() {
        return name;
    }

    /** The nickname the user set on the card, or null. */
    public String getNickname() {
        return nickname;
    }

    /** The nickname, or the name when the card has none. */
    public String getNick() {
        return StringUtils.isEmpty(nickname) ? name : nickname;
    }

    public String getNickName() {
        return getNick();
    }

    /** A group's short name: its card's nickname, or the name. */
    public String getAlias() {
        return getNick();
    }

    public String getDescription() {
        return description;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getPhotoUrl() {
        return avatarUrl;
    }

    /**
     * Where the card's photo is saved (ProfileCardSync.saveCardAvatar); the file may not exist.
     */
    public String getAvatarPath() {
        return CacheDirsHolder.getInstance().getFilePath(jid);
    }

    public String getPhotoPath() {
        return getAvatarPath();
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }
}
