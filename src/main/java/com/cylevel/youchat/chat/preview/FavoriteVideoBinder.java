/*
 * Binds a video favorite in a message row and, on request, opens a dialog with a larger preview
 * and a play button. Both bind and showDialog pick a thumbnail loader by the kind of the first
 * media item. The loader either decodes Base64 text from getPath on App.getPrimaryHandler, loads a
 * cached media file found by item id through Glide, or reads a frame from the video URL through
 * VideoFrameTask. The play button starts VideoPlayerActivity with either a local file or the URL.
 */
package com.cylevel.youchat.chat.preview;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.storage.CacheDirsHolder;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.cylevel.youchat.App;
import com.cylevel.youchat.R;
import com.cylevel.youchat.chat.messages.MessageViewHolder;
import com.cylevel.youchat.data.chat.MediaGroupMessage;
import com.cylevel.youchat.data.chat.MediaItem;
import com.cylevel.youchat.media.VideoPlayerActivity;
import com.cylevel.youchat.util.DeviceUtils;
import com.cylevel.youchat.util.StringUtils;
import com.cylevel.youchat.vcard2.VCardLoader;

import java.io.File;
import java.util.List;

public class FavoriteVideoBinder extends BasePreview<MediaGroupMessage> {
    /**
     * Log tag used by VideoFrameTask when frame extraction fails.
     */
    final static String TAG  = "l";
    protected FavoriteVideoBinder(MessageViewHolder holder, VCardLoader vCardLoader) {
        super(holder, vCardLoader);
        holder.setActionListener(this);
    }

    /**
     * The activity gets media.type 1 with a local path when getMimeType names an existing file,
     * and otherwise media.type 2 with the item's URL as media.source. SINGLE_TOP with CLEAR_TOP
     * reuses a running VideoPlayerActivity in the task, clearing any activities above it, instead
     * of starting another.
     */
    private void playVideo(MediaItem item) {
        Context context = host.itemView.getContext();
        Intent intent = new Intent(context, VideoPlayerActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        String source;
        if (!StringUtils.isEmpty(item.getMimeType()) &&
                new File(item.getMimeType()).exists()) {
            intent.putExtra("media.type", 1);
            source = item.getMimeType();
        } else {
            intent.putExtra("media.type", 2);
            source = item.getUrl();
        }
        intent.putExtra("media.source", source);
        context.startActivity(intent);
    }

    private void loadFileThumbnail(MediaItem item, ImageView imageView) {
        // The path comes from the media cache keyed by item id; when no file is there, the view is
        // left as it was.
        String path = CacheDirsHolder.getInstance().getMediaPath(item.getId());
        if (!new File(path).exists()) {
            // won't show the preview
            return;
        }

        Context context = imageView.getContext();
        com.bumptech.glide.BitmapRequestBuilder request = com.bumptech.glide.Glide.with(context)
                .load(path)
                .asBitmap();
        // Glide caches the decoded 170 by 110 dp result on disk, and dontAnimate sets it without a
        // fade.
        request.diskCacheStrategy(DiskCacheStrategy.RESULT);
        request.dontAnimate();
        request.override((int) DeviceUtils.dpToPx(170), (int) DeviceUtils.dpToPx(110));
        request.into(imageView);
        imageView.setVisibility(View.VISIBLE);
    }

    private void loadBase64Thumbnail(MediaItem item, ImageView thumbnail) {
        String base64Thumbnail = item.getPath();
        // The Base64 thumbnail is decoded on the primary handler; when there is none, the view is
        // cleared so that an earlier bitmap does not remain.
        if (!StringUtils.isEmpty(base64Thumbnail)) {
            Base64BitmapTask task = new Base64BitmapTask(this,base64Thumbnail, thumbnail);
            App.getPrimaryHandler().post(task);
        } else if (thumbnail != null) {
            thumbnail.setImageBitmap(null);
        }

        String url = item.getUrl();
        if (StringUtils.isEmpty(url)) {
            return;
        }

        // Apart from the Base64 step, a frame is also read from the URL. Both tasks write to the
        // same view, and the frame task applies only a non-null frame.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        VideoFrameTask frameTask = new VideoFrameTask(this,retriever, url, thumbnail);
        App.getPrimaryHandler().post(frameTask);

    }

    private void loadVideoFrame(MediaItem item, ImageView imageView) {
        String base64Thumbnail = item.getPath();
        if (StringUtils.isEmpty(base64Thumbnail)) {
            return;
        }

        // An empty Base64 text returns before this point and leaves the view's current bitmap in
        // place.
        if (imageView != null) {
            imageView.setImageBitmap(null);
        }

        Base64ThumbnailTask task = new Base64ThumbnailTask(this,base64Thumbnail, imageView);
        App.getPrimaryHandler().post(task);
    }

    void showDialog(Dialog dialog, MediaGroupMessage message) {
        super.showDialog(dialog, message);

        List<MediaItem> items = message.getItems();
        // With no items, nothing is inflated and the dialog is not shown from here.
        if (items.size() < 1) {
            return;
        }

        ViewStub layoutStub = (ViewStub) dialog.findViewById(R.id.layout_stub);
        // The layout must be set before inflate, which replaces the stub with the video preview
        // layout so that the ids below can be found.
        layoutStub.setLayoutResource(R.layout.dialog_reply_preview_video_type);

        layoutStub.inflate();
        ImageView previewImageView = (ImageView) dialog.findViewById(R.id.reply_image_preview);
        previewImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        RelativeLayout.LayoutParams params =
                (RelativeLayout.LayoutParams) previewImageView.getLayoutParams();
        // The view is sized to 170 by 110 dp, the same size loadFileThumbnail requests from Glide.
        params.height = (int) DeviceUtils.dpToPx(110);
        params.width = (int) DeviceUtils.dpToPx(170);
        params.setMargins(
                (int) DeviceUtils.dpToPx(2), (int) DeviceUtils.dpToPx(2),
                (int) DeviceUtils.dpToPx(2), 0);
        previewImageView.setLayoutParams(params);
        ImageView playImageView = (ImageView) dialog.findViewById(R.id.reply_play_button);

        if (items.size() > 0) {
            final MediaItem item = items.get(0);
            // Kinds 2 and 1001 share the cached-file loader, kinds 1 and 1000 both decode the
            // getPath text, and any other kind loads nothing.
            switch (item.getKind()) {
                case 0:
                    loadBase64Thumbnail(item, previewImageView);
                    break;

                case 2:
                case 1001:
                    loadFileThumbnail(item, previewImageView);
                    break;

                case 1:
                    loadVideoFrame(item, previewImageView);
                    break;

                case 1000:
                    loadVideoFrame(item, previewImageView);
                    break;
            }

            // The item is final so that the click listener can capture it, and each click starts
            // the player for that first item.
            playImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playVideo(item);
                }
            });

        }
        dialog.show();
    }

    @Override
    public void onPrimaryChanged(Fragment fragment, MediaGroupMessage message, boolean changed) {
        super.onPrimaryChanged(fragment, message, changed);
        // The dialog opens only when changed is false and a message is given. Nothing is shown
        // when fragment.getContext() returns null.
        if (!changed && message != null) {
            if (fragment.getContext() != null) {
                Dialog dialog = new Dialog(fragment.getContext());
                showDialog(dialog, message );
                dialog.show();

            }
        }
    }

    @Override
    public void bind(MediaGroupMessage message) {
        super.bind(message);

        host.messagePreview.setText(R.string.favorites_video);
        List<MediaItem> items = message.getItems();
        if (items.size() > 0) {
            final MediaItem item = items.get(0);

            // A kind outside these cases leaves the row preview as it was; only an empty item list
            // clears it.
            switch (item.getKind()) {
                case 0:
                    loadBase64Thumbnail(item, host.replyImagePreview);
                    break;

                case 2:
                case 1001:
                    loadFileThumbnail(item, host.replyImagePreview);
                    break;

                case 1:
                    loadVideoFrame(item, host.replyImagePreview);
                    break;

                case 1000:
                    loadVideoFrame(item, host.replyImagePreview);
                    break;
            }
        } else {
            host.replyImagePreview.setImageBitmap(null);
        }
    }

}
