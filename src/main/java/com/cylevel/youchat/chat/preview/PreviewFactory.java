/*
 * Maps a message type to its reply preview, handing each preview the holder and a VCardLoader from
 * VCardLoaderFactory. create and createLegacy build the same preview class for every listed type
 * and differ only in the data source given to FilePreviewHolder. The LocationPreview,
 * StickerPreview and TextPreview constructors register the new preview as the holder's action
 * listener, so creating one also wires it to the holder.
 */
package com.cylevel.youchat.chat.preview;

import com.cylevel.youchat.ServiceLocator;
import com.cylevel.youchat.chat.ChatRepository2;
import com.cylevel.youchat.chat.messages.MessageViewHolder;
import com.cylevel.youchat.messenger.data.stanzaFactory.MessageType;
import com.cylevel.youchat.muc.MucProvider;
import com.cylevel.youchat.muc.repository.MucRepository;
import com.cylevel.youchat.vcard2.VCardLoader;
import com.cylevel.youchat.vcard2.VCardLoaderFactory;

public class PreviewFactory {
    /**
     * Returns null for any message type without a case here; a null messageType throws
     * NullPointerException at the switch.
     */
    public static PreviewContract create(MessageType messageType, MessageViewHolder viewHolder) {
        // One loader per call, passed to whichever preview is built.
        VCardLoader repository = VCardLoaderFactory.create();

        PreviewContract previewHolder = null;

        switch (messageType) {
            case TEXT: {
                previewHolder = new TextPreview(viewHolder, repository);
                break;
            }
            case IMAGE: {
                previewHolder = new ImagePreviewHolder(viewHolder, repository);
                break;
            }
            case VIDEO: {
                previewHolder = new FavoriteVideoBinder(viewHolder, repository);
                break;
            }
            case AUDIO: {
                previewHolder = new FavoriteAudioPreview(viewHolder, repository);
                break;
            }
            case FILE: {
                // File previews built through create read from the MUC repository supplied by
                // MucProvider.
                MucRepository dataSource = MucProvider.getRepository();
                previewHolder = new FilePreviewHolder(viewHolder, repository, dataSource);
                break;
            }
            case CONTACT: {
                previewHolder = new ReplyPreviewContact(viewHolder, repository);
                break;
            }
            case LOCATION: {
                previewHolder = new LocationPreview(viewHolder, repository);
                break;
            }
            case STICKER: {
                previewHolder = new StickerPreview(viewHolder, repository);
                break;
            }
        }

        return previewHolder;
    }

    /**
     * Same mapping and the same null result for unlisted types as create.
     */
    public static PreviewContract createLegacy(MessageType messageType, MessageViewHolder viewHolder) {
        VCardLoader repository = VCardLoaderFactory.create();

        PreviewContract previewHolder = null;

        switch (messageType) {
            case TEXT: {
                previewHolder = new TextPreview(viewHolder, repository);
                break;
            }
            case IMAGE: {
                previewHolder = new ImagePreviewHolder(viewHolder, repository);
                break;
            }
            case VIDEO: {
                previewHolder = new FavoriteVideoBinder(viewHolder, repository);
                break;
            }
            case AUDIO: {
                previewHolder = new FavoriteAudioPreview(viewHolder, repository);
                break;
            }
            case FILE: {
                // Here the file preview gets the chat service from ServiceLocator instead of the
                // MUC repository.
                ChatRepository2 dataSource = ServiceLocator.getChatService();
                previewHolder = new FilePreviewHolder(viewHolder, repository, dataSource);
                break;
            }
            case CONTACT: {
                previewHolder = new ReplyPreviewContact(viewHolder, repository);
                break;
            }
            case LOCATION: {
                previewHolder = new LocationPreview(viewHolder, repository);
                break;
            }
            case STICKER: {
                previewHolder = new StickerPreview(viewHolder, repository);
                break;
            }
        }

        return previewHolder;
    }
}
