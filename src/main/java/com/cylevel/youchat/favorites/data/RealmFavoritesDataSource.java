/*
 * Stores favorites as FavoriteEntry rows in the favorites Realm, keyed by remoteId, which holds
 * the favorite's id. Each method opens its own Realm and closes it in finally, and writes run
 * inside executeTransaction. Favorites are converted with FavoriteEntry.fromDomain on the way in
 * and FavoriteFactory.fromMessage on the way out.
 */
package com.cylevel.youchat.favorites.data;

import com.cylevel.youchat.favorites.domain.Favorite;
import com.cylevel.youchat.favorites.domain.file.FavoriteFactory;
import com.cylevel.youchat.message.FavoriteEntry;
import com.cylevel.youchat.realm.util.RealmUtil;

import io.realm.ImportFlag;
import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

class RealmFavoritesDataSource implements FavoritesDataSource {

    @Override
    public Favorite findByUid(String uid) {
        Realm realm = openRealm();
        try {
            FavoriteEntry entity = realm.where(FavoriteEntry.class)
                    .equalTo("remoteId", uid)
                    .findFirst();

            if (entity != null) {
                // Converted while the Realm is still open, because managed objects can't be read
                // after close.
                return FavoriteFactory.fromMessage(entity);
            }

            return null;
        } finally {
            if(realm != null) realm.close();
        }
    }

    @Override
    public List<Favorite> findByTypes(String[] types) {
        List<Favorite> result = new ArrayList<>();
        Realm realm = openRealm();
        try {
            RealmQuery<FavoriteEntry> q = realm.where(FavoriteEntry.class);
            // An empty types array applies no filter and returns every favorite; the type codes
            // are matched against the caption field.
            if(types.length > 0) q.in("caption", types);

            // Newest first by createdAt, converted before the Realm closes.
            for(FavoriteEntry entity : q.findAll().sort("createdAt", Sort.DESCENDING)) {
                result.add(FavoriteFactory.fromMessage(entity));
            }
        } finally {
            if(realm != null) realm.close();
        }

        return result;
    }

    @Override
    public void save(Favorite favorite) {
        // Converted before the Realm opens. copyToRealmOrUpdate inserts the row or overwrites an
        // existing row with the same primary key.
        final FavoriteEntry entry = FavoriteEntry.fromDomain(favorite);
        Realm realm = openRealm();
        try {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    realm.copyToRealmOrUpdate(entry, new ImportFlag[0]);
                }
            });
        } finally {
            if(realm != null) realm.close();
        }
    }


    @Override
    public void saveAll(final List<Favorite> favorites) {
        Realm realm = openRealm();
        try {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    // One transaction covers the whole list, so the entries are written together
                    // or not at all.
                    for(Favorite fav : favorites) {
                        realm.copyToRealmOrUpdate(FavoriteEntry.fromDomain(fav), new ImportFlag[0]);
                    }
                }
            });
        } finally {
            if(realm != null) realm.close();
        }
    }

    @Override
    public Favorite findAndTouch(String uid) {
        Realm realm = openRealm();
        try {
            final FavoriteEntry entry = realm.where(FavoriteEntry.class)
                    .equalTo("remoteId", uid)
                    .findFirst();

            if (entry != null) {
                // The detached copy is taken before deletion, because the managed entry becomes
                // invalid once deleted and could no longer be converted.
                final FavoriteEntry managedEntry = realm.copyFromRealm(entry);
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        entry.deleteFromRealm();
                    }
                });

                return FavoriteFactory.fromMessage(managedEntry);
            }

            return null;
        } finally {
            if(realm != null) realm.close();
        }
    }

    @Override
    public void update(final Favorite favorite) {
        // Only an entry that already exists is overwritten; a favorite with no stored entry is
        // ignored rather than inserted.
        Realm realm = openRealm();
        try {
            FavoriteEntry entry = realm.where(FavoriteEntry.class)
                    .equalTo("remoteId", favorite.getId())
                    .findFirst();

            if (entry != null) {
                final FavoriteEntry updated = FavoriteEntry.fromDomain(favorite);
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        realm.copyToRealmOrUpdate(updated, new ImportFlag[0]);
                    }
                });
            }
        } finally {
            if(realm != null) realm.close();
        }
    }

    @Override
    public void clear() {
        Realm realm = openRealm();
        try {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    // Deletes every FavoriteEntry row in this Realm; refresh calls this before
                    // saving the server list.
                    realm.delete(FavoriteEntry.class);
                }
            });
        } finally {
            if(realm != null) realm.close();
        }
    }

    private Realm openRealm() {
        return RealmUtil.getFavoritesRealm();
    }
}
