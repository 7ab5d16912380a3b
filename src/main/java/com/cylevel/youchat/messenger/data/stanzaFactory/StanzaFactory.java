/*
 * Turns WorkManager Data into the outgoing message extension for a given MessageType. createStanza
 * rebuilds a MessageItem from the work data, rejects a blank id or a zero send time, runs
 * validateMedia for image, video and audio, then chooses a stanza class by type and fills it
 * through its builder from work-data keys. Text, call logs and any unmatched type get an
 * EmptyStanza. Rejections are IllegalArgumentExceptions, except a failed cast when the work data
 * holds a different item kind.
 */
package com.cylevel.youchat.messenger.data.stanzaFactory;

import androidx.work.Data;

import com.google.android.gms.common.util.Strings;
import com.cylevel.youchat.messenger.domain.workers.PipelineItem;
import com.cylevel.youchat.messenger.domain.workers.PipelineItemFactory;
import com.cylevel.youchat.pipeline.items.AudioMessageItem;
import com.cylevel.youchat.pipeline.items.ImageMessageItem;
import com.cylevel.youchat.pipeline.items.MessageItem;
import com.cylevel.youchat.pipeline.items.VideoMessageItem;

import java.util.Date;

public class StanzaFactory {

    /**
     * Checking for valid data in all necessary fields
     */
    private void validateMedia(MessageType messageType, PipelineItem item, String thumbnailData) {
        // Only image, video and audio are checked; every other type passes through unchecked. Each
        // case casts the item to its matching class, so a type that disagrees with the item kind
        // fails with a ClassCastException.
        switch (messageType) {
            case IMAGE:
                ImageMessageItem imageItem = (ImageMessageItem) item;
                if (Strings.isEmptyOrWhitespace(imageItem.getMediaId()))
                    throw new IllegalArgumentException("MediaId cannot be empty");
                if (Strings.isEmptyOrWhitespace(imageItem.getUrl()))
                    throw new IllegalArgumentException("Url cannot be empty");
                // The thumbnail is only checked for null, so an empty string passes.
                if (thumbnailData == null)
                    throw new IllegalArgumentException("Thumbnail cannot be empty");
                break;
            case VIDEO:
                VideoMessageItem videoItem = (VideoMessageItem) item;
                if (Strings.isEmptyOrWhitespace(videoItem.getMediaId()))
                    throw new IllegalArgumentException("MediaId cannot be empty");
                if (Strings.isEmptyOrWhitespace(videoItem.getUrl()))
                    throw new IllegalArgumentException("Url cannot be empty");
                if (thumbnailData == null)
                    throw new IllegalArgumentException("Thumbnail cannot be empty");
                break;
            // Audio needs no thumbnail, matching VoiceRecordStanza, which has no thumbnail child.
            case AUDIO:
                AudioMessageItem audioItem = (AudioMessageItem) item;
                if (Strings.isEmptyOrWhitespace(audioItem.getMediaId()))
                    throw new IllegalArgumentException("MediaId cannot be empty");
                if (Strings.isEmptyOrWhitespace(audioItem.getUrl()))
                    throw new IllegalArgumentException("Url cannot be empty");
                break;
        }
    }

    /**
     * @throws IllegalArgumentException if some mendatory fields are empty
     */
    public StanzaBase createStanza(MessageType messageType, Data workData, String thumbnailData) {

        // The work data is read twice: once through this item for validation, and again directly
        // by key when the builders are filled below.
        MessageItem item = (MessageItem) PipelineItemFactory.create(workData);
        String messageId = item.getId();
        if (Strings.isEmptyOrWhitespace(messageId))
            throw new IllegalArgumentException("Message id not found");
        long sentTimestamp = item.getDate();
        // Only exactly 0 is rejected; negative values pass.
        if (sentTimestamp == 0)
            throw new IllegalArgumentException("Message send date cannot be 0");
        Date sentDate = new Date(sentTimestamp);
        // Lifetime becomes the self-disp timestamp, but only the image, video, file and empty
        // stanzas receive it; audio, sticker, contact and location use 0, so they get no self-disp
        // element.
        long selfDispTimestamp = item.getLifetime();

        // The catch rethrows the same exception unchanged, so callers see the message from
        // validateMedia.
        try {
            validateMedia(messageType, item, thumbnailData);
        } catch (IllegalArgumentException e) {
            throw e;
        }

        switch (messageType) {
            case IMAGE:
                PhotoStanza.PhotoBuilder photoBuilder = new PhotoStanza.PhotoBuilder(messageId, sentDate, selfDispTimestamp);
                // Media id and URL come from the mediaId and url keys, not from the item getters
                // that validateMedia checked.
                photoBuilder.setMediaId(workData.getString("mediaId"));
                photoBuilder.setUrlAndThumbnail(workData.getString("url"), thumbnailData);
                return photoBuilder.build();
            case VIDEO:
                VideoStanza.VideoBuilder videoBuilder = new VideoStanza.VideoBuilder(messageId, sentDate, selfDispTimestamp);
                videoBuilder.setMediaId(workData.getString("mediaId"));
                videoBuilder.setUrlAndThumbnail(workData.getString("url"), thumbnailData);
                return videoBuilder.build();
            case AUDIO:
                VoiceRecordStanza.VoiceRecordBuilder voiceRecordBuilder = new VoiceRecordStanza.VoiceRecordBuilder(messageId, sentDate);
                voiceRecordBuilder.setMediaId(workData.getString("mediaId"));
                voiceRecordBuilder.setUrl(workData.getString("url"));
                return voiceRecordBuilder.build();
            case STICKER:
                // The sticker id is not validated, and sticker stanzas never carry a self-disp
                // element.
                return new StickerStanza(messageId, sentDate, workData.getString("sticker_id"));
            case FILE:
                FileStanza.FileBuilder fileBuilder = new FileStanza.FileBuilder(messageId, sentDate, selfDispTimestamp);
                // The file_extension value is written as the mimetype attribute.
                fileBuilder.setNameAndMimeType(workData.getString("file_name"), workData.getString("file_extension"));
                fileBuilder.setSize(workData.getString("file_size"));
                fileBuilder.setUrlAndToken(workData.getString("url"), workData.getString("file_token"));
                return fileBuilder.build();
            case CONTACT:
                ContactStanza.ContactBuilder contactBuilder = new ContactStanza.ContactBuilder(messageId, sentDate);
                // The contact_local_jid value becomes the memberId attribute.
                contactBuilder.setContact(workData.getString("contact_local_jid"), workData.getString("contact_name"));
                return contactBuilder.build();
            case LOCATION:
                LocationStanza.LocationBuilder locationBuilder = new LocationStanza.LocationBuilder(messageId, sentDate);
                // Missing coordinates default to 0d, giving "0.0"; for example, a stored 12.5
                // becomes "12.5".
                locationBuilder.setLatLng(String.valueOf(workData.getDouble("latitude", 0d)), String.valueOf(workData.getDouble("longitude", 0d)));
                locationBuilder.setMediaId(workData.getString("mediaId"));
                return locationBuilder.build();
            // Call logs and text get no body here; the self-disp timestamp is still passed
            // through.
            case CALL_LOG:
            case TEXT:
            default:
                return new EmptyStanza(messageId, sentDate, selfDispTimestamp);
        }
    }
}
