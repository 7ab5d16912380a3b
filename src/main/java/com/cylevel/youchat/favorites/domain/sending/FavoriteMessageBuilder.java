/*
 * Turns a stored favorite, looked up by id, into an outgoing chat message of the matching kind: a
 * media-group message for audio, image, video and location, a file message, or a mention message
 * for text. The sender key and date are fixed when the builder is made. The caller must call
 * setJid and then resolveRecipient before build, because resolveRecipient reads jid and every
 * create method puts toJid into the message. Each message takes its archive id and archive number
 * from one createTimestamp value.
 */
package com.cylevel.youchat.favorites.domain.sending;

import app.storage.CacheDirsHolder;

import com.cylevel.youchat.App;
import com.cylevel.youchat.ServiceLocator;
import com.cylevel.youchat.data.chat.ChatMessage;
import com.cylevel.youchat.data.chat.FileAttachment;
import com.cylevel.youchat.data.chat.FileMessage;
import com.cylevel.youchat.data.chat.MediaGroupMessage;
import com.cylevel.youchat.data.chat.MediaItem;
import com.cylevel.youchat.data.chat.MentionMessage;
import com.cylevel.youchat.favorites.data.FavoritesServiceFactory;
import com.cylevel.youchat.favorites.domain.Favorite;
import com.cylevel.youchat.favorites.domain.FavoriteItemType;
import com.cylevel.youchat.util.AppPreferences;
import com.cylevel.youchat.util.FileUtils;
import com.cylevel.youchat.util.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class FavoriteMessageBuilder {

    /**
     * Captured once in the constructor, so every message built by this instance carries the same
     * date.
     */
    private Date date;

    private String senderJid;

    private String toJid;

    /**
     * Set by setJid; it is passed to each message alongside the resolved toJid.
     */
    private String jid;

    private String favoriteId;

    public FavoriteMessageBuilder(String favoriteId) {
        this.favoriteId = favoriteId;
        this.date = new Date();
        this.senderJid = AppPreferences.getInstance().getUserKey();
    }

    public void resolveRecipient() {
        // Addresses containing the conference host string are used as they are; any other address
        // goes through the chat service's resolveJid. A null jid makes contains throw, so setJid
        // must come first.
        toJid = jid.contains("conference.messenger.example") ?
                jid : ServiceLocator.getChatService().resolveJid(jid);
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    // Millisecond time scaled to microseconds, filled with low nanoTime digits to keep numbers distinct.
    public long createTimestamp() {
        // Example: 5,000 ms gives 5,000,000, and a nanoTime remainder of 456 makes it 5,000,456.
        // Java's % keeps the sign of nanoTime, so the added part lies between -999 and 999.
        return (System.currentTimeMillis() * 1000L) + (System.nanoTime() % 1000L);
    }

    public ChatMessage build() {

        // A new service is created for each build. An unknown id yields null, and so does any type
        // that has no case below.
        Favorite favorite = new FavoritesServiceFactory().createService().findByUid(favoriteId);

        if (favorite == null) {
            return null;
        }

        FavoriteItemType type = favorite.toSnapshot().getType();

        switch (type) {
            case AUDIO:
                return createAudio(favorite);
            case TEXT:
                return createText(favorite);
            case FILE:
                return createFile(favorite);
            case IMAGE:
                return createImage(favorite);
            case VIDEO:
                return createVideo(favorite);
            case LOCATION:
                return createLocation(favorite);
        }

        return null;
    }

    private ChatMessage createAudio(Favorite favorite) {

        // The message id is random and separate from the media item's own random id; the same
        // message id is also passed to the item's setSender.
        UUID id = UUID.randomUUID();

        String itemId = UUID.randomUUID().toString();

        List<MediaItem> mediaItems = new ArrayList<>();

        MediaItem audio = new MediaItem(
                itemId,
                5,
                favorite.toSnapshot().getUrl(),
                "");

        audio.setMimeType(favorite.toSnapshot().getLocalPath());

        audio.setThumbnail(toJid);

        audio.setSender(id.toString());

        mediaItems.add(audio);

        ChatMessage<List<MediaItem>> chatMessage = new MediaGroupMessage(id, toJid, date, senderJid, jid, mediaItems);

        // Archive id and archive number come from one timestamp, so they always agree for this
        // message.
        long archiveNumber = createTimestamp();

        chatMessage.setArchiveId(String.valueOf(archiveNumber));

        chatMessage.setArchiveNumber(archiveNumber);

        return chatMessage;
    }

    private ChatMessage createFile(Favorite favorite) {

        // Unlike the media kinds, the message id is parsed from the attachment's remote id;
        // UUID.fromString throws IllegalArgumentException if that id is not in UUID form.
        FileAttachment fileAttachment = FileAttachment.fromFavorite(favorite);

        fileAttachment.setThumbnail(toJid);

        String url = senderJid;

        fileAttachment.setDescription(url);

        fileAttachment.setDate(date);

        String authorization = favorite.toSnapshot().getAuthorization();

        fileAttachment.setHash(authorization);

        ChatMessage<FileAttachment> chatMessage = new FileMessage(UUID.fromString(fileAttachment.getRemoteId()),
                toJid, date, senderJid, jid, fileAttachment);

        long archiveNumber = createTimestamp();

        chatMessage.setArchiveId(String.valueOf(archiveNumber));

        chatMessage.setArchiveNumber(archiveNumber);

        // Copy the local file into the cache under a random name, keeping its extension.
        if (!StringUtils.isEmpty(favorite.toSnapshot().getLocalPath())) {
            String fileName = favorite.toSnapshot().getFileName();
            // lastIndexOf finds the final dot, so report.tar.gz keeps .gz, and a name with no dot
            // such as README gets no extension.
            int extensionStart = fileName.lastIndexOf('.');
            String extension = extensionStart >= 0 ? fileName.substring(extensionStart) : "";
            String path = CacheDirsHolder.getInstance().getCacheFilePath(UUID.randomUUID() + extension);
            // The attachment points at the cache path right away, but the copy is posted to the
            // primary handler. The file is therefore not guaranteed to be in place when the
            // message is returned.
            fileAttachment.setSourceUrl(path);

            App.getPrimaryHandler().post(new Runnable() {

                @Override
                public void run() {
                    FileUtils.copyFile(fileAttachment.getPath(), path);
                }
            });
        }

        return chatMessage;
    }

    private ChatMessage createImage(Favorite favorite) {

        UUID id = UUID.randomUUID();
        String itemId = UUID.randomUUID().toString();

        MediaItem image = new MediaItem(
                itemId,
                1,
                favorite.toSnapshot().getUrl(),
                "");

        image.setMimeType(favorite.toSnapshot().getLocalPath());

        image.setThumbnail(toJid);

        image.setSender(id.toString());

        List<MediaItem> mediaItems = new ArrayList<>();

        mediaItems.add(image);

        ChatMessage<List<MediaItem>> chatMessage = new MediaGroupMessage(id, toJid, date, senderJid, jid, mediaItems);

        long archiveNumber = createTimestamp();

        chatMessage.setArchiveId(String.valueOf(archiveNumber));

        chatMessage.setArchiveNumber(archiveNumber);

        return chatMessage;
    }

    private ChatMessage createVideo(Favorite favorite) {

        UUID id = UUID.randomUUID();

        String itemId = UUID.randomUUID().toString();

        MediaItem video = new MediaItem(
                itemId,
                3,
                favorite.toSnapshot().getUrl(),
                "");

        video.setMimeType(favorite.toSnapshot().getLocalPath());

        video.setThumbnail(toJid);

        video.setSender(id.toString());

        List<MediaItem> mediaItems = new ArrayList<>();

        mediaItems.add(video);

        ChatMessage<List<MediaItem>> chatMessage = new MediaGroupMessage(id, toJid, date, senderJid, jid, mediaItems);

        long archiveNumber = createTimestamp();

        chatMessage.setArchiveId(String.valueOf(archiveNumber));

        chatMessage.setArchiveNumber(archiveNumber);

        return chatMessage;
    }


    private ChatMessage createText(Favorite favorite) {

        // A null raw text is replaced by a fixed placeholder, so the message always has a body.
        MentionMessage chatMessage = new MentionMessage(UUID.randomUUID(), toJid, date, senderJid, jid,
                favorite.toSnapshot().getRawText() == null ? "<Message type error>" : favorite.toSnapshot().getRawText());

        // Text and summary are cleared and both translation flags are reset, which leaves the raw
        // text given to the constructor as the only content.
        chatMessage.setText(null);

        chatMessage.setSummary(null);

        long archiveNumber = createTimestamp();

        chatMessage.setArchiveId(String.valueOf(archiveNumber));

        chatMessage.setArchiveNumber(archiveNumber);

        chatMessage.setTranslating(false);

        chatMessage.setTranslationFailed(false);

        return chatMessage;
    }

    private ChatMessage createLocation(Favorite favorite) {

        UUID id = UUID.randomUUID();

        // One random UUID serves as the message id, the media item id and the item's setSender
        // value; the other media kinds use a separate item id.
        MediaItem first = new MediaItem(id.toString(), favorite.toSnapshot().getLatitude(), favorite.toSnapshot().getLongitude());

        first.setThumbnail(toJid);

        first.setSender(id.toString());

        List<MediaItem> mediaItems = new ArrayList<>();

        mediaItems.add(first);

        ChatMessage<List<MediaItem>> chatMessage = new MediaGroupMessage(id, toJid, date, senderJid, jid, mediaItems);

        long archiveNumber = createTimestamp();

        chatMessage.setArchiveId(String.valueOf(archiveNumber));

        chatMessage.setArchiveNumber(archiveNumber);

        return chatMessage;
    }
}
