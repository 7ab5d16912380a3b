package com.cylevel.youchat.muc.repository.realm;

import android.annotation.SuppressLint;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.cylevel.youchat.App;
import com.cylevel.youchat.BroadcastIntents;
import com.cylevel.youchat.api.xmpp.packet.extensions.ContactInfo;
import com.cylevel.youchat.api.model.message.payload.GeoPoint;
import com.cylevel.youchat.callback.ResultCallback;
import com.cylevel.youchat.chat.ChatRoom;
import com.cylevel.youchat.chat.data.local.AttachmentRecord;
import com.cylevel.youchat.data.chat.CallMessage;
import com.cylevel.youchat.data.chat.ChatMessage;
import com.cylevel.youchat.data.chat.ChatRoomInfo;
import com.cylevel.youchat.data.chat.ContactCardMessage;
import com.cylevel.youchat.data.chat.FileAttachment;
import com.cylevel.youchat.data.chat.FileMessage;
import com.cylevel.youchat.data.chat.MediaGroupMessage;
import com.cylevel.youchat.data.chat.MediaItem;
import com.cylevel.youchat.data.chat.MentionMessage;
import com.cylevel.youchat.data.chat.SilentMessage;
import com.cylevel.youchat.data.chat.StickerMessage;
import com.cylevel.youchat.message.Attachment;
import com.cylevel.youchat.message.Conversation;
import com.cylevel.youchat.message.MessagePart;
import com.cylevel.youchat.message.MucOccupant;
import com.cylevel.youchat.realmthread.DefaultRealmThread;
import com.cylevel.youchat.realmthread.RealmThreads;
import com.cylevel.youchat.muc.MucMember;
import com.cylevel.youchat.muc.headline.MucHeadlineMessage;
import com.cylevel.youchat.muc.repository.remote.MucHeadlineExtension;
import com.cylevel.youchat.muc.view.MucScanModel;
import com.cylevel.youchat.notifications.NotificationHelper;
import com.cylevel.youchat.realm.util.RealmUtil;
import com.cylevel.youchat.roster.task.TaskHolder;
import com.cylevel.youchat.util.AppPreferences;
import com.cylevel.youchat.util.FileUtils;
import com.cylevel.youchat.util.StringUtils;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import me.leolin.shortcutbadger.ShortcutBadger;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

/**
 * Reads and writes chats, messages and room occupants in Realm. Most public methods run their work
 * through realmExecutor; methods that take a Realm use the caller's instance, which Realm confines
 * to the thread that opened it.
 */
public class RealmChatRepository {

    private DefaultRealmThread realmExecutor;

    public RealmChatRepository(DefaultRealmThread executor) {
        this.realmExecutor = executor;
    }

    /**
     * Maps a stored message to its view model. Returns null when no case matches. UUID.fromString
     * throws IllegalArgumentException if the stored message id is not a UUID.
     */
    @SuppressLint("WrongConstant")
    private ChatMessage convertToChatItem(com.cylevel.youchat.message.ChatMessage chatMessage) {
        ChatMessage chatItem = null;
        // Types 0 to 5 that have at least one media item are dispatched on the first item's width
        // rather than on the type. A width outside 1 to 5 leaves the result null.
        if (chatMessage.getType() <= 5 && chatMessage.getMediaItems().size() > 0) {
            int fileCounter = chatMessage.getFirstMediaItem().getWidth();
            switch (fileCounter) {
                case 1: {
                    RealmList<MessagePart> attachments = chatMessage.getMediaItems();
                    ArrayList<MediaItem> fileAttachments = new ArrayList<>();
                    for (MessagePart attachment : attachments) {
                        fileAttachments.add(new MediaItem(attachment));
                    }
                    chatItem = new MediaGroupMessage(UUID.fromString(chatMessage.getMessageId()),
                            chatMessage.getSenderJid(),
                            chatMessage.getReceivedAt(),
                            chatMessage.getGroupId(), chatMessage.getRoomName(),
                            fileAttachments);
                    chatItem.setStatus(chatMessage.getStatus());
                    chatItem.setArchiveId(chatMessage.getBody());
                    chatItem.setArchiveNumber(chatMessage.getTimestampMillis());
                    chatItem.setOutgoing(chatMessage.isStarred());
                    break;
                }

                case 2:
                case 5:
                    RealmList<MessagePart> attachments = chatMessage.getMediaItems();
                    ArrayList<MediaItem> fileAttachments = new ArrayList<>();
                    for (MessagePart attachment : attachments) {
                        fileAttachments.add(new MediaItem(attachment));
                    }
                     chatItem = new MediaGroupMessage(UUID.fromString(chatMessage.getMessageId()),
                            chatMessage.getSenderJid(),
                            chatMessage.getReceivedAt(),
                            chatMessage.getGroupId(), chatMessage.getRoomName(),
                            fileAttachments);
                    chatItem.setStatus(chatMessage.getStatus());
                    chatItem.setArchiveId(chatMessage.getBody());
                    chatItem.setArchiveNumber(chatMessage.getTimestampMillis());
                    chatItem.setOutgoing(chatMessage.isStarred());
                    break;
                case 3:
                case 4:
                    RealmList<MessagePart> mediaItems = chatMessage.getMediaItems();
                    ArrayList<MediaItem> mediaItemList = new ArrayList<>();
                    for (MessagePart attachment : mediaItems) {
                        mediaItemList.add(new MediaItem(attachment));
                    }
                    chatItem = new MediaGroupMessage(UUID.fromString(chatMessage.getMessageId()),
                            chatMessage.getSenderJid(),
                            chatMessage.getReceivedAt(),
                            chatMessage.getGroupId(),
                            chatMessage.getRoomName(),
                            mediaItemList);
                    chatItem.setStatus(chatMessage.getStatus());
                    chatItem.setArchiveId(chatMessage.getBody());
                    chatItem.setArchiveNumber(chatMessage.getTimestampMillis());
                    chatItem.setOutgoing(chatMessage.isStarred());
                    break;

            }

        }
        else {
            switch (chatMessage.getType()) {
                case 0:
                    String subject = chatMessage.getSubject();
                    // MentionMessage always receives a non-null subject; a missing one becomes
                    // placeholder text.
                    if (subject == null) {
                        subject = "<Message type error>";
                    }
                    MentionMessage mentionMessage = new MentionMessage(UUID.fromString(chatMessage.getMessageId()),
                            chatMessage.getSenderJid(), chatMessage.getReceivedAt(), chatMessage.getGroupId(), chatMessage.getRoomName(), subject);
                    mentionMessage.setStatus(chatMessage.getStatus());
                    mentionMessage.setArchiveId(chatMessage.getBody());
                    mentionMessage.setOutgoing(chatMessage.isStarred());
                    mentionMessage.setReadDate(chatMessage.getDeliveredAt());
                    mentionMessage.setText(chatMessage.getQuotedPreview());
                    mentionMessage.setSummary(chatMessage.getRawPayload());
                    mentionMessage.setArchiveNumber(chatMessage.getTimestampMillis());
                    mentionMessage.setThreadName(chatMessage.getFileUri());

                    chatItem = mentionMessage;
                    break;
                // Only ids, room and the GeoPoint are carried over; status and archive fields keep
                // their defaults.
                case 100:
                    chatItem = new SilentMessage(UUID.fromString(chatMessage.getMessageId()),
                            chatMessage.getSenderJid(), chatMessage.getReceivedAt(),
                            chatMessage.getGroupId(),
                            chatMessage.getRoomName(),
                            new GeoPoint(chatMessage.getMucAffiliation(),
                                    chatMessage.getNickname()));
                    break;
                case 200:
                    ChatMessage<com.rockerhieu.emojicon.emoticon.Emoticon> stickerMessage = new StickerMessage(UUID.fromString(chatMessage.getMessageId()),
                            chatMessage.getSenderJid(),
                            chatMessage.getReceivedAt(),
                            chatMessage.getGroupId(),
                            chatMessage.getRoomName(),
                            new com.rockerhieu.emojicon.emoticon.Emoticon(chatMessage.getXmlExtension(), "", ""));
                    stickerMessage.setStatus(chatMessage.getStatus());
                    stickerMessage.setOutgoing(chatMessage.isStarred());
                    stickerMessage.setArchiveId(chatMessage.getBody());
                    stickerMessage.setArchiveNumber(chatMessage.getTimestampMillis());
                    stickerMessage.setThreadName(chatMessage.getFileUri());
                    chatItem = stickerMessage;
                    break;
                case 300:
                    String jid = chatMessage.getErrorMessage();
                    if (!org.jxmpp.util.XmppStringUtils.isBareJid(jid)) {
                        jid = org.jxmpp.util.XmppStringUtils.completeJidFrom(jid, "youchat");
                    }
                    ChatMessage<ContactInfo> contactInfoComms = new ContactCardMessage(UUID.fromString(chatMessage.getMessageId()),
                            chatMessage.getSenderJid(),
                            chatMessage.getReceivedAt(),
                            chatMessage.getGroupId(),
                            chatMessage.getRoomName(),
                            new ContactInfo(jid, chatMessage.getPendingReason()));
                    contactInfoComms.setStatus(chatMessage.getStatus());
                    contactInfoComms.setOutgoing(chatMessage.isStarred());
                    contactInfoComms.setArchiveId(chatMessage.getBody());
                    contactInfoComms.setArchiveNumber(chatMessage.getTimestampMillis());
                    contactInfoComms.setThreadName(chatMessage.getFileUri());
                    chatItem = contactInfoComms;
                    break;
                case 400: case 500:
                case 700: {
                    RealmList<MessagePart> mediaItemRecords = chatMessage.getMediaItems();
                    ArrayList<MediaItem> mediaItems = new ArrayList<>();
                    for (MessagePart mediaItemRecord : mediaItemRecords) {
                        mediaItems.add(new MediaItem(mediaItemRecord));
                    }
                    ChatMessage<List<MediaItem>> mediaGroup = new MediaGroupMessage(UUID.fromString(chatMessage.getMessageId()),
                            chatMessage.getSenderJid(),
                            chatMessage.getReceivedAt(),
                            chatMessage.getGroupId(),
                            chatMessage.getRoomName(),
                            mediaItems);
                    mediaGroup.setStatus(chatMessage.getStatus());
                    mediaGroup.setOutgoing(chatMessage.isStarred());
                    mediaGroup.setArchiveId(chatMessage.getBody());
                    mediaGroup.setArchiveNumber(chatMessage.getTimestampMillis());
                    mediaGroup.setThreadName(chatMessage.getFileUri());
                    chatItem = mediaGroup;
                    break;
                }
                // Only the first stored media item is kept, even when more are stored.
                case 600: {
                    MessagePart mediaRecord = chatMessage.getFirstMediaItem();
                    MediaItem mediaItem = new MediaItem(mediaRecord);
                    ArrayList<MediaItem> mediaItems = new ArrayList<>();
                    mediaItems.add(mediaItem);
                    ChatMessage<List<MediaItem>> mediaGroup = new MediaGroupMessage(UUID.fromString(chatMessage.getMessageId()),
                            chatMessage.getSenderJid(),
                            chatMessage.getReceivedAt(),
                            chatMessage.getGroupId(),
                            chatMessage.getRoomName(),
                            mediaItems);
                    mediaGroup.setStatus(chatMessage.getStatus());
                    mediaGroup.setOutgoing(chatMessage.isStarred());
                    mediaGroup.setArchiveId(chatMessage.getBody());
                    mediaGroup.setArchiveNumber(chatMessage.getTimestampMillis());
                    mediaGroup.setThreadName(chatMessage.getFileUri());
                    chatItem = mediaGroup;
                    break;
                }
                // Headline items always get an empty room name.
                case 800: {
                    MucHeadlineExtension extension = MucHeadlineExtension.fromMessage(chatMessage);
                    chatItem = new MucHeadlineMessage(
                            UUID.fromString(chatMessage.getMessageId()),
                            chatMessage.getSenderJid(),
                            chatMessage.getReceivedAt(),
                            chatMessage.getGroupId(),
                            "",
                            extension);
                    break;
                }
                case 900: {
                    FileAttachment fileAttachment = FileAttachment.fromLocalRecord(chatMessage.getLocalAttachment(), chatMessage.getReceivedAt());
                    ChatMessage<FileAttachment> fileMessage = new FileMessage(
                            UUID.fromString(chatMessage.getMessageId()),
                            chatMessage.getSenderJid(),
                            chatMessage.getReceivedAt(),
                            chatMessage.getGroupId(),
                            chatMessage.getRoomName(),
                            fileAttachment);
                    fileMessage.setStatus(chatMessage.getStatus());
                    fileMessage.setArchiveId(chatMessage.getBody());
                    fileMessage.setOutgoing(chatMessage.isStarred());
                    fileMessage.setThreadName(chatMessage.getFileUri());
                    chatItem = fileMessage;
                    break;
                }
                case 1100: {
                    ChatRoomInfo callInfo = ChatRoomInfo.fromProto(chatMessage);
                    ChatMessage<ChatRoomInfo> callMessage = new

                            CallMessage(
                            UUID.fromString(chatMessage.getMessageId()),
                            chatMessage.getSenderJid(),
                            chatMessage.getReceivedAt(),
                            chatMessage.getGroupId(),
                            chatMessage.getRoomName(),
                            callInfo);
                    callMessage.setArchiveId(chatMessage.getBody());
                    callMessage.setOutgoing(chatMessage.isStarred());
                    chatItem = callMessage;
                    break;
                }
            }
        }
        return chatItem;
    }
    
    /**
     * Removes the file at the local path and the file at the path kept in the description field.
     * Null or empty paths are skipped.
     */
    private void deleteAttachmentFiles(MessagePart mediaItemRecord) {
        String filePath = mediaItemRecord.getLocalPath();
        String thumbPath = mediaItemRecord.getDescription();

        List<String> deletedPaths = new ArrayList<>();
        if (!StringUtils.isEmpty(filePath)) {
            FileUtils.deleteFileSafely(filePath);
            deletedPaths.add(filePath);
        }
        if (!StringUtils.isEmpty(thumbPath)) {
            FileUtils.deleteFileSafely(thumbPath);
            deletedPaths.add(thumbPath);
        }
    }
    
    /**
     * Sums the unread counters of all conversations and pushes the total to local listeners and
     * the launcher badge. Inside a write transaction the sum already includes that transaction's
     * uncommitted counter changes, so call it after adjusting a counter.
     */
    private void updateBadgeCount(Realm realm) {
        final int totalUnread = realm.where(Conversation.class)
                .sum("unreadedMessagesCounter").intValue();
        LocalBroadcastManager.getInstance(App.getAppContext())
                .sendBroadcast(BroadcastIntents.createMessageCountIntent(totalUnread));
        ShortcutBadger.applyCount(App.getAppContext(), totalUnread);
    }
    
    /**
     * The parent message is found through the part's file name and the chat through its media URL.
     * A part whose message is gone is deleted as an orphan. If the chat is missing, nothing is
     * deleted.
     */
    private void removeMessageFromChat(Realm realm, String attachmentId, MessagePart mediaItemRecord) {
        RealmQuery<com.cylevel.youchat.message.ChatMessage> query =
                realm.where(com.cylevel.youchat.message.ChatMessage.class);
        query.equalTo("uid", mediaItemRecord.getFileName());
        com.cylevel.youchat.message.ChatMessage chatMessage = query.findFirst();
        if (chatMessage == null) {
            mediaItemRecord.deleteFromRealm();
            return;
        }

        RealmQuery<Conversation> chatQuery = realm.where(Conversation.class);
        chatQuery.equalTo("chatId", mediaItemRecord.getMediaUrl());
        Conversation chatRoom = chatQuery.findFirst();
        if (chatRoom == null)
            return;

        RealmList<MessagePart> mediaItems = chatMessage.getMediaItems();
        // Only the first part with a matching id is removed. Deleting a Realm object also drops it
        // from every RealmList holding it, so the size check below sees the shrunken list.
        for (MessagePart item : mediaItems) {
            if (item.getPartId().equals(attachmentId)) {
                item.deleteFromRealm();
                break;
            }
        }
        // A message left with no parts is unlinked from its chat and deleted.
        if (mediaItems.size() == 0) {
            RealmList<com.cylevel.youchat.message.ChatMessage> messages = chatRoom.getMessages();
            messages.remove(chatMessage);
            chatMessage.deleteFromRealm();
        }
    }

    // Stores the message in its chat; returns false only when a new message was added.
    private boolean upsertChat(Realm realm, ChatMessage chatItem, boolean updateCounter, String subject, boolean incrementUnread) {
        RealmQuery<Conversation> chatQuery = realm.where(Conversation.class);
        chatQuery.equalTo("chatId", chatItem.getThreadId());
        Conversation chatRoom = chatQuery.findFirst();
        boolean existing = true;

        if (chatRoom == null) {
            // With no stored chat and no subject there is nothing to attach to; the message is not
            // saved and true is returned.
            if (subject == null) {
                return true;
            }
            Conversation newChat = Conversation.fromData(chatItem, AppPreferences.getInstance().getUserKey());
            newChat.setSubject(subject);
            realm.executeTransaction(r -> r.copyToRealmOrUpdate(newChat));
            // newChat is unmanaged, so the stored copy is queried again; later writes must go to
            // the managed object.
            chatQuery = realm.where(Conversation.class);
            chatQuery.equalTo("chatId", chatItem.getThreadId());
            chatRoom = chatQuery.findFirst();
        }

        RealmQuery<com.cylevel.youchat.message.ChatMessage> messageQuery =
                realm.where(com.cylevel.youchat.message.ChatMessage.class);
        messageQuery.equalTo("uid", chatItem.getId().toString());
        com.cylevel.youchat.message.ChatMessage existingMessage = messageQuery.findFirst();

        if (existingMessage == null) {
            existing = false;
            Conversation finalChatRoom = chatRoom;
            realm.executeTransaction(r -> {
                long currentTime = finalChatRoom.getLastReadTime();
                String archiveId = chatItem.getArchiveId();
                if (incrementUnread) {
                    // The read marker never moves back. Example: stored 500 and archive id "700"
                    // give 700; "300" leaves 500. A null archive id counts as 0; a non-numeric one
                    // throws NumberFormatException here.
                    finalChatRoom.setLastReadTime(Math.max(currentTime, archiveId != null ? Long.valueOf(archiveId) : 0L));
                }

                finalChatRoom.getMessages().add(com.cylevel.youchat.message.ChatMessage.fromDomain(chatItem));
                // The chat's created-at time follows the newest inserted message.
                finalChatRoom.setCreatedAt(chatItem.getDate());
                // The last-message time, unread count and badge change only when the caller asks
                // for it.
                if (updateCounter) {
                    finalChatRoom.setLastMessageTime(chatItem.getDate());
                    finalChatRoom.setUnreadCount(finalChatRoom.getUnreadCount() + 1);
                    updateBadgeCount(r);
                }
            });
        } else if (chatItem.getStatus() == 1000) {
            realm.executeTransaction(r -> existingMessage.setStatus(chatItem.getStatus()));
        } else if (existingMessage.getType() == 1100) {
            realm.executeTransaction(r -> {
                com.cylevel.youchat.message.ChatMessage updated = com.cylevel.youchat.message.ChatMessage.fromDomain(chatItem);
                existingMessage.setRetryCount(updated.getRetryCount());
                existingMessage.getParts().clear();
                for (MucOccupant part : updated.getParts()) {
                    existingMessage.getParts().add(part);
                }
                chatItem.setArchiveId(existingMessage.getBody());
                chatItem.setOutgoing(existingMessage.isStarred());
                chatItem.setDate(existingMessage.getReceivedAt());
                chatItem.setReadDate(existingMessage.getDeliveredAt());
            });
        }

        // The sync is scheduled for every visible item, including duplicates that changed nothing.
        if (!chatItem.isHidden() && chatRoom != null) {
            TaskHolder.getInstance().submit(chatItem.getThreadId(), chatItem, chatRoom.getUnreadCount());
        }
        return existing;
    }
    
    /**
     * The count includes this record itself, so more than one hit means another part uses the same
     * file. Without a local path the answer is false.
     */
    private boolean isAttachmentShared(Realm realm, MessagePart mediaItemRecord) {
        if (mediaItemRecord != null && !TextUtils.isEmpty(mediaItemRecord.getLocalPath())) {
            RealmQuery<MessagePart> query = realm.where(MessagePart.class);
            query.equalTo("localPath", mediaItemRecord.getLocalPath());
            return query.count() > 1;
        }
        return false;
    }
    
    private Realm openRealm() {
        return RealmUtil.getChatRealm();
    }

    /**
     * Looks the room up by roomId and returns null when it is missing. Participants are ordered by
     * the "affiliate" field, ascending.
     */
    public MucScanModel getRoomDetails(Realm realm, String roomId) {
            RealmQuery<Conversation> query = realm.where(Conversation.class);
            query.equalTo("chatId", roomId);
            Conversation conversation = query.findFirst();
            if (conversation == null) {
                return null;
            }
            MucScanModel model = new MucScanModel();
            List<MucMember> participants = new ArrayList<>();
            for (MucOccupant member : conversation.getOccupants().sort("affiliate")) {
                participants.add(MucMember.fromApi(member));
            }
            model.setName(roomId);
            model.setParticipants(participants);
            model.setAvatar(conversation.getSubject());
            model.setEnterable(!conversation.isArchived());
            return model;
    }

    /**
     * Output follows the input order. Unknown uids are skipped, so the list can be shorter than
     * the input. Messages that map to no view model are added as null.
     */
    public List<ChatMessage> getChatsByUids(Realm realm, List<String> messageUids) {
        ArrayList<ChatMessage> chats = new ArrayList<>(messageUids.size());
        for (String uid : messageUids) {
            RealmQuery<com.cylevel.youchat.message.ChatMessage> query =
                    realm.where(com.cylevel.youchat.message.ChatMessage.class);
            query.equalTo("uid", uid);
            com.cylevel.youchat.message.ChatMessage message = query.findFirst();
            if (message != null) {
                chats.add(convertToChatItem(message));
            }
        }
        return chats;
    }

    /**
     * Clears the typing flag on every conversation.
     */
    public void clearOnlineStatus() {
        this.realmExecutor.executeTransaction(realm -> {
            for (Conversation conversation : realm.where(Conversation.class).findAll()) {
                conversation.setTyping(false);
            }
        });
    }

    /**
     * synchronized covers only the posting of the work; the upsert itself runs through
     * realmExecutor.
     */
    public synchronized void saveChat(ChatMessage chatItem, boolean updateCounter, String subject, boolean incrementUnread) {
        this.realmExecutor.postAsync(realm -> upsertChat(realm, chatItem, updateCounter, subject, incrementUnread));
    }

    /**
     * The listener is called on the executor with upsertChat's result: true also covers a skipped
     * save when no chat exists and no subject is given.
     */
    public synchronized void saveChatWithCallback(ChatMessage chatItem, boolean updateCounter, String subject,
                                                  boolean incrementUnread, ChatSaveListener listener) {
        this.realmExecutor.postAsync(realm -> {
            boolean result = upsertChat(realm, chatItem, updateCounter, subject, incrementUnread);
            if (listener != null) {
                listener.onSaved(chatItem, result);
            }
        });
    }

    public interface ChatSaveListener {
        void onSaved(ChatMessage chatMessage, boolean wasExisting);
    }

    public void addRoomParticipant(String roomId, MucMember member) {
        this.realmExecutor.postAsync(new RoomAffiliateSync(this, roomId, member));
    }

    /**
     * The listener receives null when the uid is unknown or the message maps to no view model.
     */
    public synchronized void getChatByUid(String messageUid, ChatLoadListener listener) {
        this.realmExecutor.postAsync(realm -> {
            RealmQuery<com.cylevel.youchat.message.ChatMessage> query =
                    realm.where(com.cylevel.youchat.message.ChatMessage.class);
            query.equalTo("uid", messageUid);
            com.cylevel.youchat.message.ChatMessage chatMessage = query.findFirst();
            ChatMessage chatItem = null;
            if (chatMessage != null) {
                chatItem = convertToChatItem(chatMessage);
            }
            if (listener != null) {
                listener.onLoaded(chatItem);
            }
        });
    }

    public interface ChatLoadListener {
        void onLoaded(ChatMessage chatMessage);
    }

    /**
     * Touches the message only if it belongs to the chat named by the attachment's chat id.
     */
    public void saveLocalChatFile(FileAttachment localFile) {
        this.realmExecutor.executeTransaction(realm -> {
            RealmQuery<Conversation> chatQuery = realm.where(Conversation.class);
            chatQuery.equalTo("chatId", localFile.getThumbnail());
            Conversation chatRoom = chatQuery.findFirst();

            if (chatRoom == null) {
                return;
            }
            RealmQuery<com.cylevel.youchat.message.ChatMessage> messageQuery = chatRoom.getMessages().where();
            messageQuery.equalTo("uid", localFile.getId());

            com.cylevel.youchat.message.ChatMessage existingMessage = messageQuery.findFirst();
            if (existingMessage == null) {
                return;
            }
            AttachmentRecord record = existingMessage.getLocalAttachment();
            if (record != null) {
                // The stored path is replaced only by a path that exists on disk. The fields below
                // are overwritten even when the new values are null.
                if (localFile.getPath() != null)
                    if (new File(localFile.getPath()).exists())
                        record.setFileName(localFile.getPath());
                record.setThumbnailPath(localFile.getCaption());
                record.setDownloadUrl(localFile.getHash());
                record.setFileState(localFile.getState().name());
            } else {
                existingMessage.setLocalAttachment(AttachmentRecord.fromAttachment(localFile));
            }
        });
    }

    /**
     * Posted ahead of queued work. The callback is never invoked when no conversation has this
     * roomId.
     */
    public void getRoomDetailsAsync(String roomId, ResultCallback<MucScanModel> callback) {

        this.realmExecutor.postAsyncAtFront(realm -> {
            RealmQuery<Conversation> query = realm.where(Conversation.class);
            query.equalTo("chatId", roomId);
            Conversation conversation = query.findFirst();
            if (conversation == null) {
                return;
            }
            MucScanModel model = new MucScanModel();
            List<MucMember> members = new ArrayList<>();

            for (MucOccupant member : conversation.getOccupants().sort("affiliate")) {
                MucMember participant = MucMember.fromApi(member);
                members.add(participant);
            }

            model.setName(roomId);
            model.setParticipants(members);
            model.setAvatar(conversation.getSubject());
            model.setEnterable(!conversation.isArchived());

            if (callback != null) {
                callback.onResult(model);
            }
        });

    }

    public void updateRoomSubject(String chatId, Attachment roomDetails) {
        this.realmExecutor.executeTransaction(realm -> {
            RealmQuery<Conversation> query = realm.where(Conversation.class);
            query.equalTo("chatId", chatId);
            Conversation conversation = query.findFirst();
            if (conversation == null) {
                return;
            }
            conversation.setSubject(roomDetails.getNickname());
        });
    }

    public void removeRoomParticipant(String roomId, MucMember participant) {
        this.realmExecutor.postAsync(new ChatAffiliateSync(this, roomId, participant));
    }

    /**
     * The callback receives null for an unknown chat, otherwise a detached copy.
     */
    public void getChatRoomAsync(String chatId, ResultCallback<Conversation> callback) {
        this.realmExecutor.postAsync(realm -> {
            RealmQuery<Conversation> query = realm.where(Conversation.class);
            query.equalTo("chatId", chatId);
            Conversation conversation = query.findFirst();
            if (conversation == null) {
                if (callback != null)
                    callback.onResult(null);
                return;
            }
            if (callback != null)
                if (conversation != null) {
                    // A depth of 0 copies only the conversation's own fields, so the occupants are
                    // attached separately.
                    Conversation localChat = realm.copyFromRealm(conversation, 0);
                    RealmList<MucOccupant> affiliates = new RealmList<>();
                    if (conversation.getOccupants() != null) {
                        affiliates.addAll(conversation.getOccupants());
                    }
                    localChat.setOccupants(affiliates);
                    callback.onResult(localChat);
                }
                else
                    callback.onResult(null);
        });
    }

    /**
     * copyFrom changes managed objects, so the caller must hold a write transaction on realm.
     * Items with no stored message are skipped.
     */
    public void updateMessagesFromChats(Realm realm, List<ChatMessage> list) {
        for (ChatMessage chatItem : list) {

            RealmQuery<com.cylevel.youchat.message.ChatMessage> query =
                    realm.where(com.cylevel.youchat.message.ChatMessage.class);
            query.equalTo("uid", chatItem.getId().toString());

            com.cylevel.youchat.message.ChatMessage existingMessage = query.findFirst();
            if (existingMessage == null) {
                continue;
            }

            com.cylevel.youchat.message.ChatMessage newMessage =
                    com.cylevel.youchat.message.ChatMessage.fromDomain(chatItem);

            existingMessage.copyFrom(newMessage);
        }
    }

    /**
     * Returns a detached copy with no related objects (depth 0), or null for an unknown chat.
     */
    public Conversation findChatRoom(Realm realm, String chatId) {
        RealmQuery<Conversation> query = realm.where(Conversation.class);
        query.equalTo("chatId", chatId);
        Conversation conversation = query.findFirst();
        if (conversation == null) {
            return null;
        }
        return realm.copyFromRealm(conversation, 0);
    }

    /**
     * Removes one message together with its media parts, their files and its local attachment. It
     * then re-syncs the chat and refreshes or cancels its notification.
     */
    public void deleteMessage(String chatId, String messageId) {
        this.realmExecutor.executeTransaction(realm -> {
            RealmQuery<Conversation> chatQuery = realm.where(Conversation.class);
            chatQuery.equalTo("chatId", chatId);
            Conversation chatRoom = chatQuery.findFirst();
            if (chatRoom == null) {
                return;
            }
            RealmQuery<com.cylevel.youchat.message.ChatMessage> messageQuery = chatRoom.getMessages().where();
            messageQuery.equalTo("uid", messageId);
            com.cylevel.youchat.message.ChatMessage chatMessage = messageQuery.findFirst();
            if (chatMessage == null) {
                return;
            }
            // A message with status 4 is not counted as unread, so deleting it leaves the counter
            // unchanged.
            if (chatMessage.getStatus() != 4) {
                chatRoom.setUnreadCount(chatRoom.getUnreadCount() - 1);
                updateBadgeCount(realm);
            }
            RealmList<MessagePart> attachments = chatMessage.getMediaItems();
            if (attachments != null) {
                // Each part goes through deleteMessageAttachment, which keeps files that another
                // part still references.
                for (MessagePart attachment : attachments) {
                    deleteMessageAttachment(attachment.getPartId());
                }
            }
            AttachmentRecord localAttachment = chatMessage.getLocalAttachment();
            if (localAttachment != null) {
                localAttachment.deleteFromRealm();
            }
            chatMessage.deleteFromRealm();
            com.cylevel.youchat.message.ChatMessage lastMessage =
                    chatRoom.getMessages().isEmpty() ? null : chatRoom.getMessages().last();

            TaskHolder.getInstance().submit(chatId, lastMessage == null ? null : ChatMessage.loadFromRealm(lastMessage), chatRoom.getUnreadCount());
            // While unread messages remain, the group notification is reissued silently for the
            // remaining count; otherwise it is cancelled.
            if (chatRoom.getUnreadCount() > 0 && lastMessage != null) {
                NotificationHelper.notifySilentGroupMessages(App.getAppContext(), ChatMessage.loadFromRealm(lastMessage), chatRoom.getUnreadCount(), chatRoom.getRoomName());
            }
            else {
                NotificationHelper.cancelChatNotificationById(App.getAppContext(), chatRoom.getJid());
            }
        });
    }

    /**
     * The realm is closed by try-with-resources; the flag is read before that happens.
     */
    public boolean isRoomActive(String roomId) {
        try (Realm realm = openRealm()) {
            RealmQuery<Conversation> query = realm.where(Conversation.class);
            query.equalTo("chatId", roomId);
            Conversation conversation = query.findFirst();
            if (conversation == null) {
                return false;
            }
            return conversation.isConfirmed();
        }
    }

    /**
     * Affiliation 0 first moves any occupant already at 0 to rank 2; if none exists, the member is
     * added. Example: affiliation 3 archives the room, and 2 or below unarchives it.
     */
    public void syncAffiliates(Realm realm, String chatId, List<MucMember> members) {

        RealmQuery<Conversation> query = realm.where(Conversation.class);
        query.equalTo("chatId", chatId);
        Conversation conversation = query.findFirst();
        if (conversation == null) {
            return;
        }

        RealmList<MucOccupant> existing = conversation.getOccupants();

        for (MucMember member : members) {
            if (member.getAffiliation() == 0) {
                RealmQuery<MucOccupant> affiliateQuery = existing.where();
                affiliateQuery.equalTo("affiliate", 0);
                MucOccupant participant = affiliateQuery.findFirst();
                if (participant != null) {
                    realm.executeTransaction(r -> participant.setAffiliateValue(2));
                } else {
                    existing.add(realm.copyToRealm(MucOccupant.fromMuc(member)));
                }
            }

            RealmQuery<MucOccupant> affiliateQuery = existing.where();
            affiliateQuery.equalTo("jid", member.getJid());
            MucOccupant participant = affiliateQuery.findFirst();
            if (participant == null) {
                return;
            }

            realm.executeTransaction(r -> {
                participant.setAffiliateValue(member.getAffiliation());
                conversation.setArchived(member.getAffiliation() > 2);
            });
        }
    }

    /**
     * clear() only unlinks the old occupants. Adding an unmanaged occupant to a managed RealmList
     * copies it into Realm.
     */
    public void replaceAffiliates(String chatId, List<MucMember> members) {
        this.realmExecutor.executeTransaction(realm -> {
            RealmQuery<Conversation> query = realm.where(Conversation.class);
            query.equalTo("chatId", chatId);
            Conversation conversation = query.findFirst();
            if (conversation == null) {
                return;
            }
            RealmList<MucOccupant> existing = conversation.getOccupants();
            existing.clear();
            for (MucMember member : members) {
                existing.add(MucOccupant.fromMuc(member));
            }
        });
    }

    /**
     * Writes the item's text and summary into the stored quoted-text and raw-payload fields.
     */
    public void updateMessageState(MentionMessage chatItem) {
        this.realmExecutor.executeTransaction(realm -> {
            RealmQuery<com.cylevel.youchat.message.ChatMessage> query =
                    realm.where(com.cylevel.youchat.message.ChatMessage.class);
            query.equalTo("uid", chatItem.getId().toString());

            com.cylevel.youchat.message.ChatMessage existingMessage = query.findFirst();
            if (existingMessage == null) {
                return;
            }

            existingMessage.setQuotedText(chatItem.getText());
            existingMessage.setRawPayload(chatItem.getSummary());
        });
    }

    /**
     * The model's name is matched against chatId, and its avatar field is stored as the subject.
     * Participants are fully replaced; the old ones are only unlinked.
     */
    public void updateRoomInfo(MucScanModel roomInfo) {
        this.realmExecutor.executeTransaction(realm -> {
            RealmQuery<Conversation> query = realm.where(Conversation.class);
            query.equalTo("chatId", roomInfo.getName());
            Conversation conversation = query.findFirst();
            if (conversation == null) {
                return;
            }
            conversation.setSubject(roomInfo.getAvatar());
            Conversation updatedConversation = realm.copyToRealmOrUpdate(conversation);
            RealmList<MucOccupant> affiliates = updatedConversation.getOccupants();

            affiliates.clear();
            for (MucMember member : roomInfo.getParticipants()) {
                MucOccupant participant = MucOccupant.fromMuc(member);
                affiliates.add(participant);
            }
        });
    }

    /**
     * Status only moves forward: stored 2 with incoming 1 is ignored. The chat is found through
     * the message's sender jid. The read marker never decreases, and last activity is set only
     * while it is still 0.
     */
    public void updateUnreadCount(String messageUid, int timestamp, int status) {
        this.realmExecutor.executeTransaction(realm -> {
            RealmQuery<com.cylevel.youchat.message.ChatMessage> messageQuery =
                    realm.where(com.cylevel.youchat.message.ChatMessage.class);
            messageQuery.equalTo("uid", messageUid);
            com.cylevel.youchat.message.ChatMessage chatMessage = messageQuery.findFirst();

            if (chatMessage == null) {
                return;
            }
            if (chatMessage.getStatus() < status) {
                if (status > chatMessage.getStatus()) {
                    chatMessage.setStatus(status);
                }
                RealmQuery<Conversation> chatQuery = realm.where(Conversation.class);
                chatQuery.equalTo("chatId", chatMessage.getSenderJid());
                Conversation conversation = chatQuery.findFirst();
                if (conversation == null) {
                    return;
                }
                conversation.setLastReadTime(Math.max(conversation.getLastReadTime(), timestamp));
                if (conversation.getLastActivity() == null) {
                    conversation.setLastActivity(new Date(timestamp));
                }
            }
        });
    }

    /**
     * The room's public flag, the one the room list fills, written on the main-thread Realm.
     */
    public void setChatMuted(String chatId, boolean muteStatus) {
        RealmThreads.getMainThread().executeTransaction(realm -> {
            RealmQuery<Conversation> query = realm.where(Conversation.class);
            query.equalTo("chatId", chatId);
            Conversation chatRoom = query.findFirst();
            if (chatRoom == null) {
                return;
            }
            chatRoom.setHasDraft(muteStatus);
        });
    }

    /**
     * Written on the main-thread Realm, not on realmExecutor.
     */
    public void setChatHidden(String chatId, boolean hiddenStatus) {
        RealmThreads.getMainThread().executeTransaction(realm -> {
            RealmQuery<Conversation> query = realm.where(Conversation.class);
            query.equalTo("chatId", chatId);
            Conversation chatRoom = query.findFirst();
            if (chatRoom == null) {
                return;
            }
            chatRoom.setArchived(hiddenStatus);
        });
    }

    /**
     * Creates a conversation for each listed room whose roomId is not stored. Every stored group
     * conversation absent from the list is then archived and every listed one unarchived. An empty
     * list therefore archives all groups; one-to-one chats are no rooms and stay as they are.
     */
    public void syncRoomList(List<ChatRoom> rooms) {
        this.realmExecutor.executeTransaction(realm -> {
            for (ChatRoom room : rooms) {
                RealmQuery<Conversation> query = realm.where(Conversation.class);
                query.equalTo("chatId", room.getName());
                Conversation conversation = query.findFirst();
                if (conversation == null) {
                    Conversation newChat = Conversation.fromChat(room);
                    realm.copyToRealmOrUpdate(newChat);
                }
            }
            RealmResults<Conversation> chatRooms = realm.where(Conversation.class).findAll();
            for (Conversation chatRoom : chatRooms) {
                if (!chatRoom.isGroup()) continue;
                boolean isActive = false;
                for (ChatRoom room : rooms) {
                    if (room.getName().equals(chatRoom.getJid()))  {
                        isActive = true;
                        break;
                    }
                }
                if (!isActive) {
                    chatRoom.setArchived(true);
                }
                else {
                    chatRoom.setArchived(false);
                }
            }
        });
    }

    /**
     * Same forward-only status rule as updateUnreadCount. The message must have at least one media
     * item, since get(0) on an empty list throws.
     */
    public void updateMessageStatus(String messageUid, int timestamp, int status, int height) {
        this.realmExecutor.executeTransaction(realm -> {
            RealmQuery<com.cylevel.youchat.message.ChatMessage> query =
                    realm.where(com.cylevel.youchat.message.ChatMessage.class);
            query.equalTo("uid", messageUid);
            com.cylevel.youchat.message.ChatMessage existingMessage = query.findFirst();

            if (existingMessage == null) {
                return;
            }

            if (existingMessage.getStatus() < status) {
                if (status > existingMessage.getStatus()) {
                    existingMessage.setStatus(status);
                }

                MessagePart mediaItem = existingMessage.getMediaItems().get(0);

                if (mediaItem != null) {
                    mediaItem.setHeight(height);
                }

                RealmQuery<Conversation> chatQuery = realm.where(Conversation.class);
                chatQuery.equalTo("chatId", existingMessage.getSenderJid());
                Conversation chatRoom = chatQuery.findFirst();
                if (chatRoom == null) {
                    return;
                }
                chatRoom.setLastReadTime(Math.max(chatRoom.getLastReadTime(), timestamp));

                if (chatRoom.getLastActivity() == null) {
                    chatRoom.setLastActivity(new Date(timestamp));
                }
            }
        });
    }

    public void persistMessage(MediaItem localAttachment) {
        this.realmExecutor.executeTransaction(realm -> realm.copyToRealmOrUpdate(localAttachment.toProto()));
    }

    /**
     * Blocks until the executor returns the result. Returns null when the uid is unknown, when the
     * message maps to no view model, or when the read fails.
     */
    public ChatMessage getMessageByUid(String uid) {
        try {
            return this.realmExecutor.executeAtFront(realm -> {
                RealmQuery<com.cylevel.youchat.message.ChatMessage> query = realm.where(com.cylevel.youchat.message.ChatMessage.class);
                query.equalTo("uid", uid);
                com.cylevel.youchat.message.ChatMessage chatMessage = query.findFirst();
                if (chatMessage != null) {
                    return convertToChatItem(chatMessage);
                }
                return null;
            });
        } catch (ExecutionException | InterruptedException ex) {
            Log.d("MUC_REALM", "Message read failed", ex);
        }
        return null;
    }

    /**
     * An existing room is only unarchived. A new room is a group chat that uses roomName as its
     * jid, starts pinned and starred, and only a new room gets a room sync scheduled.
     */
    public void createOrUpdateRoom(String roomName, String roomDisplayName) {
        this.realmExecutor.executeTransaction(realm -> {
            RealmQuery<Conversation> query = realm.where(Conversation.class);
            query.equalTo("chatId", roomName);
            Conversation chatRoom = query.findFirst();
            if (chatRoom != null) {
                chatRoom.setArchived(false);
            } else {
                Conversation newChat = new Conversation();
                newChat.setJid(roomName);
                newChat.setSubject(roomDisplayName);
                newChat.setGroup(true);
                newChat.setPinned(true);
                newChat.setCreatedAt(new Date());
                newChat.setStarred(true);
                realm.copyToRealmOrUpdate(newChat);
                TaskHolder.getInstance().scheduleRoomSync(realm, roomName);
            }
        });
    }

    /**
     * Only the first media item gets the new path. Messages without media items are left
     * unchanged.
     */
    public void updateAttachmentPath(String messageUid, String attachmentPath) {
        this.realmExecutor.executeTransaction(realm -> {
            RealmQuery<com.cylevel.youchat.message.ChatMessage> query =
                    realm.where(com.cylevel.youchat.message.ChatMessage.class);
            query.equalTo("uid", messageUid);
            com.cylevel.youchat.message.ChatMessage existingMessage = query.findFirst();
            if (existingMessage == null) {
                return;
            }
            RealmList<MessagePart> mediaItems = existingMessage.getMediaItems();
            if (mediaItems.isEmpty()) {
                return;
            }
            MessagePart mediaItem = mediaItems.get(0);
            if (mediaItem == null) {
                return;
            }
            mediaItem.setLocalPath(attachmentPath);
        });
    }

    /**
     * The caller must hold a write transaction. The counter is zeroed before the badge is
     * recomputed, so the new total excludes this chat.
     */
    public void resetUnreadAndUpdateBadge(Realm realm, String chatId) {
        RealmQuery<Conversation> query = realm.where(Conversation.class);
        query.equalTo("chatId", chatId);
        Conversation chatRoom = query.findFirst();
        if (chatRoom == null) {
            return;
        }
        chatRoom.setUnreadCount(0);
        updateBadgeCount(realm);
    }

    /**
     * The archive id is kept in the message body and marks the message as status 2. A non-numeric
     * id keeps the old timestamp, but the body and status are still updated.
     */
    public void updateArchiveId(String chatId, String messageUid, String archiveId) {
        this.realmExecutor.executeTransaction(realm -> {
            RealmQuery<Conversation> chatQuery = realm.where(Conversation.class);
            chatQuery.equalTo("chatId", chatId);
            Conversation chatRoom = chatQuery.findFirst();
            if (chatRoom == null) {
                return;
            }
            RealmQuery<com.cylevel.youchat.message.ChatMessage> messageQuery = chatRoom.getMessages().where();
            messageQuery.equalTo("uid", messageUid);
            com.cylevel.youchat.message.ChatMessage chatMessage = messageQuery.findFirst();
            if (chatMessage == null) {
                return;
            }
            chatMessage.setBody(archiveId);
            try {
                chatMessage.setTimestampMillis(Long.parseLong(archiveId));
            } catch (NumberFormatException e) {
                Log.e("MUC_REALM", "Archive id parse failed", e);
            }
            chatMessage.setStatus(2);
        });
    }

    /**
     * Deletes the chat's attachment records, occupants, messages and the chat itself in one
     * transaction.
     */
    public void deleteChatData(String chatId) {
        this.realmExecutor.executeTransaction(realm -> {
            RealmQuery<Conversation> chatQuery = realm.where(Conversation.class);
            chatQuery.equalTo("chatId", chatId);
            Conversation chatRoom = chatQuery.findFirst();
            if (chatRoom == null) {
                return;
            }
            chatRoom.getOccupants().deleteAllFromRealm();
            chatRoom.getMessages().deleteAllFromRealm();
            chatRoom.deleteFromRealm();

            RealmQuery<AttachmentRecord> attachmentQuery = realm.where(AttachmentRecord.class);
            attachmentQuery.equalTo("chatId", chatId);
            RealmResults<AttachmentRecord> attachments = attachmentQuery.findAll();
            for (int i = 0; i < attachments.size(); i++) {
                AttachmentRecord attachment = attachments.get(i);
                if (attachment != null) {
                    if (!StringUtils.isEmpty(attachment.getFileName())) {
                        FileUtils.deleteFileSafely(attachment.getFileName());
                    }
                }
            }
            attachments.deleteAllFromRealm();
        });
    }

    /**
     * Runs its own transaction on the caller's realm, so the caller must not already be in one.
     */
    public void deleteChatRoom(Realm realm, String chatId) {
        realm.executeTransaction(r -> {
            RealmQuery<Conversation> chatQuery = r.where(Conversation.class);
            chatQuery.equalTo("chatId", chatId);
            Conversation chatRoom = chatQuery.findFirst();
            if (chatRoom == null) {
                return;
            }
            chatRoom.getOccupants().deleteAllFromRealm();
            chatRoom.getMessages().deleteAllFromRealm();
            // Must run before the chat is deleted, because the reset looks the chat up by chatId.
            // The badge total then drops this chat's unread messages.
            resetUnreadAndUpdateBadge(r, chatId);
            chatRoom.deleteFromRealm();

            RealmQuery<AttachmentRecord> attachmentQuery = r.where(AttachmentRecord.class);
            attachmentQuery.equalTo("chatId", chatId);
            RealmResults<AttachmentRecord> attachments = attachmentQuery.findAll();
            for (int i = 0; i < attachments.size(); i++) {
                AttachmentRecord attachment = attachments.get(i);
                if (attachment != null) {
                    if (!StringUtils.isEmpty(attachment.getFileName())) {
                        FileUtils.deleteFileSafely(attachment.getFileName());
                    }
                }
            }
            attachments.deleteAllFromRealm();
        });
    }

    /**
     * Files are removed only when no other part points at the same path. Deleting them from disk
     * is not undone if the transaction later fails.
     */
    public void deleteMessageAttachment(String attachmentId) {

        this.realmExecutor.executeTransaction(realm -> {
            RealmQuery<MessagePart> attachmentQuery = realm.where(MessagePart.class);
            attachmentQuery.equalTo("partId", attachmentId);
            MessagePart attachment = attachmentQuery.findFirst();
            if (attachment == null) {
                return;
            }
            if (!isAttachmentShared(realm, attachment)) {
                deleteAttachmentFiles(attachment);
            }
            removeMessageFromChat(realm, attachmentId, attachment);
        });
    }

    /**
     * The occupant is only unlinked from the room. When the removed jid is the
     * current user, the room is archived and unstarred even if no occupant was found.
     */
    public void removeAffiliate(String chatId, final String participantId) {
        this.realmExecutor.executeTransaction(realm -> {
            RealmQuery<Conversation> chatQuery = realm.where(Conversation.class);
            chatQuery.equalTo("chatId", chatId);
            Conversation chatRoom = chatQuery.findFirst();
            if (chatRoom == null) {
                return;
            }
            RealmList<MucOccupant> affiliates = chatRoom.getOccupants();
            RealmQuery<MucOccupant> query = affiliates.where();
            query.equalTo("jid", participantId);
            MucOccupant participant = query.findFirst();
            if (participant != null) {
                affiliates.remove(participant);
            }
            String userKey = AppPreferences.getInstance().getUserKey();
            if (participantId.equals(userKey)) {
                chatRoom.setArchived(true);
                chatRoom.setStarred(false);
            }
        });
    }

}
