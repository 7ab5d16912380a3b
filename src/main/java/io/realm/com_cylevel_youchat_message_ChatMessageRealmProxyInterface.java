/*
 * Get and set pairs for the ChatMessage model. Its 31 fields each have exactly one getter and one
 * setter, declared in no paired order. Besides plain strings, ints, booleans and dates, two fields
 * hold lists and two hold links to other model objects.
 */
package io.realm;

import com.cylevel.youchat.chat.data.local.AttachmentRecord;
import com.cylevel.youchat.message.Conversation;
import com.cylevel.youchat.message.MessagePart;
import com.cylevel.youchat.message.MucOccupant;
import java.util.Date;

/**
 * The accessors of ChatMessage, as Realm's annotation processor generates them for each model
 * class: the model implements them over its fields.
 */
public interface com_cylevel_youchat_message_ChatMessageRealmProxyInterface {
    void realmSet$read(boolean read);
    void realmSet$subject(String subject);
    String realmGet$uid();
    String realmGet$chatId();
    void realmSet$uid(String a);
    void realmSet$chatId(String b);
    String realmGet$recipientJid();
    String realmGet$from();
    void realmSet$archiveId(String d);
    void realmSet$priority(int l);
    void realmSet$recipientJid(String c);
    void realmSet$roomName(String g);
    void realmSet$status(int i);
    void realmSet$recievedDate(Date date);
    void realmSet$mucAffiliation(String p);
    int realmGet$type();
    void realmSet$from(String f);
    void realmSet$type(int t);
    void realmSet$nickname(String n);
    int realmGet$priority();
    void realmSet$rawPayload(String payload);
    void realmSet$threadId(String s);
    void realmSet$errorMessage(String t);
    /**
     * realmSet$parts takes a raw RealmList. Only this getter's MucOccupant element type tells
     * callers what the list holds.
     */
    RealmList<MucOccupant> realmGet$parts();
    String realmGet$nickname();
    void realmSet$xmlExtension(String xml);
    void realmSet$retryCount(int r);
    void realmSet$extraInfo(String s);
    void realmSet$label(String label);
    String realmGet$label();
    String realmGet$rawPayload();
    String realmGet$xmlExtension();
    String realmGet$roomName();
    String realmGet$quotedText();
    void realmSet$pendingReason(String s);
    void realmSet$fileUri(String s);
    String realmGet$pendingReason();
    String realmGet$fileUri();
    String realmGet$errorMessage();
    void realmSet$parts(RealmList e);
    void realmSet$quotedText(String d);
    RealmList<MessagePart> realmGet$mediaItems();
    void realmSet$starred(boolean s);
    boolean realmGet$starred();
    String realmGet$threadId();
    Date realmGet$recievedDate();
    boolean realmGet$read();
    void realmSet$date(Date d);
    Date realmGet$date();
    void realmSet$longArchiveId(long timestamp);
    long realmGet$longArchiveId();
    String realmGet$subject();
    /**
     * contentPayload is a Conversation, so a message refers to another model object here rather
     * than holding a plain value.
     */
    Conversation realmGet$contentPayload();
    void realmSet$contentPayload(Conversation v);
    String realmGet$mucAffiliation();
    void realmSet$localAttachment(AttachmentRecord a);
    int realmGet$retryCount();
    /**
     * Like realmSet$parts, this setter takes a raw RealmList. realmGet$mediaItems gives the
     * MessagePart element type.
     */
    void realmSet$mediaItems(RealmList w);
    String realmGet$archiveId();
    /**
     * The attachment is an AttachmentRecord object, set through realmSet$localAttachment.
     */
    AttachmentRecord realmGet$localAttachment();
    int realmGet$status();
    String realmGet$extraInfo();
}
