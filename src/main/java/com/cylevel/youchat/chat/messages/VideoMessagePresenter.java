/*
 * Binds the first MediaItem of a MediaGroupMessage as a video row, using the item's kind as a
 * state that picks the visible views and the thumbnail source. In bind, kind 0 starts
 * generateThumbnail, kinds 1 and 1000 show a Base64 preview from the item's path, and kinds 2 and
 * 1001 load a cached JPEG through Glide; kind 1000 also offers retry. generateThumbnail extracts a
 * frame from the item's URL with MediaMetadataRetriever and writes it to the cache file if that
 * file is absent. It creates a preview when the path is empty, then moves the kind to 2 and
 * persists the item. Kind changes the helpers make without saving only show on a later bind.
 */
package com.cylevel.youchat.chat.messages;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import app.storage.CacheDirsHolder;

import com.bumptech.glide.Glide;
import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.cylevel.youchat.App;
import com.cylevel.youchat.ServiceLocator;
import com.cylevel.youchat.chat.ChatRepository2;
import com.cylevel.youchat.data.chat.MediaGroupMessage;
import com.cylevel.youchat.data.chat.MediaItem;
import com.cylevel.youchat.media.VideoPlayerActivity;
import com.cylevel.youchat.util.DeviceUtils;
import com.cylevel.youchat.util.FileUtils;
import com.cylevel.youchat.util.ImageUtils;
import com.cylevel.youchat.util.StringUtils;
import com.cylevel.youchat.util.ThreadUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;

class VideoMessagePresenter extends BaseMessageBinder<MediaGroupMessage> {
    private MessageAdapter.VideoViewHolder holder;
    private Fragment fragment;

    /**
     * onDone is run through ThreadUtils.runOnMainThread after a frame is shown; it is not called
     * when no frame is found or extraction throws, so the spinner stays until a later bind.
     */
    interface ThumbnailCallback {
        void onDone();
    }

    VideoMessagePresenter(Fragment fragment, MessageAdapter.VideoViewHolder holder) {
        super(holder);
        this.holder = holder;
        this.fragment = fragment;
        holder.setBinder(this);
    }

    /**
     * In memory only: a kind-2 item whose displayName file is missing is switched to 1000 without
     * being saved, so bind takes the retry branch.
     */
    private void markMissingFileFailed(MediaItem item) {
        if (item.getKind() == 2) {
            if (item.getDisplayName() == null || !new File(item.getDisplayName()).exists()) {
                item.setKind(1000);
            }
        }
    }

    /**
     * Unlike the in-memory kind changes elsewhere, this persists the new kind through
     * addMediaItem.
     */
    private void setStatusAndSave(MediaItem item, int status) {
        item.setKind(status);
        ServiceLocator.getChatService().addMediaItem(item);
    }

    /**
     * Reads the same cache path generateThumbnail writes the frame to, scaled to 170 by 110 dp;
     * RESULT caches the resized bitmap rather than the source. A missing file only sets kind 1000
     * in memory, after bind has already shown the play button.
     */
    private void loadThumbnail(MediaItem item, ImageView view) {
        String filePath = CacheDirsHolder.getInstance().getFilePath(item.getId());
        File file = new File(filePath);
        if (file.exists()) {
            BitmapRequestBuilder builder = Glide.with(fragment).load(filePath).asBitmap();
            builder.diskCacheStrategy(DiskCacheStrategy.RESULT);
            builder.dontAnimate();
            builder.override((int) DeviceUtils.dpToPx(170), (int) DeviceUtils.dpToPx(110));
            builder.into(view);
        } else {
            item.setKind(1000);
        }
    }

    private void generateThumbnail(final MediaItem item, final ImageView imageView, final ThumbnailCallback callback) {

        // The item's path holds Base64 preview data; a posted task decodes and shows it first, or
        // else the view is cleared so no stale image remains.
        String cachedPath = item.getPath();
        if (!StringUtils.isEmpty(cachedPath)) {
            EncodedImageLoader runnable = new EncodedImageLoader(VideoMessagePresenter.this, cachedPath, imageView);
            App.getPrimaryHandler().post(runnable);
        } else {
            if (imageView != null) {
                imageView.setImageBitmap(null);
            }
        }

        final String url = item.getUrl();
        // Without a URL no frame can be extracted, so the item is saved with kind 1000 and bind
        // will offer retry.
        if (StringUtils.isEmpty(url)) {
            setStatusAndSave(item, 1000);
        } else {
            // Kind 1 is saved before extraction starts, so a rebind in the meantime shows the
            // spinner and preview instead of starting a second extraction.
            setStatusAndSave(item, 1);
            final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            Runnable parser = new Runnable() {
                @Override
                public void run() {
                    try {
                        // The empty header map selects the URL overload of setDataSource;
                        // getFrameAtTime with no argument may return null.
                        retriever.setDataSource(url, new HashMap());
                        final Bitmap frameAtTime = retriever.getFrameAtTime();
                        if (frameAtTime != null) {
                            // The cache path is keyed by item id and is the same path
                            // loadThumbnail reads for kinds 2 and 1001.
                            final String s = CacheDirsHolder.getInstance().getFilePath(item.getId());
                            item.setDisplayName(s);
                            item.setKind(2);

                            final File file = new File(s);
                            // When the file is absent, writing it, creating the preview and saving
                            // all run in one posted task, so the item is persisted only after the
                            // JPEG exists; an existing file is reused and the item saved at once.
                            if (!file.exists()) {
                                App.getPrimaryHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        FileUtils.saveBitmap(frameAtTime, Bitmap.CompressFormat.JPEG, s);
                                        // A preview is made only when the path is empty, from the
                                        // saved JPEG; the result is later decoded as Base64 by the
                                        // loaders.
                                        if (item.getPath() == null || item.getPath().length() == 0) {
                                            String byId = ImageUtils.createThumbnail(s);
                                            item.setPath(byId);
                                        }

                                        ChatRepository2 chatService = ServiceLocator.getChatService();
                                        item.setKind(2);
                                        chatService.addMediaItem(item);
                                    }
                                });
                            } else {
                                if (item.getPath() == null || item.getPath().length() == 0) {
                                    String byId = ImageUtils.createThumbnail(s);
                                    item.setPath(byId);
                                }

                                ChatRepository2 chatService = ServiceLocator.getChatService();
                                item.setKind(2);
                                chatService.addMediaItem(item);
                            }

                            // Shows the extracted frame directly, without waiting for the posted
                            // file write.
                            ThreadUtils.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (imageView != null) {
                                        imageView.setImageBitmap(frameAtTime);
                                    }

                                    if (callback != null) {
                                        callback.onDone();
                                    }
                                }
                            });

                        } else {
                            // A null frame saves kind 0, so the next bind runs extraction again.
                            setStatusAndSave(item, 0);
                        }
                    } catch (RuntimeException e) {
                        // Saved as 1000 so bind shows the retry button.
                        setStatusAndSave(item, 1000);
                        Log.e("VID_MES_PRES", "Thumbnail bitmap decode failed", e);
                    } finally {
                        // Release is guarded separately, so its failure is only logged and does
                        // not change the saved kind.
                        try {
                            retriever.release();
                        } catch (Exception e) {
                            Log.e("VID_MES_PRES", "Retriever release failed", e);
                        }
                    }
                }
            };

            App.getPrimaryHandler().post(parser);
        }
    }

    /**
     * The mime-type field is treated as a local file path: if it names an existing file the player
     * gets media.type 1 and that path, otherwise media.type 2 and the URL. SINGLE_TOP with
     * CLEAR_TOP reuses a running player instead of stacking another.
     */
    private void playVideo(MediaItem item) {
        Context context = holder.itemView.getContext();
        Intent intent = new Intent(context, VideoPlayerActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        String extractedSource;
        if (!StringUtils.isEmpty(item.getMimeType()) && new File(item.getMimeType()).exists()) {
            intent.putExtra("media.type", 1);
            extractedSource = item.getMimeType();
        } else {
            intent.putExtra("media.type", 2);
            extractedSource = item.getUrl();
        }

        intent.putExtra("media.source", extractedSource);
        context.startActivity(intent);
    }

    /**
     * An empty path sets kind 1000 in memory and leaves the view unchanged; otherwise the view is
     * cleared before the posted decode fills it.
     */
    private void loadBase64Thumbnail(MediaItem item, ImageView view) {
        String path = item.getPath();
        if (StringUtils.isEmpty(path)) {
            item.setKind(1000);
        } else {
            if (view != null) {
                view.setImageBitmap(null);
            }

            Base64ImageLoader runnable = new Base64ImageLoader(VideoMessagePresenter.this, path, view);
            App.getPrimaryHandler().post(runnable);
        }
    }

    @Override
    public void bind(final MediaGroupMessage mediaGroupMessage, boolean partially) {
        super.bind(mediaGroupMessage, partially);

        List<MediaItem> mergedItems = mediaGroupMessage.getItems();
        // An empty group only clears the thumbnail, leaving listeners and other views from earlier
        // binds.
        if (mergedItems.size() > 0) {
            final MediaItem item = mergedItems.get(0);
            // Runs before the switch so a kind-2 item whose file is gone lands in the 1000 branch
            // on this same bind.
            markMissingFileFailed(item);

            holder.playButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Disabled for 1000 ms after a tap so repeated taps do not start several
                    // players.
                    holder.playButton.setEnabled(false);
                    playVideo(item);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            holder.playButton.setEnabled(true);
                        }
                    }, 1000);
                }
            });

            // Re-enabled before the switch because the 1001 branch disables it and an earlier bind
            // may have left it disabled.
            holder.playButton.setEnabled(true);
            setStatus(mediaGroupMessage.getStatus());
            switch (item.getKind()) {
                case 0:
                    holder.progressBar.setVisibility(View.VISIBLE);
                    holder.progressBar.setValue(0);
                    holder.progressBar.spin();
                    holder.playButton.setVisibility(View.GONE);
                    holder.errorButton5.setVisibility(View.GONE);
                    holder.retryButton.setVisibility(View.GONE);
                    // The spinner and the hidden play button stay until this callback, which runs
                    // only when a frame was extracted.
                    generateThumbnail(item, holder.videoThumbnail, new ThumbnailCallback() {
                        @Override
                        public void onDone() {
                            if (holder != null) {
                                holder.progressBar.setVisibility(View.GONE);
                                holder.playButton.setVisibility(View.VISIBLE);
                            }
                        }
                    });

                    if (holder.maxSizeError != null) {
                        holder.maxSizeError.setVisibility(View.GONE);
                    }
                    break;
                case 1:
                    holder.progressBar.setVisibility(View.VISIBLE);
                    holder.progressBar.spin();
                    holder.playButton.setVisibility(View.GONE);
                    holder.errorButton5.setVisibility(View.GONE);
                    holder.retryButton.setVisibility(View.GONE);
                    // Kind 1 is saved when extraction starts, so this branch only shows the Base64
                    // preview while the spinner runs.
                    loadBase64Thumbnail(item, holder.videoThumbnail);
                    if (holder.maxSizeError != null) {
                        holder.maxSizeError.setVisibility(View.GONE);
                    }
                    break;
                case 2:
                    holder.progressBar.setVisibility(View.GONE);
                    holder.playButton.setVisibility(View.VISIBLE);
                    holder.errorButton5.setVisibility(View.GONE);
                    holder.retryButton.setVisibility(View.GONE);
                    loadThumbnail(item, holder.videoThumbnail);
                    if (holder.maxSizeError != null) {
                        holder.maxSizeError.setVisibility(View.GONE);
                    }
                    break;
                case 1000:
                    holder.progressBar.setVisibility(View.GONE);
                    holder.playButton.setVisibility(View.GONE);
                    holder.retryButton.setVisibility(View.VISIBLE);
                    // Retry reruns extraction and switches the row to the spinner at once;
                    // generateThumbnail itself saves kind 1 or 1000.
                    holder.retryButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            generateThumbnail(item, holder.videoThumbnail, new ThumbnailCallback() {
                                @Override
                                public void onDone() {
                                    holder.progressBar.setVisibility(View.GONE);
                                    holder.playButton.setVisibility(View.VISIBLE);
                                }
                            });

                            holder.retryButton.setVisibility(View.GONE);
                            holder.progressBar.setVisibility(View.VISIBLE);
                            holder.progressBar.spin();
                            holder.errorButton5.setVisibility(View.GONE);
                        }
                    });

                    loadBase64Thumbnail(item, holder.videoThumbnail);
                    if (holder.maxSizeError != null) {
                        holder.maxSizeError.setVisibility(View.GONE);
                    }
                    break;
                case 1001:
                    holder.progressBar.setVisibility(View.GONE);
                    holder.playButton.setVisibility(View.VISIBLE);
                    // Play stays visible but disabled and the size error shows, unless the status
                    // check below hides it.
                    holder.playButton.setEnabled(false);
                    holder.retryButton.setVisibility(View.GONE);
                    loadThumbnail(item, holder.videoThumbnail);
                    if (holder.maxSizeError != null) {
                        holder.maxSizeError.setVisibility(View.VISIBLE);
                    }
                    break;
                default:
                    break;
            }

            // Message status overrides the item branch: any status other than 1000 hides
            // errorButton5 and maxSizeError, so a kind-1001 item with status 0 shows no size
            // error; status 1000 shows errorButton5 and keeps maxSizeError as the switch set it.
            if (mediaGroupMessage.getStatus() != 1000) {
                holder.errorButton5.setVisibility(View.GONE);
                if (holder.maxSizeError != null) {
                    holder.maxSizeError.setVisibility(View.GONE);
                }
            } else {
                holder.errorButton5.setVisibility(View.VISIBLE);
            }

        } else {
            holder.videoThumbnail.setImageBitmap(null);
        }
    }

    @Override
    public View getContentView() {
        return holder.videoThumbnail;
    }
}
