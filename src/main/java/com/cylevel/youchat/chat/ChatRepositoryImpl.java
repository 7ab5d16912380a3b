package com.cylevel.youchat.chat;

import com.cylevel.youchat.ServiceLocator;
import com.cylevel.youchat.chat.data.local.AttachmentRecord;
import com.cylevel.youchat.data.chat.ChatMessage;
import com.cylevel.youchat.data.chat.FileAttachment;
import com.cylevel.youchat.data.chat.MediaItem;
import com.cylevel.youchat.data.chat.MentionMessage;
import com.cylevel.youchat.message.Conversation;
import com.cylevel.youchat.message.MessagePart;
import com.cylevel.youchat.realmthread.DefaultRealmThread;
import com.cylevel.youchat.realmthread.RealmConsumer;
import com.cylevel.youchat.realmthread.RealmFunction;
import com.cylevel.youchat.roster.task.TaskHolder;
import com.cylevel.youchat.util.AppPreferences;

import io.realm.Realm;
import io.realm.RealmList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

/**
 * The message store of the one-to-one chats, in the chat realm: one Conversation per chat (its id,
 * the other party's jid as room name, unread counter, messages) and the chat's stored messages.
 * Calls without a realm argument run on the realm thread, in order; listeners are called there.
 */
public class ChatRepositoryImpl implements MessageStore {

    private final DefaultRealmThread realmThread;
    private final Map<String, MessageListener> chatListeners = new ConcurrentHashMap<>();

    public ChatRepositoryImpl(DefaultRealmThread realmThread) {
        this.realmThread = realmThread;
    }

    @Override
    public List<ChatMessage> findMessages(Realm realm, List<String> ids) {
        List<ChatMessage> result = new ArrayList<>();
        for (String id : ids) {
            com.cylevel.youchat.message.ChatMessage stored = findMessage(realm, id);
            ChatMessage message = stored == null ? null : toDomain(stored);
            if (message != null) {
                result.add(message);
            }
        }
        return result;
    }

    /**
     * An uploaded media item's url (MediaItem.url is the part's caption).
     */
    @Override
    public void setFileUrl(final String fileId, final String fileUrl) {
        inTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                MessagePart part = realm.where(MessagePart.class).equalTo("partId", fileId).findFirst();
                if (part != null) {
                    part.setCaption(fileUrl);
                }
            }
        });
    }

    /**
     * A message of the chat was deleted (by its sender, or its lifetime ended): it is removed.
     */
    @Override
    public void setThumbnailPath(final String chatId, final String messageId) {
        inTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                com.cylevel.youchat.message.ChatMessage stored = findMessage(realm, messageId);
                if (stored != null) {
                    delete(stored);
                }
            }
        });
    }

    /**
     * Stores a message, merging it into the stored copy when there is one. The listener gets the
     * stored message and whether it was stored before.
     */
    @Override
    public void updateMessage(final ChatMessage message, final boolean postUpdateIfCORResult, final MessageUpdateListener listener) {
        realmThread.postAsync(new RealmConsumer() {
            @Override
            public void accept(Realm realm) {
                final boolean[] existed = new boolean[1];
                final com.cylevel.youchat.message.ChatMessage[] stored = new com.cylevel.youchat.message.ChatMessage[1];
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm r) {
                        existed[0] = findMessage(r, message.getId().toString()) != null;
                        stored[0] = save(r, message);
                    }
                });
                // a new message (a received one too) moves its chat up the chat list
                if (!existed[0]) {
                    TaskHolder.getInstance().submit(message.getThreadId(), message, 0);
                }
                if (listener != null) {
                    ChatMessage result = toDomain(stored[0]);
                    if (result == null) {
                        result = message;
                    } else {
                        result.setOutgoing(message.isOutgoing());
                        result.setLifetime(message.getLifetime());
                    }
                    listener.onUpdated(result, existed[0]);
                }
            }
        });
    }

    @Override
    public void saveAll(Realm realm, List<ChatMessage> messages) {
        for (ChatMessage message : messages) {
            save(realm, message);
        }
    }

    /**
     * Deletes one media part (an image of a group); a message left without parts goes too.
     */
    @Override
    public void deleteById(Realm realm, String id) {
        MessagePart part = realm.where(MessagePart.class).equalTo("partId", id).findFirst();
        if (part == null) {
            return;
        }
        com.cylevel.youchat.message.ChatMessage owner = findMessage(realm, part.getFileName());
        part.deleteFromRealm();
        if (owner != null && owner.getMediaItems().isEmpty()) {
            delete(owner);
        }
    }

    /**
     * The server archived a sent message: its archive id is recorded (as text and as number).
     */
    @Override
    public String findMessageId(Realm realm, String messageId, long archiveId) {
        com.cylevel.youchat.message.ChatMessage stored = findMessage(realm, messageId);
        if (stored == null) {
            return null;
        }
        stored.setBody(String.valueOf(archiveId));
        stored.setTimestampMillis(archiveId);
        return stored.getMessageId();
    }

    /**
     * A media item changed (its local file, thumbnail, size...): the stored part takes its values.
     */
    @Override
    public void saveUser(final MediaItem item) {
        inTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                MessagePart part = realm.where(MessagePart.class).equalTo("partId", item.getId()).findFirst();
                if (part == null) {
                    return;
                }
                MessagePart values = item.toProto();
                part.setMediaUrl(values.getMediaUrl());
                part.setWidth(values.getWidth());
                part.setHeight(values.getHeight());
                part.setCaption(values.getCaption());
                part.setThumbnailUrl(values.getThumbnailUrl());
                part.setLocalPath(values.getLocalPath());
                part.setDescription(values.getDescription());
                part.setLatitude(values.getLatitude());
                part.setLongitude(values.getLongitude());
            }
        });
    }

    /**
     * A translation (or its progress or failure) of a text message.
     */
    @Override
    public void saveTextMessage(final MentionMessage message) {
        inTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                com.cylevel.youchat.message.ChatMessage stored = findMessage(realm, message.getId().toString());
                if (stored == null) {
                    return;
                }
                stored.setQuotedText(message.getText());
                stored.setRawPayload(message.getSummary());
                stored.setPriority(message.isTranslating() ? 1 : message.isTranslationFailed() ? 1000 : 0);
            }
        });
    }

    /**
     * A file attachment's new state (downloaded, failed, its local path...).
     */
    @Override
    public void saveThread(final FileAttachment attachment) {
        inTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                com.cylevel.youchat.message.ChatMessage stored = findMessage(realm, attachment.getRemoteId());
                if (stored == null) {
                    return;
                }
                AttachmentRecord record = AttachmentRecord.fromAttachment(attachment);
                if (stored.getLocalAttachment() == null) {
                    stored.setLocalAttachment(realm.copyToRealm(record));
                } else {
                    stored.getLocalAttachment().copyFrom(record);
                    stored.getLocalAttachment().realmSet$localPath(record.getLocalPath());
                }
            }
        });
    }

    /**
     * Makes sure the chat with jid has its conversation (a draft was written before any message).
     */
    @Override
    public void markAsRead(final String chatId, final String jid) {
        inTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                if (findConversation(realm, chatId) == null) {
                    Conversation conversation = Conversation.create(chatId, jid);
                    conversation.setRoomName(jid);
                    realm.copyToRealm(conversation);
                }
            }
        });
    }

    /**
     * The local file of a media item (MediaItem.path is the part's thumbnail url).
     */
    @Override
    public void updateLocalPath(final String partId, final String path) {
        inTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                MessagePart part = realm.where(MessagePart.class).equalTo("partId", partId).findFirst();
                if (part != null) {
                    part.setThumbnailUrl(path);
                }
            }
        });
    }

    /**
     * A message's delivery status. An archive id, when given, is recorded too.
     */
    @Override
    public void updateStatus(final String messageId, final long archiveId, final int status) {
        inTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                com.cylevel.youchat.message.ChatMessage stored = findMessage(realm, messageId);
                if (stored == null) {
                    return;
                }
                stored.setStatus(status);
                if (archiveId > 0) {
                    stored.setBody(String.valueOf(archiveId));
                    stored.setTimestampMillis(archiveId);
                }
            }
        });
    }

    /**
     * Moves a message from one status to another (1000 to 1001 for a file too large to send), only
     * when it still has the first.
     */
    @Override
    public void updateProgress(final String messageId, long fileSize, final int fromStatus, final int toStatus) {
        inTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                com.cylevel.youchat.message.ChatMessage stored = findMessage(realm, messageId);
                if (stored != null && stored.getStatus() == fromStatus) {
                    stored.setStatus(toStatus);
                }
            }
        });
    }

    /**
     * The chat is shown: its unread counter goes to 0. The listener is kept for the chat.
     */
    @Override
    public void addListener(final String chatId, MessageListener listener) {
        chatListeners.put(chatId, listener);
        inTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                Conversation conversation = findConversation(realm, chatId);
                if (conversation != null) {
                    conversation.setUnreadCount(0);
                }
            }
        });
    }

    /**
     * The unread counter of the chat with jid.
     */
    @Override
    public void addTimestampListener(final String jid, final TimestampCallback<Long> callback) {
        realmThread.postAsync(new RealmConsumer() {
            @Override
            public void accept(Realm realm) {
                Conversation conversation = realm.where(Conversation.class).equalTo("roomName", jid).findFirst();
                callback.onResult(conversation == null ? 1L : (long) conversation.getUnreadCount());
            }
        });
    }

    /**
     * The stored message of that id (null when there is none), once the calls before are done.
     */
    @Override
    public void addMessageListener(final String messageId, final MessageCallback listener) {
        realmThread.postAsync(new RealmConsumer() {
            @Override
            public void accept(Realm realm) {
                com.cylevel.youchat.message.ChatMessage stored = findMessage(realm, messageId);
                listener.onMessage(stored == null ? null : toDomain(stored));
            }
        });
    }

    /**
     * Jid to chat id of every stored one-to-one chat, so chats keep their ids across restarts.
     */
    @Override
    public HashMap<String, String> getMessageIndex() {
        try {
            return realmThread.execute(new RealmFunction<HashMap<String, String>>() {
                @Override
                public HashMap<String, String> apply(Realm realm) {
                    HashMap<String, String> index = new HashMap<>();
                    for (Conversation conversation : realm.where(Conversation.class).equalTo("isGroupChat", false).findAll()) {
                        if (conversation.getRoomName() != null) {
                            index.put(conversation.getRoomName(), conversation.getJid());
                        }
                    }
                    return index;
                }
            });
        } catch (InterruptedException | ExecutionException e) {
            return new HashMap<>();
        }
    }

    private void inTransaction(final Realm.Transaction transaction) {
        realmThread.postAsync(new RealmConsumer() {
            @Override
            public void accept(Realm realm) {
                realm.executeTransaction(transaction);
            }
        });
    }

    private static com.cylevel.youchat.message.ChatMessage findMessage(Realm realm, String messageId) {
        return realm.where(com.cylevel.youchat.message.ChatMessage.class).equalTo("uid", messageId).findFirst();
    }

    private static Conversation findConversation(Realm realm, String chatId) {
        return realm.where(Conversation.class).equalTo("chatId", chatId).findFirst();
    }

    private static ChatMessage toDomain(com.cylevel.youchat.message.ChatMessage stored) {
        return ServiceLocator.getMessageMapper().toMessage(stored);
    }

    private static void delete(com.cylevel.youchat.message.ChatMessage stored) {
        if (stored.getMediaItems() != null) {
            stored.getMediaItems().deleteAllFromRealm();
        }
        if (stored.getLocalAttachment() != null) {
            stored.getLocalAttachment().deleteFromRealm();
        }
        stored.deleteFromRealm();
    }

    /**
     * Inserts or merges one message inside the caller's transaction, and keeps its conversation up
     * to date: created on the first message, its last activity, and one more unread message for
     * each new message from the other party.
     */
    private static com.cylevel.youchat.message.ChatMessage save(Realm realm, ChatMessage message) {
        com.cylevel.youchat.message.ChatMessage row = com.cylevel.youchat.message.ChatMessage.fromDomain(message);
        com.cylevel.youchat.message.ChatMessage existing = findMessage(realm, row.getMessageId());
        if (existing != null) {
            existing.copyFrom(row);
            return existing;
        }
        String userJid = AppPreferences.getInstance().getUserKey();
        Conversation conversation = findConversation(realm, message.getThreadId());
        if (conversation == null) {
            Conversation created = Conversation.fromData(message, userJid);
            created.setRoomName(created.getStatus());
            created.setMessages(new RealmList<com.cylevel.youchat.message.ChatMessage>());
            conversation = realm.copyToRealm(created);
        }
        com.cylevel.youchat.message.ChatMessage stored = realm.copyToRealm(row);
        conversation.getMessages().add(stored);
        if (!message.isHidden()) {
            conversation.setLastActivity(message.getDate());
            conversation.setLastMessageTime(message.getDate());
            if (!userJid.equals(message.getSender())) {
                conversation.setUnreadCount(conversation.getUnreadCount() + 1);
            }
        }
        return stored;
    }
}
