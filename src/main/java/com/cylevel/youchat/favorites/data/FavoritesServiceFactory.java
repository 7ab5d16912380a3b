/*
 * Assembles a FavoritesService from a new Realm-backed store, a new API object, the HTTP client
 * from ServiceLocator and a notifier held in a static field. Every service created therefore
 * shares the same observers while getting its own store and API objects.
 */
package com.cylevel.youchat.favorites.data;

import com.cylevel.youchat.ServiceLocator;
import com.cylevel.youchat.api.http.MediaApi;

import java.util.Observable;

public class FavoritesServiceFactory {
    private static Observable changeNotifier;

    private FavoritesDataSource createDataSource() {
        return new RealmFavoritesDataSource();
    }

    /**
     * Created lazily on first use and kept in the static field, so later services reuse it.
     */
    private Observable getChangeNotifier() {
        if (changeNotifier == null) {
            changeNotifier = new ChangeNotifier();
        }
        return changeNotifier;
    }

    public FavoritesService createService() {
        FavoritesDataSource dataSource = createDataSource();
        MediaApi httpClient = ServiceLocator.getHttpClient();
        return new FavoritesService(dataSource, new FavoritesApi(), httpClient, getChangeNotifier());
    }

    // Always reports a change so that notifyObservers() reaches every observer
    private static class ChangeNotifier extends Observable {
        @Override
        public void notifyObservers(Object arg) {
            // java.util.Observable clears the changed flag after each notification and skips
            // observers when the flag is unset, so the flag is set on every call. The no-argument
            // notifyObservers also arrives here, with null.
            setChanged();
            super.notifyObservers(arg);
        }
    }
}
