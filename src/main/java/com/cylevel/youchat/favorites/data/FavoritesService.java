/*
 * Coordinates the local favorites store, the favorites API and the media API. Reads go straight to
 * the store, while add and remove write locally first and call the server, undoing the local write
 * when the server call fails. Adding a media favorite first duplicates the file on the server and
 * stores the new URL before posting. refresh replaces the whole local set with the server list,
 * and observers of the shared notifier are told after refresh, after a successful removal and on
 * touchChangeNotifier.
 */
package com.cylevel.youchat.favorites.data;

import com.cylevel.youchat.callback.ApiResult;
import com.cylevel.youchat.chat.forward.FileForwardItem;
import com.cylevel.youchat.chat.forward.ForwardItem;
import com.cylevel.youchat.api.http.MediaApi;
import com.cylevel.youchat.favorites.domain.Favorite;
import com.cylevel.youchat.favorites.domain.FavoriteItemType;
import com.cylevel.youchat.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

public class FavoritesService {
    private FavoritesDataSource dataSource;
    private FavoritesApi api;
    private MediaApi httpClient;
    private Observable changeNotifier;

    public FavoritesService(
            FavoritesDataSource dataSource,
            FavoritesApi api,
            MediaApi httpClient,
            Observable changeNotifier
    ) {
        this.dataSource = dataSource;
        this.api = api;
        this.httpClient = httpClient;
        this.changeNotifier = changeNotifier;
    }

    public Favorite findByUid(String uid) {
        return dataSource.findByUid(uid);
    }

    public List<Favorite> findByTypes(String[] types) {
        return dataSource.findByTypes(types);
    }

    /**
     * Notifies without a data change; the factory's notifier marks every notice as a change, so
     * observers are still called.
     */
    public Observable touchChangeNotifier() {
        changeNotifier.notifyObservers();
        return changeNotifier;
    }

    /**
     * Saves locally first so the favorite shows at once. If the media duplication or the server
     * post fails, the local entry is deleted and FavoritesException is thrown. No observers are
     * notified here.
     */
    public void add(Favorite favorite) throws FavoritesException {
        dataSource.save(favorite);

        if(requiresMediaUpload(favorite)) {
            uploadMedia(favorite);

            // if upload succeeded update to use the given URL
            dataSource.update(favorite);
        }

        // Posts after the upload so the server receives the duplicated URL and token rather than
        // the original ones.
        ApiResult<Void> result = api.addFavorite(favorite).execute();
        if (!result.isSuccess()) {
            dataSource.findAndTouch(favorite.getId());
            throw new FavoritesException(result.getError());
        }
    }

    /**
     * Local data changes only after a successful fetch. The store is cleared before the server
     * list is saved, so entries missing from that list disappear locally.
     */
    public void refresh() throws FavoritesException {
        ApiResult<List<Favorite>> result = api.fetchFavorites().execute();
        if (!result.isSuccess()) {
            throw new FavoritesException(result.getError());
        }

        List<Favorite> favorites = result.getValue();
        dataSource.clear();
        dataSource.saveAll(favorites);

        changeNotifier.notifyObservers();
    }

    /**
     * synchronized orders only concurrent update calls on this instance, not add, remove or
     * refresh.
     */
    public synchronized void update(Favorite favorite) {
        dataSource.update(favorite);
    }

    /**
     * Deletes locally before asking the server, so the item disappears at once. If the server call
     * fails, the copy returned by findAndTouch is saved back, unless nothing was stored under that
     * id.
     */
    public void remove(String id) throws FavoritesException {
        Favorite favorite = dataSource.findAndTouch(id);

        ApiResult<Void> result = api.removeFavorite(id).execute();
        if (result.isSuccess()) {
            changeNotifier.notifyObservers();
        } else {
            if (favorite != null) {
                dataSource.save(favorite);
            }

            throw new FavoritesException(result.getError());
        }
    }

    /**
     * Media types need their file duplicated on the server before posting; an unmatched type
     * throws.
     */
    private boolean requiresMediaUpload(Favorite favorite) throws FavoritesException {
        FavoriteItemType type = favorite.toSnapshot().getType();
        switch(type) {
            case IMAGE:
            case FILE:
            case VIDEO:
            case AUDIO:
                return true;
            case LOCATION:
            case TEXT:
                return false;

            default:
                throw new FavoritesException("Invalid favorite type");
        }
    }

    /**
     * Duplicates the single url and points the favorite at the copy. An unsuccessful or incomplete
     * duplicate call also removes the local entry before throwing.
     */
    private void uploadMedia(Favorite favorite) throws FavoritesException {
        String url = favorite.toSnapshot().getUrl();
        ArrayList<String> urls = new ArrayList<>();
        urls.add(url);

        ApiResult<List<ForwardItem>> duplicateResult = httpClient.duplicateMedia(urls, 1);
        if (!duplicateResult.isSuccess()) {
            dataSource.findAndTouch(favorite.getId());
            throw  new FavoritesException(duplicateResult.getError());
        }

        List<ForwardItem> items = duplicateResult.getValue();
        if(items.isEmpty()) {
            dataSource.findAndTouch(favorite.getId());
            throw new FavoritesException("Media duplicate failed");
        }

        // Only the first returned item is used, matching the single URL sent.
        ForwardItem item = items.get(0);
        String newUrl = item.getUrl();
        if(StringUtils.isEmpty(newUrl)) {
            dataSource.findAndTouch(favorite.getId());
            throw new FavoritesException("Media duplicate failed");
        }

        // File results also carry a token, which must be non-empty and becomes the favorite's
        // authorization; other item kinds change only the URL.
        if(items.get(0) instanceof FileForwardItem) {
            FileForwardItem fileItem = (FileForwardItem)item;
            String token = fileItem.getToken();
            if(StringUtils.isEmpty(token)) {
                dataSource.findAndTouch(favorite.getId());
                throw new FavoritesException("Media duplicate failed");
            }
            favorite.setAuthorization(token);
        }

        // update entry with the given url
        favorite.setUrl(newUrl);
    }
}
