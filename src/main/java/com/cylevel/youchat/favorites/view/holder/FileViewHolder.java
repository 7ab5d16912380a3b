/*
 * Holds a file favorite row built from item_favorites_file. Beyond the base sender, date and
 * checkbox views, it exposes the extension label, title, size, download button, progress bar, file
 * icon and error icon.
 */
package com.cylevel.youchat.favorites.view.holder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cylevel.youchat.R;
import com.cylevel.youchat.favorites.domain.file.FileFavorite;

public class FileViewHolder extends FavoriteViewHolder<FileFavorite> {
    public View rootView;
    public TextView fileExtension;
    public TextView fileTitle;
    public TextView fileSize;
    public ImageView downloadButton;
    public ProgressBar downloadProgress;
    public ImageView fileIcon;
    public ImageView errorIcon;

    public FileViewHolder(View itemView) {
        super(itemView);
        // rootView is the same object as itemView, kept as a named field for callers that work
        // with the whole row.
        rootView = itemView;
        fileExtension = itemView.findViewById(R.id.favorites_item_file_extension);
        fileTitle = itemView.findViewById(R.id.favorite_item_file_title);
        fileSize = itemView.findViewById(R.id.favorite_item_file_size);
        downloadButton = itemView.findViewById(R.id.favorite_item_download_button);
        downloadProgress = itemView.findViewById(R.id.favorite_item_download_progress_bar);
        fileIcon = itemView.findViewById(R.id.favorite_item_file_icon);
        errorIcon = itemView.findViewById(R.id.favorite_item_error_icon);
    }

    public static FileViewHolder create(ViewGroup parent) {
        // The row is inflated against the parent for its layout params but not attached, since
        // RecyclerView adds the view itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_favorites_file, parent, false);
        return new FileViewHolder(view);
    }
}
