package com.cylevel.youchat.message;

import com.cylevel.youchat.api.xmpp.packet.extensions.PayloadData;
import com.cylevel.youchat.chat.data.local.AttachmentRecord;
import com.cylevel.youchat.data.chat.CallMessage;
import com.cylevel.youchat.data.chat.ChatRoomInfo;
import com.cylevel.youchat.data.chat.ContactCardMessage;
import com.cylevel.youchat.data.chat.FileMessage;
import com.cylevel.youchat.data.chat.HiddenChatMessage;
import com.cylevel.youchat.data.chat.MediaGroupMessage;
import com.cylevel.youchat.data.chat.MediaItem;
import com.cylevel.youchat.data.chat.MentionMessage;
import com.cylevel.youchat.data.chat.PayloadMessage;
import com.cylevel.youchat.data.chat.StickerMessage;
import com.cylevel.youchat.data.chat.TextMessage;
import com.cylevel.youchat.muc.MucMember;
import com.cylevel.youchat.muc.headline.MucHeadlineMessage;
import com.cylevel.youchat.muc.repository.remote.MucHeadlineExtension;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.g1;
import io.realm.internal.RealmObjectProxy;

import org.jxmpp.util.XmppStringUtils;

import java.util.Date;
import java.util.List;

/**
 * Realm-stored chat message. One class covers every message kind, and the int type tells which
 * columns are meaningful. Equality and hash use only messageId, and natural order follows
 * timestampMillis.
 */
public class ChatMessage extends RealmObject implements Comparable, g1 {

    private String uid;

    private String chatId;

    private String recipientJid;

    private String archiveId;

    private long longArchiveId;

    private String from;

    private String roomName;

    private Date date;

    private Date recievedDate;

    private boolean hidden;

    private int status;

    private int type;

    private int priority;

    private String subject;

    private String label;

    private String mucAffiliation;

    private String nickname;

    private RealmList<MucOccupant> parts;

    private String xmlExtension;

    private String errorMessage;

    private String pendingReason;

    private Conversation contentPayload;

    private RealmList<MessagePart> mediaItems;

    private boolean read;

    private boolean starred;

    private String quotedText;

    private String rawPayload;

    private AttachmentRecord localAttachment;

    private String threadId;

    private int retryCount;

    private String extraInfo;

    private String fileUri;

    public ChatMessage() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * Builds an unmanaged row from a domain Message. Both RealmLists are created here before
     * copyDomainFields runs, because that method appends to them.
     */
    public static ChatMessage fromDomain(com.cylevel.youchat.data.chat.ChatMessage source) {
        ChatMessage message = new ChatMessage();
        message.j(source.getId().toString());
        // Bare local parts are completed with the service domain
        message.e(XmppStringUtils.isBareJid(source.getSender()) ? source.getSender() : XmppStringUtils.completeJidFrom(source.getSender(), "youchat"));
        message.m0(source.getRecipient());
        message.b(source.getThreadId());
        // Outgoing messages also record the thread as recipientJid, the flag as starred and the
        // archive id as body.
        if (source.isOutgoing()) {
            message.q(source.getThreadId());
            message.a(source.isOutgoing());
            message.t(source.getArchiveId());
        }
        // Must come before copyDomainFields, since the media branch adds to getMediaItems().
        message.a(new RealmList());
        message.a(source.getDate());
        // When the source has no delivery time, the message date is used instead.
        message.j(source.getReadDate());
        if (message.d0() == null) {
            message.j(source.getDate());
        }
        // Starts empty and is filled by the headline and group-event branches.
        message.e(new RealmList());
        message.setStatus(source.getStatus());
        message.h(source.getReadDate() != null);
        message.t(source.getArchiveId());
        // compareTo sorts on timestampMillis, so this value decides the message order.
        message.j(source.getArchiveNumber());
        message.s0(source.getThreadName());
        message.hidden = source.isHidden();
        copyDomainFields(source, message);
        return message;
    }

    /**
     * Sets type and the kind-specific columns. Codes: text 0, empty 1, affiliation 100, extension
     * 200, error 300, media 400 to 700, headline 800, attachment 900, subject 1000, group event
     * 1100. A source matching no branch keeps the default 0.
     */
    private static void copyDomainFields(com.cylevel.youchat.data.chat.ChatMessage source, ChatMessage message) {
        if (source instanceof MentionMessage) {
            message.setSubject((String) source.getContent());
            MentionMessage text = (MentionMessage) source;
            message.setQuotedText(text.getText());
            message.setRawPayload(text.getSummary());
            message.setType(0);
        } else if (source instanceof StickerMessage) {
            message.setXmlExtension(((StickerMessage) source).getContent().getId());
            message.setType(200);
        } else if (source instanceof MediaGroupMessage) {
            RealmList<MessagePart> items = message.getMediaItems();
            for (MediaItem item : (List<MediaItem>) (List) ((MediaGroupMessage) source).getContent()) {
                MessagePart part = item.toProto();
                // Values set after toPart() override it. Each part records the message id in
                // fileName and the chat id in mediaUrl.
                part.setFileName(source.getId().toString());
                part.setMediaUrl(source.getThreadId());
                part.setThumbnailUrl(item.getPath());
                part.setCaption(item.getUrl());
                part.setDescription(item.getDisplayName());
                part.setLatitude(item.getLatitude());
                part.setLongitude(item.getLongitude());
                part.setHeight(item.getKind());
                part.setPartId(item.getId());
                items.add(part);
            }
            // A media message with no items returns early and keeps type 0.
            if (items.size() <= 0) {
                return;
            }
            // The first part decides the message type
            int kind = items.get(0).getWidth();
            // Widths map as 1 to 400, 2 or 5 to 600, 3 to 500 and 4 to 700. Any other width leaves
            // type 0.
            if (kind == 1) {
                message.setType(400);
            } else if (kind == 2 || kind == 5) {
                message.setType(600);
            } else if (kind == 3) {
                message.setType(500);
            } else if (kind == 4) {
                message.setType(700);
            }
        } else if (source instanceof PayloadMessage) {
            PayloadData change = ((PayloadMessage) source).getContent();
            message.setNickname(change.getId());
            message.setMucAffiliation(change.getValue());
            message.setType(100);
        } else if (source instanceof ContactCardMessage) {
            com.cylevel.youchat.api.xmpp.packet.extensions.ContactInfo error = ((ContactCardMessage) source).getContent();
            message.setErrorMessage(error.getJid());
            message.setPendingReason(error.getName());
            message.setType(300);
        } else if (source instanceof MucHeadlineMessage) {
            message.setType(800);
            // Headlines reuse columns: the extension's XML type goes to mucAffiliation and its
            // text to errorMessage.
            MucHeadlineExtension extension = ((MucHeadlineMessage) source).getContent();
            for (MucMember participant : extension.getItems()) {
                message.getParts().add(MucOccupant.fromMuc(participant));
            }
            message.E(extension.getEvent().getXmlType());
            message.A0(extension.getActor());
        } else if (source instanceof HiddenChatMessage) {
            message.setType(1);
        } else if (source instanceof FileMessage) {
            message.setType(900);
            message.setLocalAttachment(AttachmentRecord.fromAttachment(((FileMessage) source).getContent()));
        } else if (source instanceof TextMessage) {
            message.setType(1000);
            message.setSubject(((TextMessage) source).getContent());
        } else if (source instanceof CallMessage) {
            message.setType(1100);
            ChatRoomInfo event = ((CallMessage) source).getContent();
            message.setThreadId(event.getRoomName());
            message.setRetryCount(event.getRoomType());
            message.setExtraInfo(event.getRoomSubject());
            for (MucMember participant : event.getOccupants()) {
                message.getParts().add(MucOccupant.fromMuc(participant));
            }
        }
    }

    /**
     * Merges another copy of the same message into this one. Most fields take the other's values
     * even when those are null. Status, media items, the attachment and body follow their own
     * rules below.
     */
    public void copyFrom(ChatMessage other) {
        a(other.getReceivedAt());
        j(other.getDeliveredAt());
        e(other.getGroupId());
        m0(other.getRoomName());
        // Status only rises: a current 2 merged with an incoming 1 stays 2.
        a(Math.max(e(), other.getStatus()));
        b(other.getType());
        i(other.getPriority());
        h(other.getSubject());
        // getQuotedPreview reads quotedText, so this copies quotedText.
        i0(other.getQuotedPreview());
        L(other.getRawPayload());
        h(other.isRead());
        E(other.getMucAffiliation());
        N(other.getNickname());
        // Participants are replaced wholesale, not merged.
        a0().clear();
        a0().addAll(other.getParts());
        n(other.getXmlExtension());
        A0(other.getErrorMessage());
        s(other.getPendingReason());
        // getQuotedText returns threadId, so this copies threadId.
        A(other.getQuotedText());
        l(other.getRetryCount());
        C0(other.getExtraInfo());
        s0(other.getFileUri());
        // This is the height of this message's first item, or 0 when it has none. So an incoming
        // list whose first height is non-negative always replaces an empty one.
        int height = hasMediaItems() ? getMediaItems().get(0).getHeight() : 0;
        // Example: an own first height of 3 is replaced by an incoming 5 but kept against an
        // incoming 2. A height of 1000 always takes the incoming list.
        if (other.hasMediaItems() && other.isCompatibleMediaType(height)) {
            p().clear();
            p().addAll(other.p());
        }
        // An attachment merges only into an existing one. If this message has none, the other's
        // attachment is not taken.
        if (j0() != null) {
            j0().copyFrom(other.getLocalAttachment());
        }
        // body holds decimal epoch millis, and the merge keeps the earlier value, with a null body
        // counting as now. Merging "1700" and "1500" gives "1500". A non-numeric body throws
        // NumberFormatException.
        t(String.valueOf(Math.min(getBody() == null ? new Date().getTime() : Long.valueOf(getBody()), other.getBody() == null ? new Date().getTime() : Long.valueOf(other.getBody()))));
    }

    /**
     * Precondition: this message has at least one item, or get(0) throws. Returns true when type
     * is at most this list's first height, or when type is 1000.
     */
    private boolean isCompatibleMediaType(int type) {
        RealmList<MessagePart> mediaItems = getMediaItems();
        boolean result = false;
        if (type <= mediaItems.get(0).getHeight())
            return true;
        if (type == 1000)
            return true;
        return result;
    }

    public String getXmlExtension() {
        return H();
    }

    public String getBody() {
        return R();
    }

    public String getExtraInfo() {
        return q1();
    }

    public void setExtraInfo(String extraInfo) {
        C0(extraInfo);
    }

    public void setBody(String body) {
        t(body);
    }

    public Date getReceivedAt() {
        return h();
    }

    @Override
    public void h(boolean read) {
        this.read = read;
    }

    @Override
    public void h(String subject) {
        this.subject = subject;
    }

    @Override
    public String n() {
        return uid;
    }

    @Override
    public String c() {
        return chatId;
    }

    @Override
    public void j(String a) {
        this.uid = a;
    }

    @Override
    public void b(String b) {
        this.chatId = b;
    }

    public String getSubject() {
        return f();
    }

    @Override
    public String S() {
        return recipientJid;
    }

    @Override
    public String i() {
        return from;
    }

    @Override
    public void t(String d) {
        this.archiveId = d;
    }

    public String getQuotedText() {
        return z0();
    }

    @Override
    public void i(int l) {
        this.priority = l;
    }

    @Override
    public void q(String c) {
        this.recipientJid = c;
    }

    @Override
    public void m0(String g) {
        this.roomName = g;
    }

    @Override
    public void a(int i) {
        this.status = i;
    }

    @Override
    public void j(Date date) {
        this.recievedDate = date;
    }

    @Override
    public void E(String p) {
        this.mucAffiliation = p;
    }

    public int getRetryCount() {
        return t0();
    }

    @Override
    public int a() {
        return type;
    }

    @Override
    public void e(String f) {
        this.from = f;
    }

    @Override
    public void b(int t) {
        this.type = t;
    }

    @Override
    public void N(String n) {
        this.nickname = n;
    }

    @Override
    public int J0() {
        return priority;
    }

    @Override
    public void L(String payload) {
        this.rawPayload = payload;
    }

    @Override
    public void A(String s) {
        this.threadId = s;
    }

    @Override
    public void A0(String t) {
        this.errorMessage = t;
    }

    @Override
    public RealmList<MucOccupant> a0() {
        return parts;
    }

    @Override
    public String V0() {
        return nickname;
    }

    @Override
    public void n(String xml) {
        this.xmlExtension = xml;
    }

    @Override
    public void l(int r) {
        this.retryCount = r;
    }

    @Override
    public void C0(String s) {
        this.extraInfo = s;
    }

    @Override
    public void D0(String label) {
        this.label = label;
    }

    @Override
    public String K1() {
        return label;
    }

    @Override
    public String o2() {
        return rawPayload;
    }

    @Override
    public String H() {
        return xmlExtension;
    }

    @Override
    public String V() {
        return roomName;
    }

    @Override
    public String Y() {
        return quotedText;
    }

    public int getStatus() {
        return e();
    }

    @Override
    public void s(String s) {
        this.pendingReason = s;
    }

    @Override
    public void s0(String s) {
        this.fileUri = s;
    }

    @Override
    public String q() {
        return pendingReason;
    }

    public RealmList<MessagePart> getMediaItems() {
        return p();
    }

    @Override
    public String W0() {
        return fileUri;
    }

    @Override
    public String t2() {
        return errorMessage;
    }

    @Override
    public void e(RealmList e) {
        this.parts = e;
    }

    @Override
    public void i0(String d) {
        quotedText = d;
    }

    @Override
    public RealmList<MessagePart> p() {
        return mediaItems;
    }

    @Override
    public void a(boolean s) {
        this.starred = s;
    }

    @Override
    public boolean u() {
        return starred;
    }

    @Override
    public String z0() {
        return threadId;
    }

    public Date getDeliveredAt() {
        return d0();
    }

    @Override
    public Date d0() {
        return recievedDate;
    }

    @Override
    public boolean t1() {
        return read;
    }

    public boolean isRead() {
        return t1();
    }

    @Override
    public void a(Date d) {
        this.date = d;
    }

    @Override
    public Date h() {
        return date;
    }

    @Override
    public void j(long timestamp) {
        this.longArchiveId = timestamp;
    }

    @Override
    public long i0() {
        return longArchiveId;
    }

    public void setTimestampMillis(long timestampMillis) {
        j(timestampMillis);
    }

    public void setFileUri(String fileUri) {
        s0(fileUri);
    }

    /**
     * Null-safe: returns false for a null or empty list.
     */
    public boolean hasMediaItems() {
        return getMediaItems() != null && getMediaItems().size() > 0;
    }

    public void setXmlExtension(String xmlExtension) {
        n(xmlExtension);
    }

    public void setContentPayload(Conversation contentPayload) {
        a(contentPayload);
    }

    public Conversation getContentPayload() {
        return S1();
    }

    @Override
    public String f() {
        return subject;
    }

    public String getSender() {
        return c();
    }

    public String getSenderJid() {
        return c();
    }

    public void setRetryCount(int retryCount) {
        l(retryCount);
    }

    public void setStatus(int status) {
        a(status);
    }

    public void setRead(boolean read) {
        h(read);
    }

    public void setRoomName(String chatName) {
        m0(chatName);
    }

    @Override
    public Conversation S1() {
        return contentPayload;
    }

    public void setThreadId(String threadId) {
        A(threadId);
    }

    public void setGroupId(String groupId) {
        e(groupId);
    }

    public void setDeliveredAt(Date date) {
        j(date);
    }

    @Override
    public void a(Conversation v) {
        contentPayload = v;
    }

    public long getTimestampMillis() {
        return i0();
    }

    public void setPriority(int priority) {
        i(priority);
    }

    public String getPendingReason() {
        return q();
    }

    public int getPriority() {
        return J0();
    }

    public void setSubject(String subject) {
        h(subject);
    }

    public void setType(int type) {
        b(type);
    }

    public void setQuotedText(String quotedText) {
        i0(quotedText);
    }

    public void setNickname(String nickname) {
        N(nickname);
    }

    public String getMucAffiliation() {
        return c1();
    }

    public void setErrorMessage(String errorMessage) {
        A0(errorMessage);
    }

    @Override
    public String c1() {
        return mucAffiliation;
    }

    public void setPendingReason(String pendingReason) {
        s(pendingReason);
    }

    public void setMucAffiliation(String mucAffiliation) {
        E(mucAffiliation);
    }

    public void setSenderJid(String senderJid) {
        b(senderJid);
    }

    public void setSent(Date date) {
        a(date);
    }

    public String getErrorMessage() {
        return t2();
    }

    public String getQuotedPreview() {
        return Y();
    }

    /**
     * Returns null for a null or empty list.
     */
    public MessagePart getFirstMediaItem() {
        RealmList<MessagePart> parts = getMediaItems();
        if ((parts != null) && (parts.size() != 0))
            return parts.first();
        return null;
    }

    public RealmList<MucOccupant> getParts() {
        return a0();
    }

    /**
     * Orders by timestampMillis, earlier first, and equal times give 0. This message sorts before
     * anything that is not a ChatMessage.
     */
    @Override
    public int compareTo(Object o) {
        if (o instanceof ChatMessage) {
            ChatMessage chat = (ChatMessage) o;
            long diff = i0() - chat.getTimestampMillis();
            if (diff > 0)
                return 1;
            if (diff == 0)
                return 0;
        }
        return -1;
    }

    public void setRawPayload(String rawPayload) {
        L(rawPayload);
    }

    public String getRoomName() {
        return V();
    }

    public int getType() {
        return a();
    }

    public void setLocalAttachment(AttachmentRecord localAttachment) {
        a(localAttachment);
    }

    public String getRawPayload() {
        return o2();
    }

    public String getGroupId() {
        return i();
    }

    @Override
    public void a(AttachmentRecord a) {
        this.localAttachment = a;
    }

    public AttachmentRecord getLocalAttachment() {
        return j0();
    }

    public String getMessageId() {
        return n();
    }

    public String getFileUri() {
        return W0();
    }

    @Override
    public int t0() {
        return retryCount;
    }

    @Override
    public void a(RealmList w) {
        this.mediaItems = w;
    }

    public String getNickname() {
        return V0();
    }

    @Override
    public String R() {
        return archiveId;
    }

    public boolean isStarred() {
        return u();
    }

    @Override
    public AttachmentRecord j0() {
        return localAttachment;
    }

    /**
     * Two rows with the same messageId are equal whatever their content. This message's id must be
     * non-null, or equals and hashCode throw NullPointerException.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if ((obj == null) || (getClass() != obj.getClass()))
            return false;
        ChatMessage chat = (ChatMessage) obj;
        return n().equals(chat.n());
    }

    @Override
    public int hashCode() {
        return n().hashCode();
    }

    @Override
    public int e() {
        return status;
    }

    @Override
    public String q1() {
        return extraInfo;
    }
}
