/*
 * Shows a sticker message: it uses a locally stored file when there is one and downloads the
 * sticker otherwise. bind posts a StickerLookupCallback to the privacy Realm thread. That callback
 * looks for a matching Attachment2 row or a cached sticker file and posts the result back through
 * the item view. StickerImageUpdateTask then either loads the local preview with Glide or asks
 * ApiClient for the sticker URL, loads it with a progress target and starts StickerDownloader.
 * boundEmoticon is shared between bind and the update task, so a late lookup result for a reused
 * row is dropped.
 */
package com.cylevel.youchat.chat.messages;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import at.grabner.circleprogress.CircleProgressView;

import app.storage.CacheDirsHolder;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.cylevel.youchat.App;
import com.cylevel.youchat.R;
import com.cylevel.youchat.api.ApiError;
import com.cylevel.youchat.api.http.ApiClient;
import com.cylevel.youchat.chat.stickers.StickerDownloader;
import com.cylevel.youchat.data.chat.StickerMessage;
import com.cylevel.youchat.message.Attachment2;
import com.cylevel.youchat.realmthread.RealmConsumer;
import com.cylevel.youchat.realmthread.RealmThreads;
import com.cylevel.youchat.util.StringUtils;
import com.cylevel.youchat.util.ThreadUtils;
import com.cylevel.youchat.util.glide.ProgressTarget;
import com.rockerhieu.emojicon.emoticon.Emoticon;

import io.realm.RealmQuery;

import java.io.File;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class StickerViewHolder extends BaseMessageBinder<StickerMessage>  {

    private Fragment fragment;
    MessageAdapter.StickerViewHolder binding;
    /**
     * The emoticon from the most recent bind; StickerImageUpdateTask compares it by identity.
     */
    private Emoticon boundEmoticon;

    public StickerViewHolder(Fragment fragment, MessageAdapter.StickerViewHolder viewHolder){
        super(viewHolder);
        this.binding = viewHolder;
        this.fragment = fragment;
        binding.setBinder(this);
    }

    private void loadPreview(Emoticon emoticon, ImageView imageView){
        // An empty emoticon.getPath() selects the cached-sticker path keyed by emoticon.getId(). Otherwise
        // the stored path is built from both values.
        String path = StringUtils.isEmpty(emoticon.getPath())?CacheDirsHolder.getInstance().getCachedStickerPath(emoticon.getId()):CacheDirsHolder.getInstance().getStickerPath(emoticon.getPath(), emoticon.getId());
        // Glide starts only while the fragment is added; otherwise the image stays as it was.
        if(fragment.isAdded()) {
            com.bumptech.glide.DrawableRequestBuilder glide = com.bumptech.glide.Glide.with(fragment).load(path);
            // SOURCE stores the original data on disk rather than a transformed result.
            glide.diskCacheStrategy(DiskCacheStrategy.SOURCE);
            glide.into(imageView);
        }
    }

    private void loadSticker(final Emoticon emoticon, final ImageView imageView, final CircleProgressView progressView){
        // Cleared first so a reused view does not show the previous sticker while the URL is
        // fetched.
        imageView.setImageBitmap(null);
        // The thread of this callback is not fixed here, so every view change inside it goes
        // through ThreadUtils.runOnMainThread.
        ApiClient.getInstance().getStickerUrl(emoticon.getId(), new ApiClient.ApiCallback(){

            @Override
            public void onResult(Object result, final ApiError error) {
                // On an API error, a toast is shown and the progress bar is hidden.
                if(error != null){
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            progressView.stopSpinning();
                            progressView.setVisibility(View.INVISIBLE);
                            Toast.makeText(App.getAppContext(), error.getMessageResourceId(), Toast.LENGTH_SHORT).show();
                        }
                    };
                    ThreadUtils.runOnMainThread(r);
                    return;
                }
                // When error is null, result is cast to JSONObject.
                JSONObject jsonObject = (JSONObject) result;
                try {
                    String url = jsonObject.getString("url");
                    // An empty url takes the same catch as a missing key, so both cases show
                    // error_malformed_response.
                    if(StringUtils.isEmpty(url)){
                        throw new JSONException("Empty url for sticker");
                    }

                    // The request carries an Authorization header through a GlideUrl, while the
                    // progress target's model is the plain url string.
                    com.bumptech.glide.load.model.LazyHeaders.Builder builder = new com.bumptech.glide.load.model.LazyHeaders.Builder();
                    builder.addHeader("Authorization", "YOUR_API_TOKEN");
                    com.bumptech.glide.load.model.LazyHeaders headers = builder.build();
                    com.bumptech.glide.load.model.GlideUrl glideUrl = new com.bumptech.glide.load.model.GlideUrl(url,headers);

                    final String url1 = url;
                    Runnable r = new Runnable(){
                        @Override
                        public void run() {
                            StickerProgressTarget progressTarget1 = new StickerProgressTarget<>(new com.bumptech.glide.request.target.GlideDrawableImageViewTarget(imageView),emoticon,progressView, imageView);
                            progressTarget1.setModel(url1);
                            // The fragment may have been detached by the time this runs on the
                            // main thread; the load is then skipped and the spinner keeps turning.
                            if(fragment != null && fragment.isAdded()) {
                                com.bumptech.glide.DrawableTypeRequest from = com.bumptech.glide.Glide.with(fragment).load(glideUrl);
                                from.diskCacheStrategy(DiskCacheStrategy.SOURCE);
                                from.into(progressTarget1);
                            }
                        }

                    };
                    ThreadUtils.runOnMainThread(r);
                    // The downloader gets the plain url without the header, and it starts from the
                    // callback's thread right after the main-thread post is queued.
                    StickerDownloader downloader = new StickerDownloader();
                    downloader.downloadSticker(url, imageView.getContext());
                } catch (JSONException e) {
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            progressView.stopSpinning();
                            progressView.setVisibility(View.INVISIBLE);
                            Toast.makeText(App.getAppContext(), R.string.error_malformed_response, Toast.LENGTH_SHORT).show();
                        }
                    };
                    ThreadUtils.runOnMainThread(runnable);
                }

            }

        });
    }

    @Override
    public void bind(StickerMessage message, boolean selected) {
        super.bind(message, selected);
        final Emoticon emoticon = message.getContent();
        // Recorded before the async lookup so the lookup's result can be matched to this bind.
        boundEmoticon = emoticon;
        // A WeakReference keeps the lookup from holding on to the row view; if the view has been
        // collected, the lookup ends without posting.
        WeakReference<View> itemView = new WeakReference<View>(binding.itemView);
        RealmThreads.getPrivacyThread().postAsync(new StickerLookupCallback(this, itemView, emoticon));
    }

    @Override
    public View getContentView() {
        return binding.stickerImage;
    }

    /**
     * Progress target for sticker downloads; unlike the image target it never changes message
     * state.
     */
    private static class StickerProgressTarget<T> extends ProgressTarget<String, T> {

        private final CircleProgressView progressView;
        private final ImageView imageView;

        StickerProgressTarget(com.bumptech.glide.request.target.Target<T> target, Emoticon emoticon, CircleProgressView progressView, ImageView imageView) {
            super(target);
            this.progressView = progressView;
            this.progressView.spin();
            this.imageView = imageView;
        }

        @Override
        public int getGranularityPercentage() {
            return 20;
        }

        @Override
        protected void onConnecting() {
            progressView.setValue(0);
            progressView.spin();
            progressView.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onDelivered() {
            progressView.setVisibility(View.INVISIBLE);
        }

        @Override
        protected void onDownloaded() {
            imageView.setImageBitmap(null);
            progressView.setValue(0);
            progressView.spin();
        }

        @Override
        protected void onDownloading(long bytesRead, long expectedLength) {
            progressView.stopSpinning();
            progressView.setValue(bytesRead);
            progressView.setMaxValue(expectedLength);
        }

        /**
         * A drawable resource is set directly on the image. The wrapped target is not called.
         */
        @Override
        public void onResourceReady(T resource, com.bumptech.glide.request.animation.GlideAnimation<? super T> glideAnimation) {
            progressView.setVisibility(View.INVISIBLE);
            // GifDrawable is also a Drawable, so both branches set the drawable; a resource that
            // is not a Drawable only hides the spinner.
            if(resource instanceof com.bumptech.glide.load.resource.gif.GifDrawable){
                com.bumptech.glide.load.resource.gif.GifDrawable drawable = (com.bumptech.glide.load.resource.gif.GifDrawable) resource;
                imageView.setImageDrawable(drawable);
            } else if(resource instanceof android.graphics.drawable.Drawable){
                imageView.setImageDrawable((android.graphics.drawable.Drawable) resource);
            }
        }
    }

    /**
     * Runs on a Realm thread to find where a sticker is stored, then passes the result to the UI
     * thread through the view.
     */
    static class StickerLookupCallback implements RealmConsumer {

        final StickerViewHolder holder;
        final WeakReference reference;
        final Emoticon emoticon;

        StickerLookupCallback(StickerViewHolder holder, WeakReference reference, Emoticon emoticon) {
            this.holder = holder;
            this.reference = reference;
            this.emoticon = emoticon;
        }

        @Override
        public void accept(io.realm.Realm realm) {
            View view = (View) reference.get();
            if(view == null){
                return;
            }
            String path = null;
            RealmQuery query = realm.where(Attachment2.class);
            // An attachment matches when its thumbnail field equals the emoticon id.
            query.equalTo("thumbnail", emoticon.getId());
            Attachment2 attachment2 = (Attachment2) query.findFirst();
            if(attachment2 != null){
                path = CacheDirsHolder.getInstance().getStickerPath(attachment2.getFilePath(), emoticon.getId());
                // The file path is written into the emoticon because loadPreview builds its path
                // from the emoticon, not from the lookup result.
                emoticon.setPath(attachment2.getFilePath());
            }else{
                String imagePath = CacheDirsHolder.getInstance().getCachedStickerPath(emoticon.getId());
                File file = new File(imagePath);
                // With no cached file, path stays null and the update task takes the download
                // route.
                if(file.exists()){
                    path = file.getPath();
                }
            }
            view.post(new StickerImageUpdateTask(this, path));
        }

        static class StickerImageUpdateTask implements Runnable{

            final StickerLookupCallback lookup;
            final String path;
            StickerImageUpdateTask(StickerLookupCallback lookup, String path) {
                this.lookup = lookup;
                this.path = path;
            }

            @Override
            public void run() {
                // An identity check: if the holder was rebound to another emoticon in the
                // meantime, this result is dropped.
                if(lookup.holder.boundEmoticon != lookup.emoticon){
                    return;
                }
                if(!StringUtils.isEmpty(path)){
                    // path only decides the branch; loadPreview builds its own path from the
                    // emoticon.
                    lookup.holder.loadPreview(lookup.emoticon, lookup.holder.binding.stickerImage);
                }else{
                    // No local file, so the spinner is shown before the URL request.
                    lookup.holder.binding.progressBar.setVisibility(View.VISIBLE);
                    lookup.holder.binding.progressBar.spin();
                    lookup.holder.loadSticker(lookup.emoticon, lookup.holder.binding.stickerImage, lookup.holder.binding.progressBar);
                }
            }
        }
    }

}
