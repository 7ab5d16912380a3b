/*
 * Binds an image favorite to a list row and, when a send path is set, to a send dialog. The row
 * caption is the file name, or the generic image string when the name is null or empty. The
 * thumbnail comes from the cached local file when that file exists, with its on-disk size shown;
 * otherwise it comes from the URL with the size hidden. The play button is always hidden. Taps
 * toggle selection, open the image preview, or show the send dialog, whose media card also opens
 * the preview.
 */
package com.cylevel.youchat.favorites.presentation.item;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cylevel.youchat.R;
import com.cylevel.youchat.favorites.domain.Favorite;
import com.cylevel.youchat.favorites.presentation.FavoritesViewModel;
import com.cylevel.youchat.favorites.view.FavoriteSendDialog;
import com.cylevel.youchat.favorites.view.ImagePreviewActivity;
import com.cylevel.youchat.favorites.view.holder.ImageViewHolder;
import com.cylevel.youchat.util.StringUtils;
import com.cylevel.youchat.util.ThreadUtils;

import java.io.File;

class MediaFavoriteBinder extends FavoriteBinder {
    private ImageViewHolder mediaHolder;
    private String path;
    private FavoritesViewModel viewModel;

    MediaFavoriteBinder(final ImageViewHolder holder, final String filePath) {
        super(holder);

        mediaHolder = holder;
        path = filePath;
    }

    /**
     * Fills the media card inflated into the send dialog. The title is always the generic image
     * string, unlike the row, and a size appears only when the cached file exists.
     */
    private void fillMediaDialog(final @NonNull Dialog dialog, final @NonNull Favorite favorite) {
        final Context context = dialog.getContext();
        final LinearLayout rootView = dialog.findViewById(R.id.dialog_favorites_content_layout);
        final ImageView thumbnail = dialog.findViewById(R.id.dialog_favorites_media_thumbnail);
        final TextView title = dialog.findViewById(R.id.dialog_favorites_media_title);
        final TextView mediaSize = dialog.findViewById(R.id.dialog_favorites_media_size);
        final RelativeLayout mediaSizeLayout = dialog.findViewById(R.id.dialog_favorites_media_size_layout);
        final ImageView playButton = dialog.findViewById(R.id.dialog_favorites_media_play_button);

        playButton.setVisibility(View.INVISIBLE);
        title.setText(R.string.favorites_image);

        final String fileCachedPath = favorite.toSnapshot().getLocalPath();
        final com.bumptech.glide.DrawableTypeRequest<String> builder;
        if (!StringUtils.isEmpty(fileCachedPath) && new File(fileCachedPath).exists()) {
            final File cachedFile = new File(fileCachedPath);
            mediaSizeLayout.setVisibility(View.VISIBLE);
            // The size is read from the file on disk, not from the snapshot.
            final long imageSize = cachedFile.length();
            final String imageSizeStr = Formatter.formatFileSize(context, imageSize);
            mediaSize.setText(imageSizeStr);
            builder = Glide.with(context).load(fileCachedPath);
        } else {
            mediaSizeLayout.setVisibility(View.INVISIBLE);
            builder = Glide.with(context).load(favorite.toSnapshot().getUrl());
        }
        builder.asBitmap().into(thumbnail);

        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                openImagePreview(v.getContext(), favorite);
            }
        });
    }

    /**
     * Passes only the favorite's id under "media.id" together with a fixed "calling.fragment"
     * value; no path or URL is passed.
     */
    private void openImagePreview(final Context context, final Favorite favorite) {
        Intent intent = new Intent(context, ImagePreviewActivity.class);
        intent.putExtra("calling.fragment", 11);
        intent.putExtra("media.id", favorite.getId());
        context.startActivity(intent);
    }

    /**
     * Used when there is no cached file, so the size area is hidden before the image loads from
     * the given URL.
     */
    private void loadThumbnail(final String imagePath) {
        mediaHolder.mediaSizeLayout.setVisibility(View.INVISIBLE);

        Glide.with(mediaHolder.rootView.getContext())
                .load(imagePath)
                .asBitmap()
                .into(mediaHolder.thumbnail);
    }

    private View.OnClickListener createClickListener(final Favorite favorite, final boolean selectionMode) {
        // The listener depends on whether a send path was given; in both variants, selection mode
        // toggles the checkbox and selects the item on a background thread.
        if (StringUtils.isEmpty(path)) {
            return new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectionMode) {
                        mediaHolder.checkBox.setChecked(!mediaHolder.checkBox.isChecked());
                        ThreadUtils.runInBackground(new Runnable() {
                            @Override
                            public void run() {
                                viewModel.selectItem(favorite);
                            }
                        });

                        return;
                    }
                    openImagePreview(v.getContext(), favorite);
                }
            };
        }

        return new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (selectionMode) {
                    mediaHolder.checkBox.setChecked(!mediaHolder.checkBox.isChecked());
                    ThreadUtils.runInBackground(new Runnable() {
                        @Override
                        public void run() {
                            viewModel.selectItem(favorite);
                        }
                    });

                    return;
                }
                final Context context = v.getContext();
                final Dialog dialog = new Dialog(context);

                FavoriteSendDialog.showSendDialog(context, dialog, path, favorite);

                // The media layout must be inflated before fillMediaDialog looks up its views.
                ViewStub stub = dialog.findViewById(R.id.layout_stub);
                stub.setLayoutResource(R.layout.dialog_favorites_media_type);
                stub.inflate();
                fillMediaDialog(dialog, favorite);
                dialog.show();
            }
        };
    }

    @Override
    public void bindItem(final @NonNull Favorite favorite, final boolean selectionMode) {
        super.bindItem(favorite, selectionMode);
        viewModel = FavoriteSendDialog.obtainViewModel(mediaHolder.rootView.getContext());

        // -------------------create caption for media--------------------//
        String caption = favorite.toSnapshot().getFileName();
        // A null caption and an empty caption both fall back to the generic image string.
        if (caption == null || caption.isEmpty()) {
            mediaHolder.mediaTitle.setText(R.string.favorites_image);
        } else {
            mediaHolder.mediaTitle.setText(caption);
        }

        final String fileCachedPath = favorite.toSnapshot().getLocalPath();
        // The same local-or-remote choice that fillMediaDialog makes for the dialog card.
        if (!StringUtils.isEmpty(fileCachedPath) && new File(fileCachedPath).exists()) {
            final File cachedFile = new File(fileCachedPath);
            mediaHolder.mediaSizeLayout.setVisibility(View.VISIBLE);
            final long imageSize = cachedFile.length();

            final String imageSizeStr = Formatter.formatFileSize(mediaHolder.rootView.getContext(), imageSize);
            mediaHolder.mediaSize.setText(imageSizeStr);
            Glide.with(mediaHolder.rootView.getContext())
                    .load(fileCachedPath)
                    .asBitmap()
                    .into(mediaHolder.thumbnail);
        } else {
            loadThumbnail(favorite.toSnapshot().getUrl());
        }

        // Set on every bind, because this binder never shows the play button.
        mediaHolder.playButton.setVisibility(View.INVISIBLE);

        mediaHolder.rootView.setOnClickListener(createClickListener(favorite, selectionMode));
    }
}
