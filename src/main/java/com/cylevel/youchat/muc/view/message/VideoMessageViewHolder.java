/*
 * Binds a video chat message to its row. The first media item's kind decides whether the row shows
 * a spinner, a thumbnail with play, retry, or a size error, and play opens VideoPlayerActivity.
 * The kind works as a state that the helpers here move along: generateThumbnail sets 1 while it
 * pulls a frame from the item's URL, 2 once a frame is extracted, 0 when no frame comes back and
 * 1000 on a missing URL or a runtime failure. setStatus and the success path pass the item to the
 * MUC repository through onChatEvent. loadThumbnail, loadBase64Image and markMissingFile set 1000
 * in memory only.
 */
package com.cylevel.youchat.muc.view.message;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.cylevel.youchat.App;
import com.cylevel.youchat.chat.messages.BaseMessageBinder;
import com.cylevel.youchat.chat.messages.MessageAdapter;
import com.cylevel.youchat.data.chat.MediaGroupMessage;
import com.cylevel.youchat.data.chat.MediaItem;
import com.cylevel.youchat.media.VideoPlayerActivity;
import com.cylevel.youchat.muc.MucProvider;
import com.cylevel.youchat.muc.repository.MucRepository;
import com.cylevel.youchat.util.DeviceUtils;
import com.cylevel.youchat.util.FileUtils;
import com.cylevel.youchat.util.ImageUtils;
import com.cylevel.youchat.util.StringUtils;
import com.cylevel.youchat.util.ThreadUtils;
import app.storage.CacheDirsHolder;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class VideoMessageViewHolder extends BaseMessageBinder<MediaGroupMessage> {
    private Fragment fragment;
    private MessageAdapter.VideoViewHolder videoHolder;

    public VideoMessageViewHolder(Fragment fragment, MessageAdapter.VideoViewHolder viewHolder) {
        super(viewHolder);
        this.videoHolder = viewHolder;
        this.fragment = fragment;
        viewHolder.setBinder(this);
    }

    @Override
    public void bind(final MediaGroupMessage element, boolean checked) {
        super.bind(element, checked);
        final List<MediaItem> items = element.getItems();
        if (items.size() > 0) {
            final MediaItem item = items.get(0);
            // Runs before the switch so that a kind-2 item whose cached thumbnail file has
            // vanished takes the 1000 branch and offers retry.
            markMissingFile(item);
            videoHolder.playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disables play for 1000 ms after a tap, so a quick second tap cannot launch
                    // the player twice.
                    videoHolder.playButton.setEnabled(false);
                    playVideo(item);
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            videoHolder.playButton.setEnabled(true);
                        }
                    }, 1000);
                }
            });
            setStatus(element.getStatus());
            switch (item.getKind()) {
                // Kind 0 means no thumbnail yet, so the spinner starts from 0 and generation
                // begins. Play appears only when the callback fires, and that needs a frame to be
                // extracted.
                case 0:
                    videoHolder.progressBar.setVisibility(View.VISIBLE);
                    videoHolder.progressBar.setValue(0);
                    videoHolder.progressBar.spin();
                    videoHolder.playButton.setVisibility(View.GONE);
                    videoHolder.errorButton5.setVisibility(View.GONE);
                    videoHolder.retryButton.setVisibility(View.GONE);
                    generateThumbnail(item, videoHolder.videoThumbnail, new ThumbnailCallback() {
                        @Override
                        public void onComplete() {
                            if (videoHolder != null) {
                                videoHolder.progressBar.setVisibility(View.GONE);
                                videoHolder.playButton.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                    if (videoHolder.maxSizeError != null) {
                        videoHolder.maxSizeError.setVisibility(View.GONE);
                    }
                    break;
                // Kind 1 means extraction is already running, so this bind only draws the stored
                // base64 preview behind the spinner and starts no second extraction.
                case 1:
                    videoHolder.progressBar.setVisibility(View.VISIBLE);
                    videoHolder.progressBar.spin();
                    videoHolder.playButton.setVisibility(View.GONE);
                    videoHolder.errorButton5.setVisibility(View.GONE);
                    videoHolder.retryButton.setVisibility(View.GONE);
                    loadBase64Image(item, videoHolder.videoThumbnail);
                    if (videoHolder.maxSizeError != null) {
                        videoHolder.maxSizeError.setVisibility(View.GONE);
                    }
                    break;
                case 2:
                    videoHolder.progressBar.setVisibility(View.GONE);
                    videoHolder.playButton.setVisibility(View.VISIBLE);
                    videoHolder.errorButton5.setVisibility(View.GONE);
                    videoHolder.retryButton.setVisibility(View.GONE);
                    loadThumbnail(item, videoHolder.videoThumbnail);
                    if (videoHolder.maxSizeError != null) {
                        videoHolder.maxSizeError.setVisibility(View.GONE);
                    }
                    break;
                // Kind 1001 shows the thumbnail with a visible but disabled play button and the
                // size error label, so the video cannot be opened from this row.
                case 1001:
                    loadThumbnail(item, videoHolder.videoThumbnail);
                    videoHolder.progressBar.setVisibility(View.GONE);
                    videoHolder.playButton.setVisibility(View.VISIBLE);
                    videoHolder.playButton.setEnabled(false);
                    videoHolder.retryButton.setVisibility(View.GONE);
                    if (videoHolder.maxSizeError != null) {
                        videoHolder.maxSizeError.setVisibility(View.VISIBLE);
                    }
                    break;
                // Kind 1000 draws any base64 preview and offers retry in place of play. A retry
                // click reruns generateThumbnail, whose callback hides the spinner and restores
                // play once a frame arrives.
                case 1000:
                    loadBase64Image(item, videoHolder.videoThumbnail);
                    videoHolder.progressBar.setVisibility(View.GONE);
                    videoHolder.playButton.setVisibility(View.GONE);
                    videoHolder.retryButton.setVisibility(View.VISIBLE);
                    videoHolder.retryButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            generateThumbnail(item, videoHolder.videoThumbnail, new ThumbnailCallback() {
                                @Override
                                public void onComplete() {
                                    videoHolder.progressBar.setVisibility(View.GONE);
                                    videoHolder.playButton.setVisibility(View.VISIBLE);
                                }
                            });
                            videoHolder.retryButton.setVisibility(View.GONE);
                            videoHolder.progressBar.setVisibility(View.VISIBLE);
                            videoHolder.progressBar.spin();
                            videoHolder.errorButton5.setVisibility(View.GONE);
                        }
                    });
                    if (videoHolder.maxSizeError != null) {
                        videoHolder.maxSizeError.setVisibility(View.GONE);
                    }
                    break;
            }
            // Message status 1000 forces errorButton5 visible whatever the item kind. Any other
            // status hides it and the size error label, which also overrides the label shown by
            // the 1001 branch.
            if(element.getStatus() != 1000) {
                videoHolder.errorButton5.setVisibility(View.GONE);
                if (videoHolder.maxSizeError != null) {
                    videoHolder.maxSizeError.setVisibility(View.GONE);
                }
            }else{
                videoHolder.errorButton5.setVisibility(View.VISIBLE);
            }
        } else {
            videoHolder.videoThumbnail.setImageBitmap(null);
        }
    }

    @Override
    public View getContentView() {
        return videoHolder.videoThumbnail;
    }

    /**
     * Shows any stored base64 preview at once, then posts frame extraction from the item's URL to
     * the primary handler. On success the frame is cached under the item's id, the item becomes
     * kind 2 and goes to the repository, and the frame is set on imageView before callback runs on
     * the UI thread. No failure path calls callback.
     */
    private void generateThumbnail(final MediaItem item, final ImageView imageView, final ThumbnailCallback callback) {
        // The path field holds base64 preview text here, not a file path.
        String base64 = item.getPath();
        if (!StringUtils.isEmpty(base64)) {
            Base64ThumbnailTask task = new Base64ThumbnailTask(this, base64, imageView);
            App.getPrimaryHandler().post(task);
        } else if (imageView != null) {
            imageView.setImageBitmap(null);
        }
        final String url = item.getUrl();
        // Without a URL there is nothing to extract from, so the item is marked 1000 and the
        // method stops, leaving the preview drawn above in place.
        if (StringUtils.isEmpty(url)) {
            setStatus(item, 1000);
            return;
        }

        // Kind 1 is published before the work is posted, so a rebind during extraction takes the
        // kind-1 branch instead of starting another extraction.
        setStatus(item, 1);

        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Runnable task = new Runnable() {
            public void run() {
                try {
                    retriever.setDataSource(url, new HashMap<String, String>());

                    // With no argument the retriever picks a representative frame, and it returns
                    // null when none can be produced.
                    final Bitmap bitmap = retriever.getFrameAtTime();
                    if (bitmap != null) {
                        // displayName stores the cache path that markMissingFile checks on later
                        // binds, while loadThumbnail recomputes the same path from the id.
                        final String thumbPath = CacheDirsHolder.getInstance().getVideoThumbnailPath(item.getId());
                        item.setDisplayName(thumbPath);
                        item.setKind(2);
                        // A new frame is written to disk in a separate posted task, and the
                        // repository is notified only after the write. The base64 path is filled
                        // only when empty, so an existing preview is kept.
                        if (!new File(thumbPath).exists()) {
                            App.getPrimaryHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    FileUtils.saveBitmap(bitmap, Bitmap.CompressFormat.JPEG, thumbPath);
                                    if (item.getPath() == null || item.getPath().length() == 0) {
                                        String base64 = ImageUtils.createThumbnail(thumbPath);
                                        item.setPath(base64);
                                    }
                                    MucRepository repo = MucProvider.getRepository();
                                    item.setKind(2);
                                    repo.onChatEvent(item);
                                }
                            });
                        } else {
                            if (item.getPath() == null || item.getPath().length() == 0) {
                                String base64 = ImageUtils.createThumbnail(thumbPath);
                                item.setPath(base64);
                            }
                            MucRepository repo = MucProvider.getRepository();
                            item.setKind(2);
                            repo.onChatEvent(item);
                        }
                        ThreadUtils.runOnUiThread(new Runnable() {
                            public void run() {
                                if (imageView != null) {
                                    imageView.setImageBitmap(bitmap);
                                }

                                if (callback != null) {
                                    callback.onComplete();
                                }
                            }
                        });

                    } else {
                        // No frame comes back, so the kind returns to 0 and the next bind starts
                        // generation again.
                        setStatus(item, 0);
                    }
                } catch (RuntimeException bfd) {
                    setStatus(item, 1000);
                    Log.e("VID_MES_PRES", "Thumbnail bitmap decode failed", bfd);
                } finally {
                    try {
                        retriever.release();
                    } catch (Exception e) {
                        Log.e("VID_MES_PRES", "Retriever release failed", e);
                    }
                }
            }
        };

        App.getPrimaryHandler().post(task);

    }

    /**
     * Draws the base64 preview stored in the item's path. With none, the kind becomes 1000 in
     * memory only, with no repository event, and the views set by the caller stay as they are.
     */
    private void loadBase64Image(MediaItem mediaItem, ImageView imageView) {
        String base64 = mediaItem.getPath();
        if (StringUtils.isEmpty(base64)) {
            mediaItem.setKind(1000);
        } else {
            if (imageView != null) {
                imageView.setImageBitmap(null);
            }
            Base64ImageTask task = new Base64ImageTask(this, base64, imageView);
            App.getPrimaryHandler().post(task);
        }
    }

    /**
     * Opens VideoPlayerActivity for the item, with the mime-type field read as a local file path.
     * An existing local file is sent with media.type 1. Otherwise the URL is sent with media.type
     * 2, and with neither the activity starts with no media extras.
     */
    private void playVideo(MediaItem item){
        Context context = videoHolder.itemView.getContext();
        Intent intent = new Intent(context, VideoPlayerActivity.class);
        // SINGLE_TOP with CLEAR_TOP reuses a player already in the task, clearing activities above
        // it, instead of opening a second one.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        if(!StringUtils.isEmpty(item.getMimeType()) && new File(item.getMimeType()).exists()) {
            intent.putExtra("media.type", 1);
            intent.putExtra("media.source", item.getMimeType());
        }else if (!StringUtils.isEmpty(item.getUrl())) {
            intent.putExtra("media.type", 2);
            intent.putExtra("media.source", item.getUrl());
        }
        context.startActivity(intent);
    }

    interface ThumbnailCallback {

        void onComplete();
    }

    /**
     * Loads the cached JPEG for the item's id through Glide, sized to 170 by 110 dp, with no
     * animation and kept in Glide's disk cache in its resized form. A missing file sets kind 1000
     * in memory only, so retry appears only on a later bind.
     */
    private void loadThumbnail(final MediaItem mediaItem, ImageView imageView) {
        String path = CacheDirsHolder.getInstance().getVideoThumbnailPath(mediaItem.getId());
        if(new File(path).exists()) {
            final int pxHeight = (int) DeviceUtils.dpToPx(110);
            final int pxWidth = (int) DeviceUtils.dpToPx(170);
            com.bumptech.glide.BitmapRequestBuilder u = Glide.with(fragment).load(path).asBitmap();
            u.diskCacheStrategy(DiskCacheStrategy.RESULT);
            u.dontAnimate();
            u.override(pxWidth, pxHeight);
            u.into(imageView);
        }else{
            // File not found
            mediaItem.setKind(1000);
        }
    }

    /**
     * Downgrades a kind-2 item to 1000 when the thumbnail path in displayName is null or gone from
     * disk. Other kinds are left alone, and the change stays in memory.
     */
    private void markMissingFile(MediaItem item) {
        if (item.getKind() == 2) {
            if(item.getDisplayName() == null || !new File(item.getDisplayName()).exists()){
                item.setKind(1000);
            }
        }
    }

    /**
     * Item-level counterpart of the inherited setStatus(int): it writes the kind and pushes the
     * item to the MUC repository through onChatEvent.
     */
    private void setStatus(MediaItem item, int status) {
        item.setKind(status);
        MucRepository repo = MucProvider.getRepository();
        repo.onChatEvent(item);
    }
}
