/*
 * Creates favorites of each kind for one sender, optionally stamped with a given id and date, and
 * rebuilds a favorite from any snapshot. Each create method calls that kind's package-private
 * factory. applyIdAndDate then overwrites the random UUID and current date that BaseFavorite
 * assigned. withIdAndDate must be called before a create method to take effect, and its values
 * stay for every later create on the same builder.
 */
package com.cylevel.youchat.favorites.domain.file;

import com.cylevel.youchat.chat.data.local.FileState;
import com.cylevel.youchat.favorites.domain.BaseFavorite;
import com.cylevel.youchat.favorites.domain.Favorite;
import com.cylevel.youchat.favorites.domain.FavoriteSnapshot;

import java.util.Date;

public class FavoriteBuilder {

    private String from;
    private String id;
    private Date date;

    public FavoriteBuilder(String from) {
        this.from = from;
    }

    /**
     * A null id or date leaves BaseFavorite's random UUID or construction time in place, so
     * creating without withIdAndDate yields a fresh identity.
     */
    private void applyIdAndDate(BaseFavorite favorite) {
        if (id != null) {
            favorite.setId(id);
        }
        if (date != null) {
            favorite.setDate(date);
        }
    }

    /**
     * Has no body, so calling it before applyIdAndDate (as createLocation does) or after it (as
     * the others do) changes nothing.
     */
    private void applyExtras(BaseFavorite favorite) {
    }

    public Favorite createLocation(double latitude, double longitude, String address) {
        LocationFavorite favorite = LocationFavorite.create(from, latitude, longitude, address);
        applyExtras(favorite);
        applyIdAndDate(favorite);

        return favorite;
    }

    public Favorite fromSnapshot(FavoriteSnapshot snapshot) {
        // A separate builder keyed on the snapshot's sender leaves this builder's from, id and
        // date untouched. The id is kept but the date is reset to now, so the copy equals the
        // original under BaseFavorite.equals yet carries a new date.
        FavoriteBuilder builder = new FavoriteBuilder(snapshot.getFrom());
        builder.withIdAndDate(snapshot.getId(), new Date());
        Favorite favorite = null;
        // Each FavoriteItemType constant has a case here, and a null type from the snapshot throws
        // NullPointerException at the switch.
        switch (snapshot.getType()) {
            case TEXT:
                favorite = builder.createText(snapshot.getRawText());
                break;
            case IMAGE:

                favorite = builder.createImage(snapshot.getLocalPath(), snapshot.getUrl());
                break;
            case VIDEO:
                // The snapshot's address is passed as the video description.
                favorite = builder.createVideo(snapshot.getLocalPath(), snapshot.getUrl(), snapshot.getAddress());
                break;
            case AUDIO:
                favorite = builder.createAudio(snapshot.getLocalPath(), snapshot.getUrl());
                break;
            case FILE:
                // The copy starts in FileState.IDLE whatever state the snapshot reports, while the
                // file name, size, local path, URL, MIME type and authorization are carried over.
                favorite = builder.createFile(snapshot.getFileName(), snapshot.getSize(), snapshot.getLocalPath(),
                        snapshot.getUrl(), snapshot.getMimeType(), FileState.IDLE, snapshot.getAuthorization());
                break;
            case LOCATION:
                favorite = builder.createLocation(snapshot.getLatitude(), snapshot.getLongitude(), snapshot.getAddress());
                break;
        }
        return favorite;
    }

    /**
     * Returns this for chaining, e.g. new FavoriteBuilder(from).withIdAndDate(id,
     * date).createText(text). The values persist, so two create calls on one builder give
     * favorites with the same id that compare equal.
     */
    public FavoriteBuilder withIdAndDate(String id, Date date) {
        this.id = id;
        this.date = date;
        return this;
    }

    public Favorite createText(String text) {
        TextFavorite favorite = TextFavorite.create(from, text);
        applyIdAndDate(favorite);
        applyExtras(favorite);
        return favorite;
    }

    public Favorite createAudio(String localPath, String url) {
        // Arguments are swapped here because AudioFavorite.create expects url before localPath.
        AudioFavorite favorite = AudioFavorite.create(from, url, localPath);
        applyIdAndDate(favorite);
        applyExtras(favorite);
        return favorite;
    }

    public Favorite createVideo(String localPath, String url, String description) {
        VideoFavorite favorite = VideoFavorite.create(from, localPath, url, description);
        applyIdAndDate(favorite);
        applyExtras(favorite);
        return favorite;
    }

    public Favorite createImage(String localPath, String url) {
        // Arguments are swapped here because ImageFavorite.create expects url before localPath.
        ImageFavorite favorite = ImageFavorite.create(from, url, localPath);
        applyIdAndDate(favorite);
        applyExtras(favorite);
        return favorite;
    }

    public Favorite createFile(String fileName, long size, String localPath, String url, String mimeType, FileState fileState, String authorization) {
        // The given state becomes the file's initial state: IDLE when called from fromSnapshot, or
        // the state decoded from the entry label when called from FavoriteFactory.
        FileFavorite favorite = FileFavorite.create(from, fileName, size, localPath, url, mimeType, fileState, authorization);
        applyIdAndDate(favorite);
        applyExtras(favorite);
        return favorite;
    }
}
