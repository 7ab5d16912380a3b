/*
 * Wraps a chat message in a FavoriteSnapshot view without copying its fields. Each getter checks
 * the message's runtime type when called and reads from the matching source: resolved or raw text
 * for MentionMessage, the attachment for FileMessage, and the first item for MediaGroupMessage.
 * Only the snapshot id is fixed at creation. A getter that does not apply to the message's type
 * returns null or 0, so callers must expect those values.
 */
package com.cylevel.youchat.chat;

import com.cylevel.youchat.chat.data.local.FileState;
import com.cylevel.youchat.data.chat.ChatMessage;
import com.cylevel.youchat.data.chat.FileMessage;
import com.cylevel.youchat.data.chat.MediaGroupMessage;
import com.cylevel.youchat.data.chat.MentionMessage;
import com.cylevel.youchat.favorites.domain.FavoriteItemType;
import com.cylevel.youchat.favorites.domain.FavoriteSnapshot;

import java.util.UUID;

public class FavoriteItemFactory {

    public FavoriteSnapshot createFavorite(final String from, final ChatMessage message) {
        return new FavoriteSnapshot() {
            // A fresh random UUID is drawn once per snapshot. Repeated getId calls therefore
            // agree, while two snapshots of the same message get different ids.
            private final String id = UUID.randomUUID().toString();

            @Override
            public String getId() {
                return id;
            }

            @Override
            public FavoriteItemType getType() {
                // A message of any other type, or a media code outside 1 to 5, falls through to
                // the null return, so the type can be null.
                if (message instanceof MentionMessage) {
                    return FavoriteItemType.TEXT;
                } else if (message instanceof FileMessage) {
                    return FavoriteItemType.FILE;
                } else if (message instanceof MediaGroupMessage) {
                    // media type codes: 1 image, 2 and 5 audio, 3 video, 4 location
                    switch (((MediaGroupMessage) message).getItems().get(0).getType()) {
                        case 1: return FavoriteItemType.IMAGE;
                        case 5:
                        case 2: return FavoriteItemType.AUDIO;
                        case 3: return FavoriteItemType.VIDEO;
                        case 4: return FavoriteItemType.LOCATION;
                    }
                }
                return null;
            }

            @Override
            public boolean isPreviewable() {
                // Text and file messages are always previewable. For media, only images (code 1)
                // and videos (code 3) are.
                if (message instanceof MentionMessage || message instanceof FileMessage) {
                    return true;
                } else if (message instanceof MediaGroupMessage) {
                    // Unknown codes also fall through to false after the switch.
                    switch (((MediaGroupMessage) message).getItems().get(0).getType()) {
                        case 1:
                        case 3: return true;
                        case 5:
                        case 2:
                        case 4: return false;
                    }
                }
                return false;
            }

            @Override
            public String getFrom() {
                return from;
            }

            @Override
            public String getText() {
                // Non-text messages give null here and in getRawText. Text messages give their
                // resolved form here and their raw form there.
                return message instanceof MentionMessage ? ((MentionMessage) message).getResolvedText() : null;
            }

            @Override
            public String getRawText() {
                return message instanceof MentionMessage ? ((MentionMessage) message).getRawText() : null;
            }

            @Override
            public String getUrl() {
                // File messages supply their attachment's caption as the URL value, and media
                // groups supply the first item's URL.
                if (message instanceof MediaGroupMessage) {
                    return ((MediaGroupMessage) message).getItems().get(0).getUrl();
                } else if (message instanceof FileMessage) {
                    return ((FileMessage) message).getAttachment().getCaption();
                } else {
                    return null;
                }
            }

            @Override
            public String getLocalPath() {
                // The path comes from the first media item, or from the file attachment, and is
                // null for text messages.
                return message instanceof MediaGroupMessage ? ((MediaGroupMessage) message).getItems().get(0).getPath() :
                        message instanceof FileMessage ? ((FileMessage) message).getAttachment().getPath() : null;
            }

            @Override
            public double getLatitude() {
                // Non-media messages report 0 here and in getLongitude.
                return message instanceof MediaGroupMessage ? ((MediaGroupMessage) message).getItems().get(0).getLatitude() : 0;
            }

            @Override
            public double getLongitude() {
                return message instanceof MediaGroupMessage ? ((MediaGroupMessage) message).getItems().get(0).getLongitude() : 0;
            }

            @Override
            public String getAddress() {
                // The address is the first media item's display name.
                return message instanceof MediaGroupMessage ? ((MediaGroupMessage) message).getItems().get(0).getDisplayName() : null;
            }

            @Override
            public String getFileName() {
                return message instanceof FileMessage ? ((FileMessage) message).getAttachment().getFileName() : null;
            }

            @Override
            public String getMimeType() {
                return message instanceof FileMessage ? ((FileMessage) message).getAttachment().getMimeType() : null;
            }

            @Override
            public long getSize() {
                // Non-file messages report a size of 0.
                return message instanceof FileMessage ? ((FileMessage) message).getAttachment().getSize() : 0;
            }

            @Override
            public FileState getState() {
                return message instanceof FileMessage ? ((FileMessage) message).getAttachment().getState() : null;
            }

            @Override
            public String getAuthorization() {
                // The authorization value is the attachment's hash, and is null for anything but
                // file messages.
                return message instanceof FileMessage ? ((FileMessage) message).getAttachment().getHash() : null;
            }
        };
    }
}
