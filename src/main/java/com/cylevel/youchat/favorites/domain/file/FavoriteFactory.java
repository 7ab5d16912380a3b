/*
 * Turns a stored FavoriteEntry message row into a Favorite. It reads the entry's caption as the
 * type name and hands chosen entry fields to a FavoriteBuilder that keeps the entry's remote id
 * and creation date.
 */
package com.cylevel.youchat.favorites.domain.file;

import com.cylevel.youchat.chat.data.local.FileState;
import com.cylevel.youchat.favorites.domain.BaseFavorite;
import com.cylevel.youchat.favorites.domain.Favorite;
import com.cylevel.youchat.favorites.domain.FavoriteItemType;
import com.cylevel.youchat.message.FavoriteEntry;
import com.cylevel.youchat.util.StringUtils;

public class FavoriteFactory extends BaseFavorite {

    FavoriteFactory(String from) {
        super(from);
    }

    public static Favorite fromMessage(FavoriteEntry entry) {
        // valueOf matches the enum constant name, so the caption must read e.g. "FILE" and not the
        // type code "file". Any other text throws IllegalArgumentException, and a null caption
        // throws NullPointerException.
        FavoriteItemType type = FavoriteItemType.valueOf(entry.getCaption());
        // The entry's title becomes the favorite's sender.
        FavoriteBuilder builder = new FavoriteBuilder(entry.getTitle());
        Favorite favorite = null;
        builder.withIdAndDate(entry.getRemoteId(), entry.getCreatedAt());
        switch (type) {
            case TEXT:
                favorite = builder.createText(entry.getFileName());
                break;
            case IMAGE:
                // For image, video and audio, the thumbnail URL is passed as the local path and
                // the media path as the URL.
                favorite = builder.createImage(entry.getThumbnailUrl(), entry.getMediaPath());
                break;
            case VIDEO:
                favorite = builder.createVideo(entry.getThumbnailUrl(), entry.getMediaPath(), entry.getMimeType());
                break;
            case AUDIO:
                favorite = builder.createAudio(entry.getThumbnailUrl(), entry.getMediaPath());
                break;
            case LOCATION:
                // Location takes its address from the entry's MIME type field.
                favorite = builder.createLocation(entry.getLatitude(), entry.getLongitude(), entry.getMimeType());
                break;
            case FILE:
                FileState state = FileState.IDLE;
                String label = entry.getLabel();
                // An empty label, as judged by StringUtils.isEmpty, means the favorite starts IDLE
                // and "IDLE" is written back into the entry's label. Otherwise the label must be a
                // FileState name, e.g. "DOWNLOADED", or valueOf throws.
                if(StringUtils.isEmpty(label)) {
                    entry.setLabel(state.name());
                } else {
                    state = FileState.valueOf(label);
                }

                // For files, the entry text is the file name, the time in milliseconds is the
                // size, the description is the MIME type and the address is the authorization.
                favorite = builder.createFile(entry.getText(),
                        entry.getTimeMillis(), entry.getThumbnailUrl(), entry.getMediaPath(), entry.getDescription(), state, entry.getAddress());
                break;
        }

        return favorite;
    }
}
