/*
 * Fetches sticker categories from ApiClient and turns each JSON object's id, name and url into a
 * StickerCategory, kept in a list that getStickerCollections hands out directly. On an API error a
 * toast is posted to the main looper before the listener is notified; on a malformed reply only a
 * toast is shown. On success the listener is called from the API callback itself.
 */
package com.cylevel.youchat.chat.stickers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.cylevel.youchat.R;
import com.cylevel.youchat.api.ApiError;
import com.cylevel.youchat.api.http.ApiClient;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class StickerCollectionLoader {
    private final Context context;
    private final StickerLoadListener listener;
    /**
     * Reused across loads and cleared only once a successful reply arrives, so callers holding the
     * returned reference see the new contents.
     */
    private final ArrayList<StickerCategory> stickerCollections = new ArrayList<>();

    public StickerCollectionLoader(Context context, StickerLoadListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public ArrayList<StickerCategory> getStickerCollections() {
        return stickerCollections;
    }

    public void loadStickerCollections() {
        ApiClient.getInstance().getCategories(new ApiClient.ApiCallback() {

            @Override
            public void onResult(Object response, ApiError error) {
                if (error != null) {
                    final int resourceId = error.getMessageResourceId();
                    // The toast and the listener are posted to the main looper, so they run on the
                    // UI thread whatever thread ApiClient calls back on.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable(){
                        @Override
                        public void run() {
                            Toast.makeText(context, resourceId, Toast.LENGTH_SHORT).show();
                            listener.onStickersLoaded();
                        }
                    });
                } else {
                    JSONArray result = (JSONArray)response;

                    try {
                        stickerCollections.clear();

                        for (int i = 0; i < result.length(); i ++) {
                            String id = result.getJSONObject(i).getString("id");
                            String title = result.getJSONObject(i).getString("name");
                            String imageUrl = result.getJSONObject(i).getString("url");

                            StickerCategory category = new StickerCategory(id, title, imageUrl);
                            stickerCollections.add(category);
                            // Called once per added entry inside the loop, so three entries give
                            // three calls and an empty array gives none.
                            listener.onStickersLoaded();
                        }
                    } catch (JSONException ex) {
                        // A bad entry stops the loop, leaving the entries parsed before it in the
                        // list; the listener is not called for this failure.
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable(){
                            @Override
                            public void run() {
                                Toast.makeText(context, R.string.error_malformed_response, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }
        });
    }
}
