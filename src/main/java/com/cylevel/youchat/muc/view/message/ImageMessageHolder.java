/*
 * Binds an image message row. bind clears the image, takes the first media item and turns a kind-2
 * item with a missing file into "failed". By kind, it then starts a load, waits, shows the saved
 * file through Glide, or shows the inline preview with a retry button. Loading decodes a base64
 * preview from the path field on a secondary handler, then on the main thread shows it and starts
 * the full Glide download; with no preview it downloads directly. ImageProgressTarget drives the
 * progress view, records kinds, saves the bitmap and reports the item to the MUC repository.
 * pendingInline lets stale background results be dropped.
 */
package com.cylevel.youchat.muc.view.message;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;

import at.grabner.circleprogress.CircleProgressView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.cylevel.youchat.App;
import com.cylevel.youchat.chat.media.ChatImagesActivity;
import com.cylevel.youchat.chat.messages.BaseMessageBinder;
import com.cylevel.youchat.chat.messages.MessageAdapter;
import com.cylevel.youchat.data.chat.ChatMessage;
import com.cylevel.youchat.data.chat.MediaGroupMessage;
import com.cylevel.youchat.data.chat.MediaItem;
import com.cylevel.youchat.muc.MucProvider;
import com.cylevel.youchat.util.DeviceUtils;
import com.cylevel.youchat.util.FileUtils;
import com.cylevel.youchat.util.ImageUtils;
import com.cylevel.youchat.util.StringUtils;
import com.cylevel.youchat.util.ThreadUtils;
import com.cylevel.youchat.util.glide.ProgressTarget;
import app.storage.CacheDirsHolder;

import java.io.File;
import java.util.List;

public class ImageMessageHolder extends BaseMessageBinder<MediaGroupMessage> {

    Fragment fragment;
    MessageAdapter.ImageProgressViewHolder views;
    /**
     * The latest background decode job started for this row; the main-thread callbacks apply their
     * bitmap only while they are still this job.
     */
    private Runnable pendingInline;

    public ImageMessageHolder(Fragment fragment, MessageAdapter.ImageProgressViewHolder views) {
        super(views);
        this.views = views;
        this.fragment = fragment;
        this.views.setBinder(this);
    }

    @Override
    public void onItemClicked(Fragment caller, ChatMessage itModel, boolean isLongClick) {
        super.onItemClicked(caller, itModel, isLongClick);

        if (!isLongClick && itModel instanceof MediaGroupMessage) {
            MediaGroupMessage message = (MediaGroupMessage) itModel;
            List<MediaItem> items = message.getContent();
            if (items.size() == 0) {
                return;
            }

            // only the first item is shown
            final MediaItem item = items.get(0);

            Intent intent = new Intent(caller.getContext(), ChatImagesActivity.class);
            // The viewer receives the item's thumbnail and sender values under these keys, and
            // request code 9 tags the returned result.
            intent.putExtra("EXTRA_CHAD_ID", item.getThumbnail());
            intent.putExtra("EXTRA_PRESSED_IMAGE_ID", item.getSender());

            caller.startActivityForResult(intent, 9);
        }
    }

    @Override
    public void bind(MediaGroupMessage message, boolean isActionArea) {
        super.bind(message, isActionArea);
        // Cleared first, even when the content is empty, so a decode still running for the
        // previous message can no longer draw into this row.
        pendingInline = null;

        if (message.getContent().size() == 0) {
            return;
        }

        // Cleared before any load so the reused view doesn't keep showing the previous message's
        // image while this one loads.
        views.image.setImageBitmap(null);

        // only the first item is shown
        final MediaItem item = message.getContent().get(0);

        // Runs before the switch so that a kind-2 item with a missing file is handled by the
        // failed branch with its retry button.
        validateFile(item);
        setStatus(message.getStatus());

        // kinds: 0 not loaded, 1 downloading, 2 stored locally, 1000 failed
        switch (item.getKind()) {
            case 0: {
                views.retryButton.setVisibility(View.GONE);
                views.progressBar.setVisibility(View.VISIBLE);

                loadImage(item);
                break;
            }

            case 1: {
                views.retryButton.setVisibility(View.GONE);
                views.progressBar.setVisibility(View.VISIBLE);
                break;
            }

            case 2: {
                views.retryButton.setVisibility(View.GONE);
                views.progressBar.setVisibility(View.GONE);

                loadLocalImage(item, views.image);
                break;
            }
            case 1000: {
                views.retryButton.setVisibility(View.VISIBLE);
                // In the failed state the inline preview, if one exists, is decoded and shown
                // behind the retry button.
                loadBase64Image(item, views.image);

                views.retryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        views.progressBar.setVisibility(View.VISIBLE);
                        views.progressBar.spin();

                        // Retry goes through the full load path, so it shows the inline preview
                        // again before the download starts.
                        loadImage(item);
                        views.retryButton.setVisibility(View.GONE);
                    }
                });

                views.progressBar.setVisibility(View.GONE);

                break;
            }

            default:
                break;
        }

        // The separate error button follows the message status, not the item kind: it is visible
        // only when the status is 1000.
        if (message.getStatus() != 1000) {
            views.errorButton3.setVisibility(View.GONE);
        } else {
            views.errorButton3.setVisibility(View.VISIBLE);
        }
    }

    private void loadImage(MediaItem item) {
        // Here the path field holds base64-encoded preview data, which the decoder turns into a
        // bitmap, not a file location.
        String img = item.getPath();

        views.image.setImageBitmap(null);
        if (!StringUtils.isEmpty(img)) {
            InlineImageDecoder decode = new InlineImageDecoder(this, img, item);
            // Recorded before posting, so the applier can recognise itself as the current job when
            // it reaches the main thread.
            pendingInline = decode;
            App.getSecondaryHandler().post(decode);
        } else {
            // With no inline preview the download starts at once; the ImageProgressTarget
            // constructor already starts the spinner.
            ProgressTarget<String, Bitmap> target = new ImageProgressTarget<>(
                    new com.bumptech.glide.request.target.BitmapImageViewTarget(views.image), item, views.progressBar, views.image
            );
            target.setModel(item.getUrl());
            Glide.with(fragment).load(item.getUrl()).asBitmap().into(target);
        }
    }

    private void loadLocalImage(MediaItem item, ImageView image) {
        // A missing file only sets the kind to failed; nothing is drawn, and the retry view
        // appears only on a later bind.
        if (item.getMimeType() == null ||
                !(new File(item.getMimeType())).exists()) {
            item.setKind(1000);
        } else {
            com.bumptech.glide.BitmapRequestBuilder request = Glide.with(image.getContext())
                    .load(item.getMimeType())
                    .asBitmap();

            // Caches the resized, cropped result, decoded at 170 by 110 dp converted to pixels,
            // the same size the map holder uses.
            request.diskCacheStrategy(DiskCacheStrategy.RESULT);
            request.centerCrop();
            request.override(
                    (int) DeviceUtils.dpToPx(170),
                    (int) DeviceUtils.dpToPx(110));

            request.into(image);
        }
    }

    private void validateFile(MediaItem item) {
        if (item.getKind() == 2 &&
                (item.getMimeType() == null || !(new File(item.getMimeType())).exists())) {

            item.setKind(1000);
        }
    }

    /**
     * Unlike loadImage, this only shows the inline preview and starts no download; an empty
     * preview marks the item failed and leaves the image blank.
     */
    private void loadBase64Image(MediaItem item, ImageView target) {
        String path = item.getPath();
        if (path == null || path.length() == 0) {
            item.setKind(1000);
            return;
        }

        InlineImageLoader loader = new InlineImageLoader(this, path, target);
        pendingInline = loader;
        App.getSecondaryHandler().post(loader);
    }

    @Override
    public View getContentView() {
        return views.image;
    }

    /**
     * This class is static and keeps the holder only to check that the row still expects its
     * result. It decodes in the background and
     * sets the bitmap on the main thread.
     */
    static class InlineImageLoader implements Runnable {

        final ImageMessageHolder holder;
        final String encoded;
        final ImageView imageView;

        InlineImageLoader(ImageMessageHolder holder, String encoded, ImageView imageView) {
            this.holder = holder;
            this.encoded = encoded;
            this.imageView = imageView;
        }

        @Override
        public void run() {
            // Both the base64 decode and the bitmap decode run on the background thread; only the
            // setter touches the view.
            byte[] decodedBytes = ImageUtils.decodeBase64(encoded);
            final Bitmap bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);

            InlineImageSetter setter = new InlineImageSetter(this, bitmap);
            ThreadUtils.runOnMainThread(setter);
        }

        class InlineImageSetter implements Runnable {

            final InlineImageLoader loader;
            final Bitmap bitmap;

            InlineImageSetter(InlineImageLoader decoder, Bitmap bitmap) {
                this.loader = decoder;
                this.bitmap = bitmap;
            }

            @Override
            public void run() {
                // The identity check on the main thread drops the bitmap when a newer bind or load
                // has replaced this job.
                if (loader.imageView != null && loader.holder.pendingInline == loader) {
                    loader.imageView.setImageBitmap(bitmap);
                }
            }
        }
    }

    /**
     * Follows the same decode-then-post pattern as InlineImageLoader, but after showing the
     * preview it also starts the full Glide download into the same view.
     */
    class InlineImageDecoder implements Runnable {

        final ImageMessageHolder holder;
        final String encoded;
        final MediaItem item;

        InlineImageDecoder(ImageMessageHolder holder, String encoded, MediaItem item) {
            this.holder = holder;
            this.encoded = encoded;
            this.item = item;
        }

        @Override
        public void run() {
            byte[] decodedBytes = ImageUtils.decodeBase64(encoded);
            final Bitmap bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);

            InlineImageApplier applier = new InlineImageApplier(this, bitmap);
            ThreadUtils.runOnMainThread(applier);
        }

        class InlineImageApplier implements Runnable {

            final InlineImageDecoder decoder;
            final Bitmap bitmap;

            InlineImageApplier(InlineImageDecoder decoder, Bitmap bitmap) {
                this.decoder = decoder;
                this.bitmap = bitmap;
            }

            @Override
            public void run() {
                // Only the current job may show its preview and start the download, so a
                // superseded decode neither draws nor triggers a request.
                if (decoder.holder.views != null && decoder.holder.pendingInline == decoder) {
                    decoder.holder.views.image.setImageBitmap(bitmap);

                    ProgressTarget<String, Bitmap> target = new ImageProgressTarget<>(
                            new com.bumptech.glide.request.target.BitmapImageViewTarget(decoder.holder.views.image), decoder.item,
                            decoder.holder.views.progressBar, decoder.holder.views.image
                    );

                    target.setModel(decoder.item.getUrl());
                    // The download is handed to Glide only while the fragment is attached;
                    // otherwise the row keeps just the preview.
                    if (decoder.holder.fragment != null && decoder.holder.fragment.isAdded())
                        Glide.with(decoder.holder.fragment).load(decoder.item.getUrl()).asBitmap().into(target);
                }
            }
        }
    }

    /**
     * Wraps a Glide target and mirrors the download on the circle progress view and in the media
     * item's kind: 1 while connecting, 2 when a bitmap arrives, 1000 on failure.
     */
    static class ImageProgressTarget<T> extends ProgressTarget<String, T> {

        private final MediaItem message;
        private final CircleProgressView progressView;
        private final ImageView imageView;

        ImageProgressTarget(com.bumptech.glide.request.target.Target<T> target, MediaItem message,
                            CircleProgressView progressView, ImageView imageView) {
            super(target);

            this.progressView = progressView;
            this.progressView.spin();
            this.imageView = imageView;
            this.message = message;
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
            // Marking the item as downloading here means a re-bind during the download takes the
            // spinner-only branch instead of starting another load.
            message.setKind(1);
        }

        @Override
        protected void onDelivered() {
            progressView.setVisibility(View.INVISIBLE);
        }

        @Override
        protected void onDownloaded() {
            // Once the bytes have arrived, the preview is cleared and the view spins again until
            // onResourceReady hides it.
            imageView.setImageBitmap(null);
            progressView.setValue(0);
            progressView.spin();
        }

        @Override
        protected void onDownloading(long bytesRead, long expectedLength) {
            progressView.stopSpinning();
            // Switches from spinning to a set value; for example, 40960 of 102400 bytes read fills
            // 40 percent of the circle.
            progressView.setValue(bytesRead);
            progressView.setMaxValue(expectedLength);
        }

        @Override
        public void onLoadFailed(Exception e, Drawable errorDrawable) {
            // on loading image failure
            message.setKind(1000);
            // The failure is published with kind 1000, so the next bind shows the failed branch
            // with retry.
            MucProvider.getRepository().onChatEvent(message);

            super.onLoadFailed(e, errorDrawable);
        }

        @Override
        public void onResourceReady(final T resource, com.bumptech.glide.request.animation.GlideAnimation<? super T> glideAnimation) {
            progressView.setVisibility(View.INVISIBLE);

            if (resource instanceof Bitmap) {
                message.setKind(2);

                final Bitmap bitmap = (Bitmap) resource;
                // The local copy goes to the cache thumbnail path for the item's id and is
                // recorded in the mime-type field, which validateFile and loadLocalImage read as
                // the file location.
                final String path = CacheDirsHolder.getInstance().getThumbnailPath(message.getId());

                message.setMimeType(path);
                // The file is written only if it doesn't exist yet; saving, media scanning and
                // thumbnail creation then run on the secondary handler.
                if (!(new File(path)).exists()) {
                    App.getSecondaryHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            // If the bitmap is empty or recycled by the time the job runs, nothing
                            // is saved and no event is sent.
                            if (bitmap.getHeight() > 0 &&
                                    bitmap.getWidth() > 0 && !bitmap.isRecycled()) {

                                FileUtils.saveBitmap(bitmap, Bitmap.CompressFormat.JPEG, path);
                                FileUtils.scanMediaFile(path);

                                // Only when the display name is empty is the path field replaced
                                // with the result of createThumbnail on the saved file.
                                if (message.getDisplayName() == null ||
                                        message.getDisplayName().length() == 0) {

                                    String thumbnail = ImageUtils.createThumbnail(path);
                                    message.setPath(thumbnail);
                                }

                                MucProvider.getRepository().onChatEvent(message);
                            }
                        }
                    });
                } else {
                    MucProvider.getRepository().onChatEvent(message);
                    FileUtils.scanMediaFile(message.getMimeType());
                }
            }

            // Called last, so the bitmap is handed on to the wrapped target after the item's state
            // has been updated.
            super.onResourceReady(resource, glideAnimation);
        }
    }
}
