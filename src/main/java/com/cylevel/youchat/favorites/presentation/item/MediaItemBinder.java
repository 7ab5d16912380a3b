/*
 * Binds a video favorite into a list row and, when a chat id is present, into a send dialog.
 * bindItem fills the title, size and thumbnail from the favorite's snapshot and installs a click
 * listener. A click either toggles selection through the view model, starts VideoPlayerActivity,
 * or opens the send dialog that populateVideoDialog fills. Video frames are extracted on the
 * WorkerHandler thread and applied back on the UI thread, checked against boundFavorite so a
 * recycled row does not show another item's frame. Frames extracted for rows are cached as JPEG
 * files and their path is recorded on the favorite.
 */
package com.cylevel.youchat.favorites.presentation.item;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.storage.CacheDirsHolder;

import com.bumptech.glide.Glide;
import com.cylevel.youchat.R;
import com.cylevel.youchat.favorites.data.WorkerHandler;
import com.cylevel.youchat.favorites.domain.Favorite;
import com.cylevel.youchat.favorites.domain.file.VideoFavorite;
import com.cylevel.youchat.favorites.presentation.FavoritesViewModel;
import com.cylevel.youchat.favorites.view.FavoriteSendDialog;
import com.cylevel.youchat.favorites.view.holder.VideoViewHolder;
import com.cylevel.youchat.media.VideoPlayerActivity;
import com.cylevel.youchat.util.FileUtils;
import com.cylevel.youchat.util.StringUtils;
import com.cylevel.youchat.util.ThreadUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

class MediaItemBinder extends FavoriteBinder {

    /**
     * Log tag shared with ThumbnailLoader, which logs under the same value.
     */
    static final String TAG = "h";

    /**
     * Fetched again on each bindItem call; the click listeners read it, so clicks rely on the row
     * having been bound first.
     */
    private FavoritesViewModel viewModel;

    private VideoViewHolder holder;

    /**
     * When empty, a row click plays the video directly instead of opening the send dialog.
     */
    private String chatId;

    /**
     * The favorite most recently bound to this holder. Background frame extraction compares
     * against it by identity before touching the row, because the holder may have been rebound in
     * the meantime.
     */
    private Favorite boundFavorite;

    MediaItemBinder(VideoViewHolder holder, String chatId) {
        super(holder);
        this.holder = holder;
        this.chatId = chatId;
    }

    /**
     * Fills the media layout inflated into the send dialog. It shows the play button, loads the
     * address as a thumbnail through Glide if one is set, and shows the file size when the URL
     * names an existing local file. It then queues a ThumbnailLoader on the URL, so an extracted
     * frame can replace the Glide image once it is ready. Clicking the content area plays the
     * video.
     */
    private void populateVideoDialog(Dialog dialog, Favorite favorite) {
        LinearLayout contentLayout = dialog.findViewById(R.id.dialog_favorites_content_layout);
        ImageView thumbnail = dialog.findViewById(R.id.dialog_favorites_media_thumbnail);
        TextView mediaTitle = dialog.findViewById(R.id.dialog_favorites_media_title);
        TextView mediaSize = dialog.findViewById(R.id.dialog_favorites_media_size);
        RelativeLayout mediaSizeLayout = dialog.findViewById(R.id.dialog_favorites_media_size_layout);
        ImageView playButton = dialog.findViewById(R.id.dialog_favorites_media_play_button);

            /* TITLE */
        String thumb = favorite.toSnapshot().getAddress();
        String uri = favorite.toSnapshot().getUrl();

        mediaTitle.setText(R.string.favorites_video);

            /* THUMBNAIL */
        playButton.setVisibility(View.VISIBLE);
        if (!StringUtils.isEmpty(thumb)) {
            Glide.with(dialog.getContext())
                    .load(thumb)
                    .asBitmap()
                    .placeholder(R.drawable.ic_video_action)
                    .into(thumbnail);
        }

            /* FILE SIZE */
        if (!StringUtils.isEmpty(uri)) {
            File file = new File(uri);

            if (file.exists()) {
                mediaSizeLayout.setVisibility(View.VISIBLE);
                long fileSize = file.length();
                String formattedSize = Formatter.formatFileSize(dialog.getContext(), fileSize);
                mediaSize.setText(formattedSize);
            } else {
                 // INVISIBLE rather than GONE keeps the size row's space, so the layout does not
                 // shift. If the URL itself is empty, visibility is left as inflated.
                 mediaSizeLayout.setVisibility(View.INVISIBLE);
            }
        }

        // A new retriever is made for each dialog; ThumbnailLoader releases it after its single
        // use.
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        final ThumbnailLoader thumbnailLoader = new ThumbnailLoader(this, retriever, uri, thumbnail);
        WorkerHandler.getHandler().post(thumbnailLoader);

        contentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaItemBinder.this.playVideo(v.getContext(), favorite);
            }
        });
    }

    /**
     * Prefers a local copy: it sends type 1 with the local path when that file exists, and
     * otherwise type 2 with the remote URL. For example, an empty local path or a deleted file
     * falls through to the URL.
     */
    private void playVideo(Context context, Favorite favorite) {
        /* PLAY VIDEO */
        Intent playVideoIntent = new Intent(context, VideoPlayerActivity.class);
        String path = favorite.toSnapshot().getLocalPath();

        if (!StringUtils.isEmpty(path) && new File(path).exists()) {
            playVideoIntent.putExtra("media.type", 1);
            playVideoIntent.putExtra("media.source", path);
        } else {
            playVideoIntent.putExtra("media.type", 2);
            playVideoIntent.putExtra("media.source", favorite.toSnapshot().getUrl());
        }
        context.startActivity(playVideoIntent);
    }

    /**
     * Extracts a frame from the video on the worker thread, caches it as a JPEG under the path
     * CacheDirsHolder gives for this favorite id, and shows it in the row. A null frame shows the
     * default video icon instead. A RuntimeException from the retriever is logged and the row is
     * left unchanged.
     */
    private void loadThumbnail(String videoPath, final Favorite favorite) {
        final String path = videoPath;

        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Runnable thumbailSetter = new Runnable() {
            @Override
            public void run() {
                try {
                    final Map<String, String> metadata = new HashMap<String, String>();
                    // Passes an empty header map; the retriever reads from the given path or URL.
                    retriever.setDataSource(path, metadata);
                    Bitmap videoThumb = retriever.getFrameAtTime();

                    if (videoThumb != null) {
                        final Bitmap frameAtTime = videoThumb;
                        String videoThumbPath = CacheDirsHolder.getInstance().getVideoThumbnailPath(favorite.getId());
                        final String finalVideoThumbPath = videoThumbPath;

                        // Saving is posted as a separate worker task, so the frame is shown
                        // without waiting for JPEG compression; an existing cache file is not
                        // rewritten. In both branches the cached path becomes the favorite's
                        // thumbnail only when its address is empty, so an address that is already
                        // set is kept.
                        if (!new File(videoThumbPath).exists()) {
                            WorkerHandler.getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    // Store the bitmap in file cache
                                    FileUtils.saveBitmap(frameAtTime, Bitmap.CompressFormat.JPEG, finalVideoThumbPath);
                                    // Store the path to file cache in favorite
                                    if (StringUtils.isEmpty(favorite.toSnapshot().getAddress())) {
                                        ((VideoFavorite) favorite).setThumbnail(finalVideoThumbPath);
                                    }
                                }
                            });
                        } else {
                            // Store the path to file cache in favorite
                            if (StringUtils.isEmpty(favorite.toSnapshot().getAddress())) {
                                ((VideoFavorite) favorite).setThumbnail(finalVideoThumbPath);
                            }
                        }



                        // Set the bitmap into imageView
                        ThreadUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Identity check: by the time the frame arrives the holder may
                                // show another favorite, and in that case the frame is dropped.
                                if (holder.thumbnail != null && boundFavorite == favorite) {
                                    holder.thumbnail.setImageBitmap(frameAtTime);
                                }
                            }
                        });
                    } else {
                        ThreadUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (holder.thumbnail != null && boundFavorite == favorite) {
                                    holder.thumbnail.setImageResource(R.drawable.ic_video_action);
                                }
                            }
                        });
                    }

                } catch (RuntimeException re) {
                    Log.e(TAG, "Thumbnail bitmap decode failed.", re);
                } finally {
                    // Runs on success and on failure; an exception from release itself is only
                    // logged.
                    try {
                        retriever.release();
                    } catch (Exception e) {
                        Log.e(TAG, "Retriever release failed.", e);
                    }
                }
            }
        };
        WorkerHandler.getHandler().post(thumbailSetter);
    }

    /**
     * Two listener variants are chosen once per bind. With no chat id, a click plays the video.
     * With a chat id, a click builds a Dialog, lets FavoriteSendDialog set it up, inflates the
     * media layout into its stub and fills it. In selection mode both variants only flip the
     * checkbox and report the favorite to the view model, returning before any other action.
     */
    private View.OnClickListener createClickListener(final Favorite favorite, final boolean selectionMode) {

        if (StringUtils.isEmpty(chatId)) {
            return new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (selectionMode) {
                        // The checkbox flips locally first; the view model is told through a
                        // UI-thread runnable.
                        holder.checkBox.setChecked(!holder.checkBox.isChecked());
                        ThreadUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                viewModel.selectItem(favorite);

                            }
                        });
                        return;
                    }

                    Context context = v.getContext();


                    MediaItemBinder.this.playVideo(context, favorite);
                }
            };
        }

        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (selectionMode) {
                    holder.checkBox.setChecked(!holder.checkBox.isChecked());
                    ThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            viewModel.selectItem(favorite);

                        }
                    });
                    return;
                }

                Context context = v.getContext();
                Dialog dialog = new Dialog(context);
                FavoriteSendDialog.showSendDialog(context, dialog, chatId, favorite);
                // Relies on showSendDialog having given the dialog a layout that contains
                // layout_stub, so the order of these calls matters.
                ViewStub viewStub = dialog.findViewById(R.id.layout_stub);
                viewStub.setLayoutResource(R.layout.dialog_favorites_media_type);
                viewStub.inflate();
                MediaItemBinder.this.populateVideoDialog(dialog, favorite);
                dialog.show();
            }
        };
    }

    @Override
    public void bindItem(Favorite favorite, boolean selectionMode) {
        super.bindItem(favorite, selectionMode);
        viewModel = FavoriteSendDialog.obtainViewModel(holder.rootView.getContext());
        boundFavorite = favorite;
        String mediaTitle = favorite.toSnapshot().getFileName();
        String thumbPath = favorite.toSnapshot().getAddress();
        String videoPath = favorite.toSnapshot().getUrl();
        String savedPath = favorite.toSnapshot().getLocalPath();

            /* TITLE */

        if (mediaTitle == null || mediaTitle.isEmpty()) {
            holder.mediaTitle.setText(R.string.favorites_video);
        } else {
            holder.mediaTitle.setText(mediaTitle);
        }


            /* FILE SIZE */
        holder.playButton.setVisibility(View.VISIBLE);
        // The size comes from the local saved copy, not the URL; with no saved copy the size row
        // is hidden but keeps its space.
        if (!StringUtils.isEmpty(savedPath) && new File(savedPath).exists()) {
            File file = new File(savedPath);
            holder.mediaSizeLayout.setVisibility(View.VISIBLE);
            long fileSize = file.length();
            String formattedSize = Formatter.formatFileSize(holder.rootView.getContext(), fileSize);
            holder.mediaSize.setText(formattedSize);
        } else {
            holder.mediaSizeLayout.setVisibility(View.INVISIBLE);
        }

            /* THUMBNAIL */
        if (!StringUtils.isEmpty(thumbPath) && new File(thumbPath).exists()) {
            // The address must name an existing file; otherwise the frame is extracted from the
            // video URL, which also caches it for later binds.
            Glide.with(holder.rootView.getContext())
                    .load(thumbPath)
                    .asBitmap()
                    .placeholder(R.drawable.ic_video_action)
                    .into(holder.thumbnail);
        } else {
            this.loadThumbnail(videoPath, favorite);
        }

            /* EVENTS */
        holder.rootView.setOnClickListener(createClickListener(favorite, selectionMode));
    }
}
