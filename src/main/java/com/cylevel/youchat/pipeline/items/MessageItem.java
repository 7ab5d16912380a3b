/*
 * Holds the fields shared by every chat message sent through the WorkManager pipeline, and the
 * string keys under which they travel in Data. A subclass builds an item from a ChatMessage
 * through the typed constructor, then writes it with writeWorkData followed by its own fields.
 * createFromWorkData rebuilds an item by reading message_type and calling that subclass's
 * fromWorkData, which calls readWorkData before reading its own keys. getWorkerClass and
 * getUniqueKey supply defaults that media subclasses override.
 */
package com.cylevel.youchat.pipeline.items;

import androidx.work.Data;
import androidx.work.ListenableWorker;

import com.cylevel.youchat.data.chat.ChatMessage;
import com.cylevel.youchat.messenger.data.stanzaFactory.ChatType;
import com.cylevel.youchat.messenger.data.stanzaFactory.MessageType;
import com.cylevel.youchat.messenger.domain.workers.PipelineItem;
import com.cylevel.youchat.messenger.domain.workers.PipelineItemType;
import com.cylevel.youchat.messenger.domain.workers.PrivateMessageSendWorker;

import org.jivesoftware.smack.packet.Stanza;

public abstract class MessageItem<T extends ChatMessage> implements PipelineItem {
    /**
     * These keys are shared by writeWorkData, readWorkData and the subclasses, so renaming one
     * stops Data written under the old name from being read back.
     */
    public static String messageTypeKey = "message_type";
    public static String fromKey = "from";
    public static String toKey = "to";
    static String idKey = "id";
    static String chatIdKey = "chat_id";
    static String dateKey = "date";
    static String lifetimeKey = "lifetime";
    public static String chatItemKey = "chat_item";
    public static String threadIdKey = "thread_id";

    public static String textKey = "text";
    public static String textLegacyKey = "text_legacy";

    static String contactNameKey = "contact_name";
    static String contactLocalJidKey = "contact_local_jid";

    static String stickerIdKey = "sticker_id";

    static String latitudeKey = "latitude";
    static String longitudeKey = "longitude";

    /**
     * Media and file keys. Subclasses reuse pathKey and urlKey for contents taken from different
     * source fields.
     */
    static String mediaIdKey = "mediaId";
    static String pathKey = "path";
    static String urlKey = "url";
    static String fileExtensionKey = "file_extension";
    static String fileNameKey = "file_name";
    static String fileSizeKey = "file_size";
    static String fileTokenKey = "file_token";

    /**
     * Filled and saved only through readWorkData and writeWorkData, so a field added here needs a
     * key in both.
     */
    protected MessageType messageType;
    protected String from;
    protected String to;
    protected String id;
    protected String chatId;
    protected long date;
    /**
     * CompressImageItem and ImageMessageItem declare their own field of the same name, which hides
     * this one.
     */
    protected long lifetime;
    protected ChatType chatType;
    protected String threadId;

    public MessageItem() {

    }

    public MessageItem(T message) {

        // MessageType and ChatType are both derived from the message itself.
        this.messageType = MessageType.valueOf(message);
        this.from = message.getSender();
        this.to = message.getRecipient();
        this.id = message.getId().toString();
        // chatId takes the message's thread id, while threadId takes its thread name.
        this.chatId = message.getThreadId();
        this.date = message.getDate().getTime();
        this.chatType = ChatType.valueOf(message);
        this.lifetime = message.getLifetime();
        this.threadId = message.getThreadName();
    }

    @Override
    public String getUniqueKey() {
        return to;
    }

    @SuppressWarnings("unchecked")
    public static <T extends PipelineItem> T createFromWorkData(Data data) {
        String key =messageTypeKey;

        MessageType type = MessageType.valueOf(data.getString(key));
        switch (type) {
            case TEXT:
                return (T) TextMessageItem.fromWorkData(data);
            case IMAGE:
                return (T) ImageMessageItem.fromWorkData(data);
            case VIDEO:
                return (T) VideoMessageItem.fromWorkData(data);
            case STICKER:
                return (T) StickerMessageItem.fromWorkData(data);
            case AUDIO:
                return (T) AudioMessageItem.fromWorkData(data);
            case CONTACT:
                return (T) ContactMessageItem.fromWorkData(data);
            case FILE:
                return (T) FileMessageItem.fromWorkData(data);
            case LOCATION:
                return (T) LocationMessageItem.fromWorkData(data);
            default:
                throw new IllegalArgumentException("Unsupported message type");
        }
    }

    /**
     * Must run before a subclass reads its own keys, because it fills the fields those subclasses
     * build on. MessageType.valueOf throws if message_type is missing or unknown. chat_item must
     * hold a name written by writeWorkData.
     */
    protected void readWorkData(Data data) {

        messageType = MessageType.valueOf(data.getString(messageTypeKey));
        from = data.getString(fromKey);
        to = data.getString(toKey);
        id = data.getString(idKey);
        chatId = data.getString(chatIdKey);
        date = data.getLong(dateKey, 0);
        lifetime = data.getLong(lifetimeKey, 0);
        chatType = ChatType.valueOf(data.getString(chatItemKey));
        threadId = data.getString(threadIdKey);
    }

    /**
     * Marks the Data as a MESSAGE_SEND item under itemType and writes every base field.
     * messageType and chatType must be non-null, since their names are taken. It returns the same
     * builder, which subclasses extend and then build.
     */
    protected Data.Builder writeWorkData(Data.Builder builder) {

        builder.putString("itemType", PipelineItemType.MESSAGE_SEND.name());
        builder.putString(messageTypeKey, messageType.name());
        builder.putString(fromKey, from);
        builder.putString(toKey, to);
        builder.putString(idKey, id);
        builder.putString(chatIdKey, chatId);
        builder.putLong(dateKey, date);
        builder.putLong(lifetimeKey, lifetime);
        builder.putString(chatItemKey, chatType.name());
        builder.putString(threadIdKey, threadId);



        return builder;
    }

    @Override
    public Stanza toStanza() {
        return null;
    }

    /**
     * Default for items that need no upload step. Upload-capable and compression subclasses
     * override it.
     */
    @Override
    public <T extends Class<? extends ListenableWorker>> T getWorkerClass() {
        return (T) PrivateMessageSendWorker.class;
    }

    public String getChatId() {
        return chatId;
    }

    public ChatType getChatType() {
        return chatType;
    }

    public String getId() {
        return id;
    }

    public long getLifetime() {
        return lifetime;
    }

    public long getDate() {
        return date;
    }

    /**
     * Returns the same to value that getUniqueKey builds on.
     */
    public String getRecipient() {
        return to;
    }
}
