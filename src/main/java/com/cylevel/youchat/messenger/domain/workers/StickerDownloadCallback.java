/*
 * Handles the result of the default sticker collection request. On an error, a one-shot Timer
 * re-enqueues the stored item after 5000 ms. A successful JSON result is parsed into a
 * StickerCollection, stored in the stickers Realm through toRealmSticker when that Realm has no
 * Channel yet, and passed to StickerManager to download its zip. A JSONException while parsing
 * re-enqueues the item after 5000 ms through a Handler. Whenever error is null, the
 * default-sticker preference is set to false and saved, including after a parse failure.
 */
package com.cylevel.youchat.messenger.domain.workers;

import android.os.Handler;

import com.cylevel.youchat.api.ApiError;
import com.cylevel.youchat.api.http.ApiClient;
import com.cylevel.youchat.chat.stickers.Sticker;
import com.cylevel.youchat.chat.stickers.StickerCollection;
import com.cylevel.youchat.message.Channel;
import com.cylevel.youchat.realm.util.RealmUtil;
import com.cylevel.youchat.util.AppPreferences;
import com.cylevel.youchat.util.StickerManager;

import io.realm.ImportFlag;
import io.realm.Realm;
import io.realm.RealmQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class StickerDownloadCallback implements ApiClient.ApiCallback {

    /**
     * The item that both retry tasks enqueue again; it is set once in the constructor.
     */
    final PipelineItem item;

    /**
     * The worker argument is not stored; only the item is kept.
     */
    StickerDownloadCallback(DefaultStickerCollectionDownloadWorker worker, PipelineItem item) {
        this.item = item;
    }

    @Override
    public void onResult(Object result, ApiError error) {
        if (error != null) {
            final Timer timer = new Timer();
            final TimerTask retryTask = new RetryTimerTask(this);
            // The wrapper cancels the Timer in finally, so its thread stops after this single run
            // even if enqueue throws.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        retryTask.run();
                    } finally {
                        timer.cancel();
                    }
                }
            }, 5000);
        } else {
            JSONObject jsonObject = (JSONObject) result;
            try {
                final StickerCollection collection = new StickerCollection();
                // Every getString and getInt here throws JSONException if its key is missing or
                // has the wrong type. The whole result then goes to the retry branch; for example,
                // a missing "zip_url" means nothing is stored and no download starts.
                collection.setCollectionId(jsonObject.getString("id"));
                collection.setName(jsonObject.getString("name"));
                collection.setDescription(jsonObject.getString("description"));
                collection.setPrice(jsonObject.getInt("price"));
                collection.setVersion(jsonObject.getInt("version"));
                collection.setCoverUrl(jsonObject.getString("cover_url"));
                collection.setIconUrl(jsonObject.getString("icon_url"));
                collection.setZipUrl(jsonObject.getString("zip_url"));
                JSONArray stickers = jsonObject.getJSONArray("stickers");
                ArrayList<Sticker> stickerList = new ArrayList<>();
                for (int i = 0; i < stickers.length(); i++) {
                    JSONObject jsonSticker = stickers.getJSONObject(i);
                    Sticker sticker = new Sticker();
                    sticker.setId(jsonSticker.getString("id"));
                    sticker.setUrl(jsonSticker.getString("url"));
                    // Each sticker takes its collection id from the parsed collection, not from
                    // the sticker's own JSON.
                    sticker.setCollectionId(collection.getCollectionId());
                    stickerList.add(sticker);
                }
                collection.setStickers(stickerList);
                // The collection is final so that the anonymous Realm task can capture it.
                RealmUtil.executeInStickersRealm(new RealmUtil.RealmTask() {
                    @Override
                    public void execute(Realm realm) {
                        // Only store the default collection when no collection is stored yet
                        long stickerCount = realm.where(Channel.class).count();
                        if (stickerCount > 0) {
                            return;
                        }
                        Channel realmSticker = new Channel();
                        RealmQuery<Channel> query = realm.where(Channel.class);
                        query.equalTo("id", realmSticker.getKeyText());
                        Channel existingSticker = query.findFirst();
                        if (existingSticker == null) {
                            Channel dbSticker = DefaultStickerCollectionDownloadWorker.toRealmSticker(collection);
                            // The empty ImportFlag array means no import flags. The Channel and
                            // its Attachment2 list are written together.
                            realm.copyToRealm(dbSticker, new ImportFlag[0]);
                        }
                    }
                });
                // The zip download starts whether or not the Realm step wrote anything.
                StickerManager.getInstance().download(collection.getCollectionId(),
                        collection.getZipUrl());
            } catch (JSONException | ClassCastException e) {
                // new Handler() binds to the calling thread's Looper, so onResult must run on a
                // thread that has one; otherwise the constructor throws.
                Handler mHandler = new Handler();
                mHandler.postDelayed(new RetryHandlerTask(this), 5000);
            }
            AppPreferences preferences = AppPreferences.getInstance();
            // Runs after both a successful parse and a parse failure, but not on the error branch,
            // which returns without reaching it.
            preferences.setStickersDownloadDefault(false);
            preferences.saveAll();
        }
    }


}
