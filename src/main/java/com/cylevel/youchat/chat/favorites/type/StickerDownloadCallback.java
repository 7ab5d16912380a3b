/*
 * Handles the API reply to a sticker URL request. On success it loads the sticker from the
 * returned URL into the view through Glide, with an Authorization header, and also starts a
 * download through StickerDownloader. An API error, or a reply without a usable url, shows a short
 * toast instead. All view and toast work is posted to the main thread.
 */
package com.cylevel.youchat.chat.favorites.type;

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

class StickerDownloadCallback
        implements ApiClient.ApiCallback {
    final ImageView imageView;

    StickerDownloadCallback(StickerHolder holder, ImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    public void onResult(Object result, final ApiError error) {
        Runnable uiRunnable = null;
        // An API error supplies its own message resource for the toast.
        if (error != null) {
            uiRunnable = new Runnable() {
                @Override
                public void run() {
                    Toast toast = Toast.makeText(App.getAppContext(), error.getMessageResourceId(), Toast.LENGTH_SHORT);
                    toast.show();
                }
            };
        } else {
            // A successful result is expected to be a JSON object.
            JSONObject resultObject = (JSONObject) result;

            try {
                String url = resultObject.getString("url");
                // An empty url is treated like a missing one and leads to the same
                // malformed-response toast.
                if (StringUtils.isEmpty(url)) {
                    throw new JSONException("Empty url for sticker");
                }

                final String API_KEY = "YOUR_STICKER_API_TOKEN";

                com.bumptech.glide.load.model.LazyHeaders.Builder headerBuilder = new com.bumptech.glide.load.model.LazyHeaders.Builder();
                headerBuilder.addHeader("Authorization", API_KEY);

                com.bumptech.glide.load.model.LazyHeaders headers = headerBuilder.build();
                // The header goes with every Glide fetch of this URL.
                com.bumptech.glide.load.model.GlideUrl downloadFetcher = new com.bumptech.glide.load.model.GlideUrl(url, headers);

                ThreadUtils.runOnMainThread(new StickerLoadRunnable(this, downloadFetcher));

                // Called on the callback's thread right after the display load is queued.
                new StickerDownloader().downloadSticker(url, imageView.getContext());
            }
            catch (JSONException ex) {
                uiRunnable = new Runnable() {
                    @Override
                    public void run() {
                        Toast toast = Toast.makeText(
                                App.getAppContext(), R.string.error_malformed_response, Toast.LENGTH_SHORT
                        );
                        toast.show();
                    }
                };
            }
        }

        // The success path posts its own work, so only the two error paths leave a runnable here.
        if (uiRunnable != null) {
            ThreadUtils.runOnMainThread(uiRunnable);
        }
    }
}
