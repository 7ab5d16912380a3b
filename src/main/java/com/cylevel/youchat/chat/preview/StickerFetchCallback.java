/*
 * Handles the reply to the sticker URL request made by StickerPreview.fetchSticker. On success it
 * builds a Glide URL carrying an Authorization header, hands the load to the UI thread through
 * StickerLoadRunnable and starts a StickerDownloader for the same URL. On an API error or a bad
 * payload it posts a toast to the UI thread instead.
 */
package com.cylevel.youchat.chat.preview;

import android.widget.ImageView;
import android.widget.Toast;

import com.cylevel.youchat.App;
import com.cylevel.youchat.R;
import com.cylevel.youchat.api.ApiError;
import com.cylevel.youchat.api.http.ApiClient;
import com.cylevel.youchat.chat.stickers.StickerDownloader;
import com.cylevel.youchat.util.StringUtils;
import com.cylevel.youchat.util.ThreadUtils;

import org.json.JSONException;
import org.json.JSONObject;

final class StickerFetchCallback implements ApiClient.ApiCallback {
    /**
     * Read by StickerLoadRunnable, which loads the sticker into this view.
     */
    final ImageView view;

    StickerFetchCallback(StickerPreview preview, ImageView imageView) {
        this.view = imageView;
    }

    @Override
    public void onResult(Object payload, final ApiError error) {
        final Runnable toastRunnable;

        // An API error shows that error's own message resource.
        if (error != null) {
            toastRunnable = new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(App.getAppContext(),
                            error.getMessageResourceId(),
                            Toast.LENGTH_SHORT).show();
                }
            };
        } else {
            // On success the payload is cast to a JSONObject; getString throws JSONException when
            // the url field is missing.
            JSONObject data = (JSONObject) payload;

            try {
                String url = data.getString("url");

                // An empty url is routed into the same malformed-response toast as a missing one.
                if (StringUtils.isEmpty(url)) {
                    throw new JSONException("Empty url for sticker");
                }

                com.bumptech.glide.load.model.LazyHeaders.Builder headersBuilder = new com.bumptech.glide.load.model.LazyHeaders.Builder();
                headersBuilder.addHeader("Authorization", "YOUR_STICKER_API_TOKEN");
                final com.bumptech.glide.load.model.LazyHeaders headers = headersBuilder.build();

                final com.bumptech.glide.load.model.GlideUrl glideUrl = new com.bumptech.glide.load.model.GlideUrl(url, headers);

                // Glide loads into views from the main thread, so the load is handed to the UI
                // thread.
                ThreadUtils.runOnUiThread(new StickerLoadRunnable(this, glideUrl));

                StickerDownloader downloader = new StickerDownloader();
                downloader.downloadSticker(url, view.getContext());

                // Returning here skips the error toast at the end.
                return;
            } catch (JSONException e) {
                toastRunnable = new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(App.getAppContext(), R.string.error_malformed_response, Toast.LENGTH_SHORT).show();
                    }
                };
            }
        }

        // Both failure paths end here, with the toast posted to the UI thread.
        ThreadUtils.runOnUiThread(toastRunnable);
    }
}
