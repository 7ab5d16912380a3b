/*
 * Builds each kind of outgoing chat message (text, sticker, location, contact card, voice, image
 * files, single file, video), stamps it with an archive id from getTimestamp and tags it with the
 * pending reply id. Each message then goes to ChatRepository2 for storage and to the MessagePager
 * for display. MessageSenderBuilder wires in the collaborators and both jids before use. replyTo
 * is shared state: setReplyMessageId stores it, and the next send reads it into setThreadName and
 * clears it. sendPendingAttachments drains the AttachmentRepository by routing each item to
 * sendFiles, sendSingleFile or sendVideo.
 */
package com.cylevel.youchat.messages.paging;

import android.graphics.Bitmap;
import android.util.Log;
import android.widget.Toast;

import com.bumptech.glide.BitmapTypeRequest;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.cylevel.youchat.App;
import com.cylevel.youchat.R;
import com.cylevel.youchat.api.xmpp.packet.extensions.ContactInfo;
import com.cylevel.youchat.chat.ChatRepository2;
import com.cylevel.youchat.chat.attachments.AttachmentItem;
import com.cylevel.youchat.chat.attachments.AttachmentRepository;
import com.cylevel.youchat.chat.attachments.AttachmentRepositoryImpl;
import com.cylevel.youchat.chat.data.local.FileState;
import com.cylevel.youchat.data.chat.ChatMessage;
import com.cylevel.youchat.data.chat.ContactCardMessage;
import com.cylevel.youchat.data.chat.FileAttachment;
import com.cylevel.youchat.data.chat.FileMessage;
import com.cylevel.youchat.data.chat.MediaGroupMessage;
import com.cylevel.youchat.data.chat.MediaItem;
import com.cylevel.youchat.data.chat.MentionMessage;
import com.cylevel.youchat.data.chat.MessageLifetime;
import com.cylevel.youchat.data.chat.StickerMessage;
import com.cylevel.youchat.util.AppPreferences;
import com.cylevel.youchat.util.DeviceUtils;
import com.cylevel.youchat.util.FileUtils;
import com.cylevel.youchat.util.StringUtils;
import com.cylevel.youchat.util.ThreadUtils;
import com.cylevel.youchat.vcard2.VCardRepository;
import com.cylevel.youchat.vcard2.model.Contact;
import app.storage.CacheDirsHolder;
import com.google.android.gms.location.places.Place;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

class MessageSender implements ChatSessionApi {

    private static final String TAG = "g";

    /**
     * Attachments queued for this chat; sendPendingAttachments empties it and getAttachments
     * exposes it.
     */
    private AttachmentRepository pendingMedia;
    private ChatRepository2 store;
    private MessagePager dispatcher;
    private VCardRepository prefs;
    private RequestManager glide;

    /**
     * Passed as the second constructor argument of every message and as the thumbnail value of
     * every media item built here; recipientJid is always the fifth constructor argument.
     */
    private String senderJid;
    private String recipientJid;
    /**
     * Reply target for the next message only: every send method copies it into the thread name and
     * sets it back to null.
     */
    private String replyTo;

    /**
     * Holds a single MessageSender from construction; build returns that same instance without
     * checks, so any collaborator not set stays null.
     */
    static class MessageSenderBuilder {
        private MessageSender sender;

        public MessageSenderBuilder() {
            sender = new MessageSender();
        }

        MessageSenderBuilder setGlide(RequestManager glide) {
            sender.glide = glide;
            return this;
        }

        MessageSenderBuilder setMediaStore(AttachmentRepositoryImpl mediaStore) {
            sender.pendingMedia = mediaStore;
            return this;
        }

        MessageSenderBuilder setStorage(ChatRepository2 storage) {
            sender.store = storage;
            return this;
        }

        MessageSenderBuilder setDispatcher(MessagePager dispatcher) {
            sender.dispatcher = dispatcher;
            return this;
        }

        MessageSenderBuilder setPrefs(VCardRepository prefs) {
            sender.prefs = prefs;
            return this;
        }

        MessageSenderBuilder setIdentity(String local, String remote) {
            sender.senderJid = local;
            sender.recipientJid = remote;
            return this;
        }

        MessageSender build() {
            return sender;
        }

    };

    /**
     * Routes the toast through ThreadUtils.runOnUiThread rather than showing it directly, so
     * callers on other threads can use it.
     */
    private void showToast(int res) {
        ThreadUtils.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(App.getAppContext(), res, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Returns true when the file must be rejected, after showing a toast. The limit is 26214400
     * bytes (25 × 1048576): a 30,000,000-byte file and a 0-byte file both return true. A path that
     * does not exist returns false, because both checks require exists().
     */
    private boolean validateFileSize(String fileName) {
        File file = new File(fileName);
        if (file.exists() && file.length() > 26214400L) {
            showToast(R.string.error_file_size_reached);
            return true;
        }

        if (file.exists() && file.length() == 0L) {
            showToast(R.string.error_file_size_zero);
            return true;
        }

        return false;
    }

    /* 
    * Sending unsent pending MediaItem attached to the chat
    */
    @Override
    public void sendPendingAttachments() {
        // Uses the lifetime of MessageLifetime.LIFETIME_OFF for every item.
        sendPendingAttachments(MessageLifetime.LIFETIME_OFF.getLifetime());
    }

    /**
     * Sends the pending MediaItems attached to the chat, each with the given lifetime,
     * and clears them afterwards.
     *
     * @param lifeTime message lifetime
     */
    @Override
    public void sendPendingAttachments(long lifeTime) {
        List<AttachmentItem> pending = pendingMedia.getItems();

        // With nothing pending the method returns before clear(), so the repository is left
        // untouched.
        if (pending.size() < 1) {
            return;
        }

        for (AttachmentItem media : pending) {
            // The item type picks the send path. Any other value is logged and skipped without its
            // own remove(), but the clear() after the loop still drops it.
            switch (media.getType()) {
                // Only types 400, 900 and 500 are sent. sendFiles and sendVideo take lists, so the
                // path is wrapped in a one-element list. Every path gets the same lifetime. The
                // first item sent consumes any pending reply id.
                case 400:
                    ArrayList<String> cover = new ArrayList<>();
                    cover.add(media.getPath());
                    sendFiles(cover, lifeTime);
                    break;
                case 900:
                    sendSingleFile(media.getPath(), lifeTime);
                    break;
                case 500:
                    List<String> files = new ArrayList<String>();
                    files.add(media.getPath());
                    sendVideo(files, lifeTime);
                    break;
                default:
                    Log.d(TAG, "Unsupported media for preview.");
                    continue;
            }

            // Handled items are removed one by one by id before the final clear().
            pendingMedia.remove(media.getId());
        }

        pendingMedia.clear();
    }

    @Override
    public void sendSticker(com.rockerhieu.emojicon.emoticon.Emoticon emoticon) {
        // The account key from AppPreferences is the fourth constructor argument. Stickers and
        // locations get no lifetime.
        UUID messageId = UUID.randomUUID();
        String localJid = AppPreferences.getInstance().getUserKey();

        ChatMessage<com.rockerhieu.emojicon.emoticon.Emoticon> stickerMessage = new StickerMessage(
                messageId,
                senderJid,
                new Date(),
                localJid,
                this.recipientJid,
                emoticon);

        // The same value serves as the string archive id and the numeric archive number, as in
        // every send method here.
        long archiveId = getTimestamp();

        stickerMessage.setArchiveId(String.valueOf(archiveId));
        stickerMessage.setArchiveNumber(archiveId);
        stickerMessage.setThreadName(replyTo);

        replyTo = null;
        store.saveMessage(stickerMessage);
        dispatcher.addItem(com.cylevel.youchat.message.ChatMessage.fromDomain(stickerMessage));
    }

    @Override
    public void sendLocation(Place location) {
        UUID messageId = UUID.randomUUID();
        String localJid = AppPreferences.getInstance().getUserKey();
        // The location is carried as a one-item media group. The item's thumbnail is set to
        // senderJid and its sender to the message id, the same pattern the other media items use.
        MediaItem mediaItem = new MediaItem(messageId.toString(), location.getLatLng().latitude, location.getLatLng().longitude);
        mediaItem.setThumbnail(senderJid);
        mediaItem.setSender(messageId.toString());

        List<MediaItem> mediaItems = new ArrayList<>();
        mediaItems.add(mediaItem);

        ChatMessage<List<MediaItem>> mediaMessage = new MediaGroupMessage(
                messageId,
                this.senderJid,
                new Date(),
                localJid,
                this.recipientJid,
                mediaItems);

        long archiveId = getTimestamp();

        mediaMessage.setArchiveId(String.valueOf(archiveId));
        mediaMessage.setArchiveNumber(archiveId);

        mediaMessage.setThreadName(replyTo);

        replyTo = null;

        store.saveMessage(mediaMessage);
        dispatcher.addItem(com.cylevel.youchat.message.ChatMessage.fromDomain(mediaMessage));
    }

    @Override
    public void setReplyMessageId(String messageId) {
        replyTo = messageId;
    }

    /**
     * Sends SingleMessage(text) and saves message to storage.
     * SingleMessage put to the adapter.
     *
     * @param text message text
     * @param lifeTime message lifetime
     */
    @Override
    public void sendText(String text, long lifeTime) {
        UUID messageId = UUID.randomUUID();
        String accountJid = AppPreferences.getInstance().getUserKey();
        Date date = new Date();

        MentionMessage singleMessage =
                new MentionMessage(messageId, senderJid, date, accountJid, recipientJid, text);
        // Marks the message as one-to-one before it is stored.
        singleMessage.setGroup(false);

        long archiveId = getTimestamp();

        singleMessage.setArchiveId(String.valueOf(archiveId));
        singleMessage.setArchiveNumber(archiveId);
        singleMessage.setLifetime(lifeTime);
        singleMessage.setThreadName(replyTo);
        replyTo = null;

        store.saveMessage(singleMessage);
        
        dispatcher.addItem(com.cylevel.youchat.message.ChatMessage.fromDomain(singleMessage));
    }

    /**
     * Sends each file as a separate media message and saves it to storage,
     * after copying the file into the cache directory.
     *
     * @param fileNameses paths of the files to send
     * @param lifeTime message lifetime
     */
    public void sendFiles(final List<String> fileNameses, long lifeTime) {
        // The reply id is read once before the loop, so every file in the list gets the same
        // thread name. The field is cleared even if every file is then skipped.
        final String fromJid = AppPreferences.getInstance().getUserKey();
        final String orginMessageId = replyTo;
        replyTo = null;

        for (final String filename : fileNameses) {
            final UUID messageId = UUID.randomUUID();
            final List<MediaItem> value = new ArrayList<>();
            final UUID thumbnailId = UUID.randomUUID();
            // Starts with the original path as its mime type; this is overwritten with the cache
            // copy's path once the copy exists.
            final MediaItem media = new MediaItem(thumbnailId.toString(), MediaItem.TYPE_IMAGE, "", "");
            media.setMimeType(filename);
            media.setThumbnail(senderJid);
            media.setSender(messageId.toString());
            media.setKind(2);

            // A file name without a dot is skipped with a toast: "photo" is rejected, while
            // "photo.jpg" gives n = 5 and continues. The extension itself is not checked.
            String type = new File(filename).getName();
            int n = type.lastIndexOf('.');

            if (n == -1) {
                showToast(R.string.error_unsupported_file_type);
                continue;
            }

            // The cache copy gets a random UUID name with no extension. Caption and mime type both
            // point at it from here on.
            String name = CacheDirsHolder.getInstance().getCachePath(UUID.randomUUID().toString());
            FileUtils.copyFile(filename, name);
            media.setCaption(name);
            // the copy is what gets uploaded: the queue deletes an edited original once sent
            media.setMimeType(name);
            value.add(media);

            Date date = new Date();
            final ChatMessage<List<MediaItem>> message = new MediaGroupMessage(
                    messageId,
                    senderJid,
                    date,
                    fromJid,
                    recipientJid,
                    value);

            // Status 0 is set on file and video media messages; the other send methods leave it
            // unset.
            message.setStatus(0);

            long archiveId = getTimestamp();

            message.setArchiveId(String.valueOf(archiveId));
            message.setArchiveNumber(archiveId);
            message.setLifetime(lifeTime);
            message.setThreadName(orginMessageId);

            // The message reaches the pager before the storage call below, whichever branch is
            // taken.
            dispatcher.addItem(com.cylevel.youchat.message.ChatMessage.fromDomain(message));

            // Measures the cache copy. Above 1000000 bytes the message goes to
            // store.removeMessage; otherwise it goes to saveMessage. A 1,500,000-byte copy takes
            // the first path, and an 800,000-byte or missing copy takes the second.
            File file = new File(media.getCaption());
            if (file.exists() && file.length() > 1000000L) {
                store.removeMessage(message);
            }
            else {
                store.saveMessage(message);
            }
        }
    }

    /**
     * Returns the id of the message the next one replies to
     */
    @Override
    public String getReplyMessageId() {
        return replyTo;
    }

    @Override
    public void sendContactCard(String contactJid) {
        // A jid with no vCard contact falls back to its local part for the display name.
        Contact contact = prefs.getContact(contactJid);
        String name = contact != null ? contact.getDisplayName() : StringUtils.getLocalPart(org.jxmpp.util.XmppStringUtils.parseLocalpart(contactJid));
        String fromJid = AppPreferences.getInstance().getUserKey();
        // The card carries only the contact's local part and the resolved name.
        ContactInfo info = new ContactInfo(org.jxmpp.util.XmppStringUtils.parseLocalpart(contactJid), name);

        UUID messageId = UUID.randomUUID();

        ContactCardMessage vCardMessage = new ContactCardMessage(
                messageId,
                this.senderJid,
                new Date(),
                fromJid,
                this.recipientJid,
                info);

        long archiveId = getTimestamp();

        vCardMessage.setArchiveId(String.valueOf(archiveId));
        vCardMessage.setArchiveNumber(archiveId);
        vCardMessage.setThreadName(replyTo);
        replyTo = null;

        dispatcher.addItem(com.cylevel.youchat.message.ChatMessage.fromDomain(vCardMessage));

        store.saveMessage(vCardMessage);
    }

    /**
     * Sends a single file. The file is copied into the cache and the message
     * saved on the app handler.
     *
     * @param fileName path of the file to send
     * @param lifeTime message lifetime
     */
    public void sendSingleFile(final String fileName, long lifeTime) {
        // A rejected file returns before replyTo is read, so the reply id stays pending for the
        // next message.
        if (validateFileSize(fileName)) {
            return;
        }

        // One fresh UUID is both the attachment's remote id and the message id.
        final FileAttachment attachment = FileAttachment.fromFile(fileName);
        UUID fileId = UUID.randomUUID();
        attachment.setRemoteId(fileId.toString());

        String sender = AppPreferences.getInstance().getUserKey();

        attachment.setThumbnail(senderJid);
        attachment.setDescription(sender);

        Date date = new Date();

        // Reads the same AppPreferences key as sender above; it is used as the account argument.
        String accountJid = AppPreferences.getInstance().getUserKey();
        attachment.setDate(date);
        final FileMessage message = new FileMessage(
                fileId,
                senderJid,
                date,
                accountJid,
                recipientJid,
                attachment);
        // Set to UPLOADING before the message is shown or stored.
        attachment.setState(FileState.UPLOADING);

        long archiveId = getTimestamp();

        message.setArchiveId(String.valueOf(archiveId));
        message.setArchiveNumber(archiveId);
        message.setLifetime(lifeTime);
        message.setThreadName(replyTo);
        // Cleared before the extension check, so a file without a dot still uses up the reply id.
        replyTo = null;

        final String name = attachment.getFileName();
        // substring(dot) keeps the dot: "report.pdf" gives dot = 6 and the extension ".pdf", so
        // the copy is named with a UUID plus ".pdf".
        final int dot = name.lastIndexOf('.');

        if (dot == -1) {
            showToast(R.string.error_unsupported_file_type);
        }
        else {
            // Copying the file and saving the message run later on the primary handler. The saved
            // message therefore already points its source URL at the copy.
            App.getPrimaryHandler().post(new Runnable() {
                @Override
                public void run() {
                    String extension = name.substring(dot);
                    String tempName = CacheDirsHolder.getInstance().getFilePath(UUID.randomUUID() + extension);
                    FileUtils.copyFile(attachment.getPath(), tempName);
                    attachment.setSourceUrl(tempName);
                    store.saveMessage(message);
                }
            });

            // Runs right after posting, so the pager shows the message before the copy or the save
            // has happened.
            dispatcher.addItem(com.cylevel.youchat.message.ChatMessage.fromDomain(message));
        }

    }

    /**
     * Sends the first video of the list; the message is shown and updated
     * once its thumbnail has been saved.
     *
     * @param fileNameses paths of the videos
     * @param lifeTime message lifetime
     */
    public void sendVideo(List<String> fileNameses, long lifeTime) {
        UUID messageId = UUID.randomUUID();
        String localJid = AppPreferences.getInstance().getUserKey();

        final List<MediaItem> value = new ArrayList<>();
        final String orginMessageId = replyTo;
        replyTo = null;

        // Only the first path is used and any others are ignored. An empty list sends nothing, yet
        // replyTo has already been cleared.
        if (fileNameses.size() >= 1) {

            UUID thumbnailId = UUID.randomUUID();
            final MediaItem media = new MediaItem(thumbnailId.toString(), MediaItem.TYPE_VIDEO, "", "");
            media.setMimeType(fileNameses.get(0));
            media.setThumbnail(senderJid);
            media.setSender(messageId.toString());
            media.setKind(2);

            // A name without a dot gets a toast and nothing is shown or stored.
            String type = new File(fileNameses.get(0)).getName();
            int n = type.lastIndexOf('.');

            if (n == -1) {
                showToast(R.string.error_unsupported_file_type);
            }
            else {
                value.add(media);

                Date date = new Date();
                final MediaGroupMessage message = new MediaGroupMessage(
                        messageId,
                        senderJid,
                        date,
                        localJid,
                        recipientJid,
                        value);

                message.setStatus(0);

                long archiveId = getTimestamp();

                message.setArchiveId(String.valueOf(archiveId));
                message.setArchiveNumber(archiveId);
                message.setLifetime(lifeTime);
                message.setThreadName(orginMessageId);

                // Glide loads the video path, held in the mime type, as a Bitmap sized 170×110 dp,
                // caching the transformed result on disk.
                BitmapTypeRequest<String> load = glide.load(media.getMimeType()).asBitmap();
                load.diskCacheStrategy(DiskCacheStrategy.RESULT);
                load.into(new SimpleTarget<Bitmap>((int) DeviceUtils.dpToPx(170.0F),
                        (int) DeviceUtils.dpToPx(110.0F)) {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        // The thumbnail is written as JPEG under the media id. Only if that save
                        // succeeds is the message shown and queued; if the load or the save fails,
                        // the video message never appears.
                        String thumbnailPath = CacheDirsHolder.getInstance().getThumbnailPath(media.getId());
                        if (FileUtils.saveBitmap(resource, Bitmap.CompressFormat.JPEG, thumbnailPath)) {
                            media.setDisplayName(thumbnailPath);
                            dispatcher.addItem(com.cylevel.youchat.message.ChatMessage.fromDomain(message));

                            // Queued through the video copy, which then sends it.
                            store.saveToStore(message);
                        }
                    }
                });

            }

        }
    }

    @Override
    public AttachmentRepository getAttachments() {
        return pendingMedia;
    }

    /**
     * Sends a voice message carrying the recording's path.
     *
     * @param path path of the recording to send
     */
    @Override
    public void sendVoice(String path) {
        // No size check or cache copy here: the recording's own path becomes the mime type. No
        // lifetime is set.
        UUID messageId = UUID.randomUUID();
        String localJid = AppPreferences.getInstance().getUserKey();

        UUID thumbnailId = UUID.randomUUID();
        List<MediaItem> value = new ArrayList<>();

        final MediaItem media = new MediaItem(thumbnailId.toString(), MediaItem.TYPE_VOICE, "", "");
        media.setMimeType(path);
        media.setThumbnail(senderJid);
        media.setKind(2);
        media.setSender(messageId.toString());
        value.add(media);

        Date date = new Date();
        ChatMessage<List<MediaItem>> message = new MediaGroupMessage(
                messageId,
                senderJid,
                date,
                localJid,
                recipientJid,
                value);

        long archiveId = getTimestamp();

        message.setArchiveId(String.valueOf(archiveId));
        message.setArchiveNumber(archiveId);
        message.setThreadName(replyTo);
        replyTo = null;

        dispatcher.addItem(com.cylevel.youchat.message.ChatMessage.fromDomain(message));

        store.saveMessage(message);
    }

    @Override
    public long getTimestamp() {
        // milliseconds scaled by 1000 plus a nano-time offset, so ids created in the same millisecond differ
        long timeMillisMultipiedBy1000 = System.currentTimeMillis() * 1000L;
        // nanoTime can be negative, so the offset ranges from -999 to 999. With currentTimeMillis
        // 5 and a nanoTime ending in 123, the result is 5000 + 123 = 5123. Two calls in one
        // millisecond differ only if their nanoTime values differ modulo 1000.
        long trackNonce = System.nanoTime() % 1000L;
        return timeMillisMultipiedBy1000 + trackNonce;
    }

}
