/*
 * Checks the server for updated sticker collections at most about once an hour and records which
 * locally stored collections have a newer version. A check seeds the shared pendingUpdates map
 * from stored Channel records whose status is 4, asks ApiClient for collections updated since the
 * last check, adds each one that exists locally and sets its priority value to 4 via
 * markAsUpdated, then calls back and saves the check time. pendingUpdates is static and guarded by
 * the StickersUpdater class lock, which removeUpdate, getPendingCount and the blocks inside the
 * check all share.
 */
package com.cylevel.youchat.chat.stickers;

import android.util.Log;

import com.cylevel.youchat.api.ApiError;
import com.cylevel.youchat.api.http.ApiClient;
import com.cylevel.youchat.message.Channel;
import com.cylevel.youchat.realmthread.RealmConsumer;
import com.cylevel.youchat.realmthread.RealmThreads;
import com.cylevel.youchat.realm.util.RealmUtil;
import com.cylevel.youchat.util.AppPreferences;
import com.cylevel.youchat.util.DateUtil;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;

public class StickersUpdater {
    public interface UpdateCallback {
        void onUpdateChecked();
    }

    /**
     * Used as a set keyed by collection id; every value is true. getPendingUpdates returns it
     * without taking the lock.
     */
    private static HashMap<String, Boolean> pendingUpdates = new HashMap<>();

    public static synchronized void checkForUpdates(final UpdateCallback callback) {
        Date lastUpdateDate = AppPreferences.getInstance().getLastStickersUpdate();

        // Math.abs ignores the sign of the elapsed value, so 30 or -30 minutes skips the check and
        // calls back at once on the caller's thread, while 59 or more proceeds.
        if (lastUpdateDate != null && Math.abs(DateUtil.elapsedTime(lastUpdateDate, new Date(), TimeUnit.MINUTES)) < 59) {
            Log.d("StickersUpdater", "Ignore sticker update ");

            if (callback != null) {
                callback.onUpdateChecked();
            }

            return;
        }

        // On the very first check there is no stored date, so the current time is sent as the
        // since value.
        final Date since = (lastUpdateDate == null) ? new Date() : lastUpdateDate;

        // The rest runs asynchronously on the privacy Realm thread, and the callback later comes
        // from the ApiClient callback, not the caller's thread.
        RealmThreads.getPrivacyThread().postAsync(new RealmConsumer() {
            @Override
            public void accept(Realm realm) {
                Realm privateRealm = RealmUtil.getStickersRealm();

                try {
                    RealmQuery query = privateRealm.where(Channel.class).findAll().where();

                    query.equalTo("status", 4);

                    RealmResults<Channel> channels = query.findAll();

                    // Clear and refill happen under the class lock, so removeUpdate and
                    // getPendingCount never see a half-built map.
                    synchronized (StickersUpdater.class) {
                        pendingUpdates.clear();

                        for(Channel c : channels) {
                            pendingUpdates.put(c.getKeyText(), true);
                        }
                    }
                } finally {
                    privateRealm.close();
                }

                ApiClient.getInstance().getUpdatedStickers(since, new ApiClient.ApiCallback() {
                    @Override
                    public void onResult(Object response, ApiError error) {
                        if (error == null) {
                            Realm updateRealm = RealmUtil.getStickersRealm();

                            try {
                                RealmResults records = updateRealm.where(Channel.class).findAll();
                                JSONArray result = (JSONArray) response;

                                for (int i = 0; i < result.length(); i++) {
                                    String id = result.getJSONObject(i).getString("id");

                                    RealmQuery q = records.where();
                                    q.equalTo("id", id);

                                    // Server ids with no local Channel record are ignored.
                                    if (q.findAll().size() != 0) { // collection is stored locally
                                        synchronized (StickersUpdater.class) {
                                            if (!pendingUpdates.containsKey(id)) {
                                                pendingUpdates.put(id, true);
                                            }
                                        }

                                        markAsUpdated(result.getJSONObject(i).getString("id"), updateRealm);
                                    }
                                }

                                // The callback and the saved time are reached only after every
                                // entry is processed; on an API error or JSONException neither
                                // happens, so the next call checks again.
                                if (callback != null) {
                                    callback.onUpdateChecked();
                                }

                                AppPreferences prefs = AppPreferences.getInstance();
                                prefs.setLastStickersUpdate(new Date());
                                prefs.saveAll();
                            } catch (JSONException ex) {

                            } finally {
                                updateRealm.close();
                            }
                        }
                    }
                });

            }
        });
    }

    public static synchronized void removeUpdate(String id) {
        pendingUpdates.remove(id);
    }

    public static synchronized int getPendingCount() {
        return pendingUpdates.size();
    }

    /**
     * Finds the first Channel with this id in the given Realm and sets its priority value to 4
     * inside a transaction; StickersViewActivity.syncDownloadState shows the download button for
     * that value.
     */
    private static void markAsUpdated(String id, Realm realm) {
        RealmQuery query = realm.where(Channel.class);
        query.equalTo("id", id);
        final Channel channel = (Channel) query.findFirst();

        if (channel != null) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    channel.setPriorityValue(4);
                }
            });
        }
    }

    public static HashMap<String, Boolean> getPendingUpdates() {
        return pendingUpdates;
    }
}
