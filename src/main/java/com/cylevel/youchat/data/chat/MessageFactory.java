/*
 * Turns incoming XMPP message stanzas into ChatMessage subclasses. fromStanza reads the custom
 * data extension and picks one kind by the first payload present: media list, sticker, contact
 * card, file, then text body. fromStanzaDirected wraps it for group traffic. It recomputes thread,
 * sender, archive number and date, and falls back on a headline extension. parseIncoming is the
 * synchronized entry point that dispatches on stanza type. Where no content message results, it
 * builds hidden status messages from receipts and delete markers.
 */
package com.cylevel.youchat.data.chat;

import android.util.Log;

import com.cylevel.youchat.App;
import com.cylevel.youchat.R;
import com.cylevel.youchat.ServiceLocator;
import com.cylevel.youchat.api.xmpp.packet.extensions.ContactInfo;
import com.cylevel.youchat.api.xmpp.packet.extensions.DataExtension;
import com.cylevel.youchat.api.xmpp.packet.extension.ApiXmppProviderRegistrar;
import com.cylevel.youchat.api.constants.extension.payload.MediaPayload;
import com.cylevel.youchat.api.xmpp.packet.extensions.StickerData;
import com.cylevel.youchat.chat.ChatRepository2;
import com.cylevel.youchat.chat.send.extensions.DeleteExtension;
import com.cylevel.youchat.messenger.data.stanzaFactory.TextStanza;
import com.cylevel.youchat.muc.headline.MucHeadlineMessage;
import com.cylevel.youchat.muc.repository.remote.ArchivedExtension;
import com.cylevel.youchat.muc.repository.remote.MucHeadlineExtension;
import com.cylevel.youchat.util.AppPreferences;
import com.cylevel.youchat.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Date;
import java.util.LinkedList;
import java.util.UUID;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;

public class MessageFactory {

    private static final String TAG = "d";

    /**
     * Returns null when the data extension is absent or none of the supported payloads is present.
     */
    public static ChatMessage fromStanza(Message stanza) {
        DataExtension dataExtension = (DataExtension) stanza.getExtension("urn:yc:message:data");
        if (dataExtension == null) return null;

        StickerData emoji = dataExtension.getEmoji();
        ContactInfo contact = dataExtension.getContact();
        LinkedList<MediaPayload> mediaDataList = dataExtension.getMediaList();

        String sender = stanza.getFrom();
        // Strips the resource from a full JID so the sender is a bare JID.
        if (org.jxmpp.util.XmppStringUtils.isFullJID(sender)) sender = org.jxmpp.util.XmppStringUtils.parseBareJid(sender);
        // The stanza thread doubles as the thread name set on each result.
        String stanzaId = stanza.getThread();

        String archiveId = null;
        long archiveNumber = 0;
        if (stanza.hasExtension("archived", "urn:xmpp:mam:tmp")) {
            ArchivedExtension ext = (ArchivedExtension) stanza.getExtension("archived", "urn:xmpp:mam:tmp");
            archiveId = ext.getId();
        }

        // An id that is not numeric leaves archiveNumber at 0; the failure is only logged.
        if (!com.google.android.gms.common.util.Strings.isEmptyOrWhitespace(archiveId)) {
            try {
                archiveNumber = Long.parseLong(archiveId);
            } catch (NumberFormatException e) {
                Log.e(TAG, "Archive id parse failed", e);
            }
        }

        ChatMessage result;
        // Branch order sets precedence: a stanza carrying both media and a sticker becomes a media
        // group message.
        if (mediaDataList != null && mediaDataList.size() > 0) {
            LinkedList<MediaItem> parts = new LinkedList<>();
            for (MediaPayload part : mediaDataList) {
                MediaItem item = new MediaItem(part);
                item.setSender(dataExtension.getId());
                item.setThumbnail(stanza.getThread());
                parts.add(item);
            }
            // The date is the moment of parsing; fromStanzaDirected may later replace it.
            MediaGroupMessage m = new MediaGroupMessage(UUID.fromString(dataExtension.getId()), stanza.getThread(), new Date(), sender, stanza.getTo(), parts);
            m.setReadDate(new Date());
            m.setArchiveId(archiveId);
            m.setArchiveNumber(archiveNumber);
            result = m;
        } else if (emoji != null) {
            // The sticker branch returns at once and skips the shared tail below. It sets thread
            // name and lifetime itself, and its archive id stays the one from the archived
            // extension.
            StickerMessage s = new StickerMessage(UUID.fromString(dataExtension.getId()), stanza.getThread(), new Date(), sender, stanza.getTo(), new com.rockerhieu.emojicon.emoticon.Emoticon(emoji.getCode(), "", ""));
            s.setReadDate(new Date());
            s.setArchiveId(archiveId);
            s.setArchiveNumber(archiveNumber);
            s.setThreadName(stanzaId);
            s.setLifetime(dataExtension.getLifetime());
            return s;
        } else if (contact != null) {
            String jid = contact.getJid();
            // A JID that is not bare is rebuilt by completeJidFrom with the domain "youchat".
            if (!org.jxmpp.util.XmppStringUtils.isBareJid(jid)) {
                jid = org.jxmpp.util.XmppStringUtils.completeJidFrom(jid, "youchat");
            }
            String name;
            try {
                // The name arrives URL-encoded; if UTF-8 is reported unsupported the localized
                // unknown-contact string is used.
                name = URLDecoder.decode(contact.getEncodedName(), "utf-8");
            } catch (UnsupportedEncodingException e) {
                name = App.getAppContext().getString(R.string.who_unknown);
            }

            ContactCardMessage c = new ContactCardMessage(UUID.fromString(dataExtension.getId()), stanza.getThread(), new Date(), sender, stanza.getTo(), new ContactInfo(jid, name));
            c.setReadDate(new Date());
            c.setArchiveId(archiveId);
            c.setArchiveNumber(archiveNumber);
            c.setThreadName(stanzaId);
            c.setLifetime(dataExtension.getLifetime());
            return c;
        } else if (dataExtension.getFileAttachment() != null) {
            FileAttachment attachment = dataExtension.getFileAttachment();
            attachment.setRemoteId(dataExtension.getId());
            attachment.setThumbnail(stanza.getThread());
            attachment.setDescription(sender);
            FileMessage f = new FileMessage(UUID.fromString(dataExtension.getId()), stanza.getThread(), new Date(), sender, stanza.getTo(), attachment);
            f.setReadDate(new Date());
            f.setArchiveId(archiveId);
            f.setArchiveNumber(archiveNumber);
            // The attachment takes the message's parse time as its date.
            attachment.setDate(f.getDate());
            result = f;
        } else if (stanza.getBody() != null && stanza.getBody().length() > 0) {
            String body = stanza.getBody();
            // When the text extension is present, its text replaces the plain body.
            if (stanza.hasExtension("text", "urn:yc:msg:txt:0")) {
                body = ((TextStanza) stanza.getExtension("text", "urn:yc:msg:txt:0")).getText();
            }
            MentionMessage m = new MentionMessage(UUID.fromString(dataExtension.getId()), stanza.getThread(), new Date(), sender, stanza.getTo(), body);
            m.setReadDate(new Date());
            m.setArchiveId(archiveId);
            m.setArchiveNumber(archiveNumber);
            // This second call overwrites the archive id from the archived extension with the one
            // in the data extension; archiveNumber keeps the parsed value.
            m.setArchiveId(dataExtension.getArchiveId());
            m.setThreadName(stanzaId);
            m.setLifetime(dataExtension.getLifetime());
            return m;
        } else {
            return null;
        }

        // Only media and file messages reach this tail. Like the text branch, it replaces their
        // archive id with the data extension's while archiveNumber stays as parsed.
        result.setArchiveId(dataExtension.getArchiveId());
        result.setThreadName(stanzaId);
        result.setLifetime(dataExtension.getLifetime());

        return result;
    }

    /**
     * Builds a message for traffic routed through a bare or full from-JID. When fromStanza finds
     * no content, it falls back on a headline, then overrides thread, sender, archive fields, date
     * and status.
     */
    public static ChatMessage fromStanzaDirected(Message stanza, boolean groupChat) {
        ChatMessage result = fromStanza(stanza);

        String sender = stanza.getFrom();
        String threadId;

        // for a full JID the bare part is the thread and the resource is the sender
        if (org.jxmpp.util.XmppStringUtils.isFullJID(sender)) {
            threadId = org.jxmpp.util.XmppStringUtils.parseBareJid(sender);
            sender = org.jxmpp.util.XmppStringUtils.parseResource(sender);
        } else {
            threadId = sender;
        }
        // In group chat the split above is overridden. From "room@conf/alice" to "me@host", the
        // sender becomes "room@conf", which is already bare, and the thread becomes "me@host".
        if (groupChat) {
            sender = org.jxmpp.util.XmppStringUtils.parseBareJid(stanza.getFrom());
            threadId = stanza.getTo();
        }
        if (!org.jxmpp.util.XmppStringUtils.isBareJid(sender)) {
            sender = org.jxmpp.util.XmppStringUtils.completeJidFrom(sender, "youchat");
        }

        // Starting from "" means the archive id set below always overwrites whatever fromStanza
        // stored. A missing archived extension therefore clears it to "".
        String archiveId = "";
        ExtensionElement archivedExt = stanza.getExtension("archived", "urn:xmpp:mam:tmp");
        if (archivedExt instanceof ArchivedExtension) {
            ArchivedExtension ext = (ArchivedExtension) archivedExt;
            archiveId = ext.getId();
        }

        // Without a content payload, only a headline extension carrying an event yields a message;
        // its sender is empty.
        if (result == null) {
            MucHeadlineExtension headlineExtension = (MucHeadlineExtension) stanza.getExtension("urn:yc:message:headline:0");
            if (headlineExtension == null || headlineExtension.getEvent() == null) {
                return null;
            }
            result = new MucHeadlineMessage(UUID.fromString(headlineExtension.getUid()), threadId, new Date(), "", stanza.getTo(), headlineExtension);
        }

        result.setArchiveId(archiveId);
        if (!com.google.android.gms.common.util.Strings.isEmptyOrWhitespace(archiveId)) {
            try {
                result.setArchiveNumber(Long.parseLong(archiveId));
            } catch (NumberFormatException e) {
                Log.e(TAG, "Archive id parse failed", e);
            }
        }

        result.setThreadId(threadId);
        result.setSender(sender);
        DelayInformation delayInformation = (DelayInformation) stanza.getExtension("delay", "urn:xmpp:delay");
        // The date comes from the delay stamp first, then from the archive id divided by 1000 and
        // read as milliseconds (1700000000000000 gives 1700000000000), then from the current time.
        // A non-numeric archive id throws NumberFormatException here, an IllegalArgumentException
        // that parseIncoming catches.
        Date date = delayInformation != null
                ? delayInformation.getStamp()
                : !StringUtils.isEmpty(archiveId)
                ? new Date(Long.valueOf(archiveId) / 1000)
                : new Date();
        // setDate also refreshes a file attachment's date.
        result.setDate(date);
        propagateThread(result);
        applyRecipient(result, sender);
        result.setStatus(2);
        // The group flag is set true even when groupChat is false.
        result.setGroup(true);
        return result;
    }

    /**
     * Overwrites each media item's thumbnail, which fromStanza had set to the stanza thread, with
     * the final thread id.
     */
    private static void propagateThread(ChatMessage m) {
        if (m instanceof MediaGroupMessage) {
            for (MediaItem item : ((MediaGroupMessage) m).getContent()) {
                item.setThumbnail(m.getThreadId());
            }
        }
    }

    /**
     * Points a file attachment's description at the final sender and its thumbnail at the final
     * thread id, replacing the values fromStanza gave.
     */
    private static void applyRecipient(ChatMessage m, String recipient) {
        if (m instanceof FileMessage) {
            FileAttachment attachment = ((FileMessage) m).getContent();
            attachment.setDescription(recipient);
            attachment.setThumbnail(m.getThreadId());
        }
    }

    /**
     * Synchronized on the class, so stanzas are parsed one at a time. Returns null for other
     * stanza types and unsupported stanzas. It also returns null when a UUID or number fails to
     * parse, because IllegalArgumentException, including NumberFormatException, is logged and
     * swallowed.
     */
    public static synchronized ChatMessage parseIncoming(Message m) {
        ChatMessage result = null;
        try {
            String myself = AppPreferences.getInstance().getUserKey();
            ChatRepository2 repository = ServiceLocator.getChatService();
            ChatMessage message = null;
            if (Message.Type.groupchat.equals(m.getType())) {
                message = MessageFactory.fromStanzaDirected(m, true);
                // A group stanza with no content but a delete extension becomes a hidden message
                // with status 8 that carries the extension's uid.
                if (message == null && m.hasExtension("delete", "urn:yc:msg:d:0")) {
                    DeleteExtension ext = DeleteExtension.extractFrom(m);
                    String sender = org.jxmpp.util.XmppStringUtils.parseBareJid(m.getFrom());
                    String threadId = m.getTo();
                    String uid = ext.getUid();
                    // An empty uid or the literal text "null" leaves message null.
                    if (!StringUtils.isEmpty(uid) && !"null".equals(uid)) {
                        message = new HiddenChatMessage(UUID.fromString(uid), threadId, new Date(), sender, m.getTo(), null);
                        message.setStatus(8);
                    }
                }
            } else if (Message.Type.chat.equals(m.getType())) {
                ChatMessage parsed = MessageFactory.fromStanza(m);
                if (parsed != null) {
                    // The thread is the other party, resolved through the repository: the
                    // recipient when this user sent it, otherwise the sender. This early return
                    // skips the group flag below, so it stays false.
                    parsed.setThreadId(repository.resolveJid((myself.equals(parsed.getSender()) ? parsed.getRecipient() : parsed.getSender())));
                    parsed.setStatus(2);
                    return parsed;
                }
                // Receipts are checked in order received, displayed, delete; a stanza carrying
                // several yields only the first, as status 3, 4 or 8.
                if (m.hasExtension("received", "urn:xmpp:receipts")) {
                    DeliveryReceipt receipt = DeliveryReceipt.from(m);
                    String sender = org.jxmpp.util.XmppStringUtils.parseBareJid(m.getFrom());
                    String targetJid = org.jxmpp.util.XmppStringUtils.parseBareJid(m.getTo());
                    String threadId = repository.resolveJid((myself.equals(sender)) ? targetJid : sender);
                    String id = receipt.getId();
                    if (!StringUtils.isEmpty(id) && !"null".equals(id)) {
                        message = new HiddenChatMessage(UUID.fromString(id), threadId, new Date(), sender, m.getTo(), null);
                        message.setStatus(3);
                    }
                } else if (m.hasExtension("displayed", "urn:xmpp:receipts")) {
                    ApiXmppProviderRegistrar receipt = ApiXmppProviderRegistrar.fromMessage(m);
                    String sender = org.jxmpp.util.XmppStringUtils.parseBareJid(m.getFrom());
                    String targetJid = org.jxmpp.util.XmppStringUtils.parseBareJid(m.getTo());
                    String threadId = repository.resolveJid((myself.equals(sender)) ? targetJid : sender);
                    String id = receipt.getMessageId();
                    if (!StringUtils.isEmpty(id) && !"null".equals(id)) {
                        message = new HiddenChatMessage(UUID.fromString(id), threadId, new Date(), sender, m.getTo(), null);
                        message.setStatus(4);
                    }
                } else if (m.hasExtension("delete", "urn:yc:msg:d:0")) {
                    DeleteExtension ext = DeleteExtension.extractFrom(m);
                    String sender = org.jxmpp.util.XmppStringUtils.parseBareJid(m.getFrom());
                    String targetJid = org.jxmpp.util.XmppStringUtils.parseBareJid(m.getTo());
                    String anotherOne = (myself.equals(sender)) ? targetJid : sender;
                    // When the sender's bare JID equals the target, as for a stanza from
                    // "me@host/phone" to "me@host", the thread comes from the extension's
                    // with-JID; otherwise it is the other party.
                    String threadId = repository.resolveJid((targetJid.equals(sender)) ? org.jxmpp.util.XmppStringUtils.parseBareJid(ext.getWithJid()) : anotherOne);
                    String uid = ext.getUid();
                    if (!StringUtils.isEmpty(uid) && !"null".equals(uid)) {
                        message = new HiddenChatMessage(UUID.fromString(uid), threadId, new Date(), sender, targetJid, null);
                        message.setStatus(8);
                    }
                }
            }
            if (message != null) {
                // Only messages built in this method get the flag from the stanza type.
                message.setGroup(Message.Type.groupchat.equals(m.getType()));
            }
            result = message;
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Wrong message stanza " + m.toString());
        }
        return result;
    }
}
