/*
 * Realm-stored chat message row that is built from a domain chat message and merged with later
 * copies of the same message. fromDomain fills the common columns and creates empty media and
 * occupant lists. It then calls copyDomainFields, which picks a numeric type code from the
 * source's runtime class and spreads that kind's content over the generic columns. copyFrom
 * overwrites a stored row with another copy, keeping the higher status and the smaller numeric
 * body. The public getters and setters reach the columns through the realmGet$/realmSet$
 * accessors, several of them under names that differ from the column they touch, such as getBody
 * on archiveId.
 */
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
import io.realm.com_cylevel_youchat_message_ChatMessageRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import org.jxmpp.util.XmppStringUtils;

import java.util.Date;
import java.util.List;

public class ChatMessage extends RealmObject implements Comparable, com_cylevel_youchat_message_ChatMessageRealmProxyInterface {

    /**
     * Message id as text; getMessageId returns it, and equals and hashCode compare only this
     * value.
     */
    private String uid;

    /**
     * Thread id from fromDomain; getSender and getSenderJid both read it, and setSenderJid writes
     * it.
     */
    private String chatId;

    /**
     * Set by fromDomain only for outgoing messages; copyFrom leaves it unchanged.
     */
    private String recipientJid;

    /**
     * Read and written as the message body through getBody and setBody; copyFrom parses it as a
     * decimal long.
     */
    private String archiveId;

    /**
     * Ordering key for compareTo, filled from the domain archive number and exposed as
     * getTimestampMillis and setTimestampMillis.
     */
    private long longArchiveId;

    /**
     * Sender JID from fromDomain, exposed as getGroupId and setGroupId.
     */
    private String from;

    private String roomName;

    /**
     * Message date, read by getReceivedAt and written by setSent.
     */
    private Date date;

    /**
     * Read date, or the message date when there is no read date; exposed as getDeliveredAt and
     * setDeliveredAt.
     */
    private Date recievedDate;

    private boolean hidden;

    /**
     * copyFrom keeps the larger of the stored and incoming values, so it never lowers this.
     */
    private int status;

    /**
     * Content kind code chosen in copyDomainFields from the source's class, for example 200 for a
     * sticker, 800 for a headline and 1100 for a call.
     */
    private int type;

    private int priority;

    private String subject;

    private String label;

    private String mucAffiliation;

    private String nickname;

    /**
     * Occupants appended by the headline and call branches of copyDomainFields; copyFrom replaces
     * the whole list.
     */
    private RealmList<MucOccupant> parts;

    private String xmlExtension;

    private String errorMessage;

    private String pendingReason;

    private Conversation contentPayload;

    /**
     * Parts of a media group; the first part's width sets the type, and its height decides in
     * copyFrom whether the list is replaced.
     */
    private RealmList<MessagePart> mediaItems;

    private boolean read;

    private boolean starred;

    /**
     * Exposed as getQuotedPreview; getQuotedText reads threadId, not this column.
     */
    private String quotedText;

    private String rawPayload;

    /**
     * Attachment of a file message; copyFrom updates it in place only when this row already has
     * one.
     */
    private AttachmentRecord localAttachment;

    /**
     * Room name for call messages, read back through getQuotedText.
     */
    private String threadId;

    /**
     * Room type for call messages.
     */
    private int retryCount;

    /**
     * Room subject for call messages.
     */
    private String extraInfo;

    /**
     * Thread name from fromDomain.
     */
    private String fileUri;

    /**
     * A Realm proxy subclass gets its object context before any accessor runs; a plain new
     * instance skips this and stays unmanaged.
     */
    public ChatMessage() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * Builds an unmanaged row from a domain message. The read flag is true exactly when the source
     * has a read date.
     */
    public static ChatMessage fromDomain(com.cylevel.youchat.data.chat.ChatMessage source) {
        ChatMessage message = new ChatMessage();
        message.realmSet$uid(source.getId().toString());
        // Bare local parts are completed with the service domain
        message.realmSet$from(XmppStringUtils.isBareJid(source.getSender()) ? source.getSender() : XmppStringUtils.completeJidFrom(source.getSender(), "youchat"));
        message.realmSet$roomName(source.getRecipient());
        message.realmSet$chatId(source.getThreadId());
        // Outgoing messages also record the thread as recipientJid, the flag as starred and the
        // archive id as body.
        if (source.isOutgoing()) {
            message.realmSet$recipientJid(source.getThreadId());
            message.realmSet$starred(source.isOutgoing());
            message.realmSet$archiveId(source.getArchiveId());
        }
        // The media and occupant lists must exist before copyDomainFields runs, because its media
        // group, headline and call branches append to them.
        message.realmSet$mediaItems(new RealmList());
        message.realmSet$date(source.getDate());
        message.realmSet$recievedDate(source.getReadDate());
        // With no read date, the send date becomes the received date, so getDeliveredAt is
        // non-null whenever the source date is.
        if (message.realmGet$recievedDate() == null) {
            message.realmSet$recievedDate(source.getDate());
        }
        message.realmSet$parts(new RealmList());
        message.setStatus(source.getStatus());
        message.realmSet$read(source.getReadDate() != null);
        message.realmSet$archiveId(source.getArchiveId());
        message.realmSet$longArchiveId(source.getArchiveNumber());
        message.realmSet$fileUri(source.getThreadName());
        message.hidden = source.isHidden();
        // Runs last so that the type-specific branches can use the lists created above and set the
        // type code.
        copyDomainFields(source, message);
        return message;
    }

    /**
     * Tests the source's runtime class in this order, takes the first matching branch, and stores
     * that kind's content in generic columns together with a type code. A source that matches no
     * branch keeps the default type 0, the same code a MentionMessage gets.
     */
    private static void copyDomainFields(com.cylevel.youchat.data.chat.ChatMessage source, ChatMessage message) {
        if (source instanceof MentionMessage) {
            // Mention content is cast to String; content of any other type throws
            // ClassCastException here.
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
            // The double cast turns the content into a List of MediaItem without a check; each
            // element is still cast as the loop reads it.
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
                // height takes the item kind, which copyFrom later compares through
                // isCompatibleMediaType; width keeps the value set by toProto.
                part.setHeight(item.getKind());
                part.setPartId(item.getId());
                items.add(part);
            }
            // An empty group returns here and keeps type 0.
            if (items.size() <= 0) {
                return;
            }
            // The first part decides the message type
            int kind = items.get(0).getWidth();
            // Example: a first part of width 2 or 5 gives 600 and width 3 gives 500; a width
            // outside 1 to 5 leaves type 0.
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
            // The payload id goes to nickname and its value to mucAffiliation.
            message.setNickname(change.getId());
            message.setMucAffiliation(change.getValue());
            message.setType(100);
        } else if (source instanceof ContactCardMessage) {
            // Contact card: the jid is stored in errorMessage and the name in pendingReason.
            com.cylevel.youchat.api.xmpp.packet.extensions.ContactInfo error = ((ContactCardMessage) source).getContent();
            message.setErrorMessage(error.getJid());
            message.setPendingReason(error.getName());
            message.setType(300);
        } else if (source instanceof MucHeadlineMessage) {
            message.setType(800);
            MucHeadlineExtension extension = ((MucHeadlineMessage) source).getContent();
            // Each member is converted with MucOccupant.fromMuc and appended to the list that
            // fromDomain created.
            for (MucMember participant : extension.getItems()) {
                message.getParts().add(MucOccupant.fromMuc(participant));
            }
            // The event's XML type goes to mucAffiliation and the actor to errorMessage.
            message.realmSet$mucAffiliation(extension.getEvent().getXmlType());
            message.realmSet$errorMessage(extension.getActor());
        } else if (source instanceof HiddenChatMessage) {
            message.setType(1);
        } else if (source instanceof FileMessage) {
            message.setType(900);
            // fromAttachment builds the stored attachment row from the file content.
            message.setLocalAttachment(AttachmentRecord.fromAttachment(((FileMessage) source).getContent()));
        } else if (source instanceof TextMessage) {
            message.setType(1000);
            message.setSubject(((TextMessage) source).getContent());
        } else if (source instanceof CallMessage) {
            message.setType(1100);
            // Call content: the room name goes to threadId, the room type to retryCount, the room
            // subject to extraInfo and the occupants to parts.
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
     * Overwrites this row with another copy of the same message, taking most columns as they are.
     * uid, chatId, recipientJid, longArchiveId, hidden, starred, label and contentPayload are left
     * alone.
     */
    public void copyFrom(ChatMessage other) {
        realmSet$date(other.getReceivedAt());
        realmSet$recievedDate(other.getDeliveredAt());
        realmSet$from(other.getGroupId());
        realmSet$roomName(other.getRoomName());
        // Status takes the larger value, so an incoming copy with status 2 cannot lower a stored
        // status of 3.
        realmSet$status(Math.max(realmGet$status(), other.getStatus()));
        realmSet$type(other.getType());
        realmSet$priority(other.getPriority());
        realmSet$subject(other.getSubject());
        realmSet$quotedText(other.getQuotedPreview());
        realmSet$rawPayload(other.getRawPayload());
        realmSet$read(other.isRead());
        realmSet$mucAffiliation(other.getMucAffiliation());
        realmSet$nickname(other.getNickname());
        // Clearing before addAll leaves exactly the other copy's occupants, with no duplicates
        // from this row.
        realmGet$parts().clear();
        realmGet$parts().addAll(other.getParts());
        realmSet$xmlExtension(other.getXmlExtension());
        realmSet$errorMessage(other.getErrorMessage());
        realmSet$pendingReason(other.getPendingReason());
        realmSet$threadId(other.getQuotedText());
        realmSet$retryCount(other.getRetryCount());
        realmSet$extraInfo(other.getExtraInfo());
        realmSet$fileUri(other.getFileUri());
        // Height of this row's first part, or 0 with no media; with 0, any incoming media whose
        // first height is at least 0 replaces the list.
        int height = hasMediaItems() ? getMediaItems().get(0).getHeight() : 0;
        // Example: a stored first height of 2 and an incoming first height of 3 give 2 <= 3, so
        // the list is replaced; stored 3 against incoming 2 keeps the stored parts unless the
        // stored height is 1000.
        if (other.hasMediaItems() && other.isCompatibleMediaType(height)) {
            realmGet$mediaItems().clear();
            realmGet$mediaItems().addAll(other.realmGet$mediaItems());
        }
        // When this row has no attachment, the other copy's attachment is not adopted.
        if (realmGet$localAttachment() != null) {
            realmGet$localAttachment().copyFrom(other.getLocalAttachment());
        }
        // Keeps the smaller of the two bodies read as decimal longs, with a null body counting as
        // the current time in milliseconds; bodies 500 and 800 give 500. A non-numeric body makes
        // Long.valueOf throw NumberFormatException.
        realmSet$archiveId(String.valueOf(Math.min(getBody() == null ? new Date().getTime() : Long.valueOf(getBody()), other.getBody() == null ? new Date().getTime() : Long.valueOf(other.getBody()))));
    }

    /**
     * Called on the incoming copy only after hasMediaItems is true, since it reads the first part
     * without a size check. It returns true when type is at most that part's height, or when type
     * equals 1000.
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
        return realmGet$xmlExtension();
    }

    /**
     * The body lives in the archiveId column.
     */
    public String getBody() {
        return realmGet$archiveId();
    }

    public String getExtraInfo() {
        return realmGet$extraInfo();
    }

    public void setExtraInfo(String extraInfo) {
        realmSet$extraInfo(extraInfo);
    }

    public void setBody(String body) {
        realmSet$archiveId(body);
    }

    public Date getReceivedAt() {
        return realmGet$date();
    }

    @Override
    public void realmSet$read(boolean read) {
        this.read = read;
    }

    @Override
    public void realmSet$subject(String subject) {
        this.subject = subject;
    }

    @Override
    public String realmGet$uid() {
        return uid;
    }

    @Override
    public String realmGet$chatId() {
        return chatId;
    }

    @Override
    public void realmSet$uid(String a) {
        this.uid = a;
    }

    @Override
    public void realmSet$chatId(String b) {
        this.chatId = b;
    }

    public String getSubject() {
        return realmGet$subject();
    }

    @Override
    public String realmGet$recipientJid() {
        return recipientJid;
    }

    @Override
    public String realmGet$from() {
        return from;
    }

    @Override
    public void realmSet$archiveId(String d) {
        this.archiveId = d;
    }

    /**
     * Returns threadId; the quotedText column is read by getQuotedPreview.
     */
    public String getQuotedText() {
        return realmGet$threadId();
    }

    @Override
    public void realmSet$priority(int l) {
        this.priority = l;
    }

    @Override
    public void realmSet$recipientJid(String c) {
        this.recipientJid = c;
    }

    @Override
    public void realmSet$roomName(String g) {
        this.roomName = g;
    }

    @Override
    public void realmSet$status(int i) {
        this.status = i;
    }

    @Override
    public void realmSet$recievedDate(Date date) {
        this.recievedDate = date;
    }

    @Override
    public void realmSet$mucAffiliation(String p) {
        this.mucAffiliation = p;
    }

    public int getRetryCount() {
        return realmGet$retryCount();
    }

    @Override
    public int realmGet$type() {
        return type;
    }

    @Override
    public void realmSet$from(String f) {
        this.from = f;
    }

    @Override
    public void realmSet$type(int t) {
        this.type = t;
    }

    @Override
    public void realmSet$nickname(String n) {
        this.nickname = n;
    }

    @Override
    public int realmGet$priority() {
        return priority;
    }

    @Override
    public void realmSet$rawPayload(String payload) {
        this.rawPayload = payload;
    }

    @Override
    public void realmSet$threadId(String s) {
        this.threadId = s;
    }

    @Override
    public void realmSet$errorMessage(String t) {
        this.errorMessage = t;
    }

    @Override
    public RealmList<MucOccupant> realmGet$parts() {
        return parts;
    }

    @Override
    public String realmGet$nickname() {
        return nickname;
    }

    @Override
    public void realmSet$xmlExtension(String xml) {
        this.xmlExtension = xml;
    }

    @Override
    public void realmSet$retryCount(int r) {
        this.retryCount = r;
    }

    @Override
    public void realmSet$extraInfo(String s) {
        this.extraInfo = s;
    }

    @Override
    public void realmSet$label(String label) {
        this.label = label;
    }

    @Override
    public String realmGet$label() {
        return label;
    }

    @Override
    public String realmGet$rawPayload() {
        return rawPayload;
    }

    @Override
    public String realmGet$xmlExtension() {
        return xmlExtension;
    }

    @Override
    public String realmGet$roomName() {
        return roomName;
    }

    @Override
    public String realmGet$quotedText() {
        return quotedText;
    }

    public int getStatus() {
        return realmGet$status();
    }

    @Override
    public void realmSet$pendingReason(String s) {
        this.pendingReason = s;
    }

    @Override
    public void realmSet$fileUri(String s) {
        this.fileUri = s;
    }

    @Override
    public String realmGet$pendingReason() {
        return pendingReason;
    }

    public RealmList<MessagePart> getMediaItems() {
        return realmGet$mediaItems();
    }

    @Override
    public String realmGet$fileUri() {
        return fileUri;
    }

    @Override
    public String realmGet$errorMessage() {
        return errorMessage;
    }

    @Override
    public void realmSet$parts(RealmList e) {
        this.parts = e;
    }

    @Override
    public void realmSet$quotedText(String d) {
        quotedText = d;
    }

    @Override
    public RealmList<MessagePart> realmGet$mediaItems() {
        return mediaItems;
    }

    @Override
    public void realmSet$starred(boolean s) {
        this.starred = s;
    }

    @Override
    public boolean realmGet$starred() {
        return starred;
    }

    @Override
    public String realmGet$threadId() {
        return threadId;
    }

    public Date getDeliveredAt() {
        return realmGet$recievedDate();
    }

    @Override
    public Date realmGet$recievedDate() {
        return recievedDate;
    }

    @Override
    public boolean realmGet$read() {
        return read;
    }

    public boolean isRead() {
        return realmGet$read();
    }

    @Override
    public void realmSet$date(Date d) {
        this.date = d;
    }

    @Override
    public Date realmGet$date() {
        return date;
    }

    @Override
    public void realmSet$longArchiveId(long timestamp) {
        this.longArchiveId = timestamp;
    }

    @Override
    public long realmGet$longArchiveId() {
        return longArchiveId;
    }

    /**
     * Changes the key that compareTo orders by.
     */
    public void setTimestampMillis(long timestampMillis) {
        realmSet$longArchiveId(timestampMillis);
    }

    public void setFileUri(String fileUri) {
        realmSet$fileUri(fileUri);
    }

    /**
     * Returns false for a null list as well as an empty one; copyFrom relies on this before
     * reading element 0.
     */
    public boolean hasMediaItems() {
        return getMediaItems() != null && getMediaItems().size() > 0;
    }

    public void setXmlExtension(String xmlExtension) {
        realmSet$xmlExtension(xmlExtension);
    }

    public void setContentPayload(Conversation contentPayload) {
        realmSet$contentPayload(contentPayload);
    }

    public Conversation getContentPayload() {
        return realmGet$contentPayload();
    }

    @Override
    public String realmGet$subject() {
        return subject;
    }

    /**
     * getSender and getSenderJid both return the chatId column.
     */
    public String getSender() {
        return realmGet$chatId();
    }

    public String getSenderJid() {
        return realmGet$chatId();
    }

    public void setRetryCount(int retryCount) {
        realmSet$retryCount(retryCount);
    }

    public void setStatus(int status) {
        realmSet$status(status);
    }

    public void setRead(boolean read) {
        realmSet$read(read);
    }

    public void setRoomName(String chatName) {
        realmSet$roomName(chatName);
    }

    @Override
    public Conversation realmGet$contentPayload() {
        return contentPayload;
    }

    public void setThreadId(String threadId) {
        realmSet$threadId(threadId);
    }

    /**
     * Writes the from column, which getGroupId reads.
     */
    public void setGroupId(String groupId) {
        realmSet$from(groupId);
    }

    public void setDeliveredAt(Date date) {
        realmSet$recievedDate(date);
    }

    @Override
    public void realmSet$contentPayload(Conversation v) {
        contentPayload = v;
    }

    public long getTimestampMillis() {
        return realmGet$longArchiveId();
    }

    public void setPriority(int priority) {
        realmSet$priority(priority);
    }

    public String getPendingReason() {
        return realmGet$pendingReason();
    }

    public int getPriority() {
        return realmGet$priority();
    }

    public void setSubject(String subject) {
        realmSet$subject(subject);
    }

    public void setType(int type) {
        realmSet$type(type);
    }

    public void setQuotedText(String quotedText) {
        realmSet$quotedText(quotedText);
    }

    public void setNickname(String nickname) {
        realmSet$nickname(nickname);
    }

    public String getMucAffiliation() {
        return realmGet$mucAffiliation();
    }

    public void setErrorMessage(String errorMessage) {
        realmSet$errorMessage(errorMessage);
    }

    @Override
    public String realmGet$mucAffiliation() {
        return mucAffiliation;
    }

    public void setPendingReason(String pendingReason) {
        realmSet$pendingReason(pendingReason);
    }

    public void setMucAffiliation(String mucAffiliation) {
        realmSet$mucAffiliation(mucAffiliation);
    }

    public void setSenderJid(String senderJid) {
        realmSet$chatId(senderJid);
    }

    /**
     * Writes date, which getReceivedAt reads back.
     */
    public void setSent(Date date) {
        realmSet$date(date);
    }

    public String getErrorMessage() {
        return realmGet$errorMessage();
    }

    public String getQuotedPreview() {
        return realmGet$quotedText();
    }

    /**
     * Returns null for a null or empty list instead of throwing.
     */
    public MessagePart getFirstMediaItem() {
        RealmList<MessagePart> parts = getMediaItems();
        if ((parts != null) && (parts.size() != 0))
            return parts.first();
        return null;
    }

    public RealmList<MucOccupant> getParts() {
        return realmGet$parts();
    }

    @Override
    public int compareTo(Object o) {
        if (o instanceof ChatMessage) {
            ChatMessage chat = (ChatMessage) o;
            long diff = realmGet$longArchiveId() - chat.getTimestampMillis();
            if (diff > 0)
                return 1;
            if (diff == 0)
                return 0;
        }
        return -1;
    }

    public void setRawPayload(String rawPayload) {
        realmSet$rawPayload(rawPayload);
    }

    public String getRoomName() {
        return realmGet$roomName();
    }

    public int getType() {
        return realmGet$type();
    }

    public void setLocalAttachment(AttachmentRecord localAttachment) {
        realmSet$localAttachment(localAttachment);
    }

    public String getRawPayload() {
        return realmGet$rawPayload();
    }

    public String getGroupId() {
        return realmGet$from();
    }

    @Override
    public void realmSet$localAttachment(AttachmentRecord a) {
        this.localAttachment = a;
    }

    public AttachmentRecord getLocalAttachment() {
        return realmGet$localAttachment();
    }

    public String getMessageId() {
        return realmGet$uid();
    }

    public String getFileUri() {
        return realmGet$fileUri();
    }

    @Override
    public int realmGet$retryCount() {
        return retryCount;
    }

    @Override
    public void realmSet$mediaItems(RealmList w) {
        this.mediaItems = w;
    }

    public String getNickname() {
        return realmGet$nickname();
    }

    @Override
    public String realmGet$archiveId() {
        return archiveId;
    }

    public boolean isStarred() {
        return realmGet$starred();
    }

    @Override
    public AttachmentRecord realmGet$localAttachment() {
        return localAttachment;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if ((obj == null) || (getClass() != obj.getClass()))
            return false;
        ChatMessage chat = (ChatMessage) obj;
        return realmGet$uid().equals(chat.realmGet$uid());
    }

    @Override
    public int hashCode() {
        return realmGet$uid().hashCode();
    }

    @Override
    public int realmGet$status() {
        return status;
    }

    @Override
    public String realmGet$extraInfo() {
        return extraInfo;
    }
}
