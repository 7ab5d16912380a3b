/*
 * Binds a file favorite to a list row and, when a send path is given, to a send dialog that shows
 * the same file card. bindItem fills the row's extension badge, title and formatted size, tints
 * the icons by extension and shows download controls for the item's FileState. bindItem must run
 * before bindViews, because bindViews reuses the extension and size that bindItem computes.
 * Downloads are watched through the LiveData returned by the item's startDownload, and each state
 * change updates the row and, once a dialog exists, the dialog's controls. Rows are recycled, so
 * observers compare the captured item with fileItem and touch views only while the two still
 * match.
 */
package com.cylevel.youchat.favorites.presentation.item;

import android.app.Dialog;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.MutableLiveData;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cylevel.youchat.R;
import com.cylevel.youchat.chat.data.local.FileState;
import com.cylevel.youchat.favorites.domain.Favorite;
import com.cylevel.youchat.favorites.domain.file.FileFavorite;
import com.cylevel.youchat.favorites.presentation.FavoritesViewModel;
import com.cylevel.youchat.favorites.view.FavoriteSendDialog;
import com.cylevel.youchat.favorites.view.holder.FileViewHolder;
import com.cylevel.youchat.pdfpreviewer.PDFViewerActivity;
import com.cylevel.youchat.pptpreviewer.PptPreviewActivity;
import com.cylevel.youchat.util.FileUtils;
import com.cylevel.youchat.util.StringUtils;
import com.cylevel.youchat.util.ThreadUtils;

import java.io.File;

class FileFavoriteBinder extends FavoriteBinder {
    /**
     * Obtained again on every bind and used here only to mark items as selected in selection mode.
     */
    private FavoritesViewModel viewModel;
    private String filePath;
    private FileViewHolder holder;
    /**
     * Replaced on every bindItem call, which is how a running download observer can tell that this
     * binder now shows a different favorite.
     */
    private FileFavorite fileItem;
    /**
     * Null until the first tap that shows a send dialog; after that it keeps the latest dialog,
     * and observers treat non-null as the sign that dialog controls exist.
     */
    private Dialog dialog;
    private String extension;
    private String size;
    /**
     * These three dialog views are set by bindViews and stay null before that; applyState returns
     * early when the button or the progress bar is null.
     */
    private ImageView downloadButton;
    private ProgressBar progressBar;
    private ImageView errorIcon;


    FileFavoriteBinder(final FileViewHolder holder, final String filePath) {
        super(holder);

        this.holder = holder;
        this.filePath = filePath;
    }

    /**
     * The switch matches exact, case-sensitive strings, so "PDF", "xlsx" or "pptx" fall to the
     * default color, while "docx" resolves file_message_doc_color. The result is a resolved color
     * value, not a resource id, and callers pass it straight to setColorFilter and setTextColor.
     */
    @SuppressWarnings("SwitchStatementWithoutDefaultBranch")
    private int colorForExtension(@NonNull final String ext) {
        int colorId;
        switch (ext) {
            case "doc":
            case "docx":
                colorId = R.color.file_message_doc_color;
                break;
            case "pdf":
                colorId = R.color.file_message_pdf_color;
                break;
            case "xls":
                colorId = R.color.file_message_xls_color;
                break;
            case "ppt":
                colorId = R.color.file_message_ppt_color;
                break;
            case "txt":
                colorId = R.color.file_message_txt_color;
                break;
            case "mp3":
                colorId = R.color.file_message_mp3_color;
                break;
            case "mp4":
                colorId = R.color.file_message_mp4_color;
                break;
            default:
                colorId = R.color.file_message_color;
        }

        return ContextCompat.getColor(holder.rootView.getContext(), colorId);
    }

    private void observeDownload() {
        // The item is captured here so the observer keeps referring to the item that started the
        // download, even after fileItem changes.
        final FileFavorite item = fileItem;
        final MutableLiveData state = item.startDownload();
        // observeForever ties the observer to no lifecycle, so it stays registered until one of
        // the terminal branches below removes it; PENDING, DOWNLOADING and the other states leave
        // it in place.
        state.observeForever(new Observer<FileState>() {
            @Override
            public void onChanged(@Nullable final FileState fileState) {
                if (fileState == null) {
                    return;
                }

                // When the recycled row now shows another favorite, the row and the dialog are
                // left alone, but the observer still removes itself once a terminal state arrives.
                final boolean current = fileItem == item;

                if (current) {
                    applyHolderState(fileState);
                }

                if (current && dialog != null) {
                    updateControls(fileState);
                }

                if (fileState == FileState.DOWNLOADED) {
                    state.removeObserver(this);
                    if (current) {
                        // After the download the title is read again from the item's snapshot,
                        // both in the row and in the open dialog.
                        holder.fileTitle.setText(item.toSnapshot().getFileName());
                    }

                    if (current && dialog != null) {
                        ((TextView) dialog.findViewById(R.id.dialog_favorites_file_title)).setText(item.toSnapshot().getFileName());
                    }
                }

                if (fileState == FileState.FAILED_TO_DOWNLOAD) {
                    state.removeObserver(this);
                    // The failure toast is shown whether or not the row still shows this item.
                    Toast.makeText(holder.rootView.getContext(), R.string.error_file_download_failed, Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    /**
     * Chooses one of three paths from the snapshot. It opens the file only when the local path is
     * non-empty, the file exists and the state is DOWNLOADED. It starts a download when the state
     * is IDLE or FAILED_TO_DOWNLOAD and a URL is present. Otherwise it does nothing, for example
     * for a DOWNLOADED item whose file was deleted, or for one that is PENDING or NOT_FOUND.
     */
    private void openOrDownload(@NonNull final Context context) {
        final String path = fileItem.toSnapshot().getLocalPath();
        final String mimeType = fileItem.toSnapshot().getMimeType();

        if (!StringUtils.isEmpty(path) && new File(path).exists() && fileItem.toSnapshot().getState() == FileState.DOWNLOADED) {
            openFile(context, path, mimeType);
        } else if ((fileItem.toSnapshot().getState() == FileState.IDLE || fileItem.toSnapshot().getState() == FileState.FAILED_TO_DOWNLOAD) && !StringUtils.isEmpty(fileItem.toSnapshot().getUrl())) {
            observeDownload();
        } else if (fileItem.toSnapshot().getState() == FileState.DOWNLOADING) {
            // already in progress, nothing to do
        }
    }

    private void openFileWithIntent(@NonNull final Context context, @NonNull final String localPath, @NonNull final String mime) {
        // The URI comes from FileUtils.getUriForFile, and the read grant lets the receiving app
        // open it.
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(FileUtils.getUriForFile(new File(localPath)), mime);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(intent);
        } catch (Exception ignored) {
            final Intent anyTypeIntent = new Intent();
            anyTypeIntent.setAction(Intent.ACTION_VIEW);
            anyTypeIntent.setDataAndType(FileUtils.getUriForFile(new File(localPath)), "*/*");
            anyTypeIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(anyTypeIntent);
        }
    }

    private void updateControls(final FileState fileState) {
        applyState(fileState, downloadButton, progressBar, errorIcon);
    }

    /**
     * Maps a FileState to the visibility of the download button, spinner and error icon. The
     * button shows for IDLE and FAILED_TO_DOWNLOAD, the spinner only for DOWNLOADING and the error
     * icon only for NOT_FOUND; all three hide for PENDING, DOWNLOADED and UPLOADING. It serves
     * both the row and the dialog, so either caller can trigger the reset below.
     */
    private void applyState(@Nullable final FileState fileState, final ImageView downloadBtn, final ProgressBar downloadProgress, final ImageView errorIcon) {
        if (fileState == null) return;

        // This return also skips the reset check, so dialog controls that were never bound trigger
        // no reset.
        if (downloadBtn == null || downloadProgress == null) return;

        //noinspection ConstantConditions
        switch (fileState) {
            case IDLE: {
                downloadProgress.setVisibility(View.GONE);
                downloadBtn.setVisibility(View.VISIBLE);
                errorIcon.setVisibility(View.GONE);
            }
            break;

            case PENDING: {
                downloadProgress.setVisibility(View.GONE);
                downloadBtn.setVisibility(View.GONE);
                errorIcon.setVisibility(View.GONE);

            }
            break;

            case DOWNLOADING: {
                downloadProgress.setVisibility(View.VISIBLE);
                downloadBtn.setVisibility(View.GONE);
                errorIcon.setVisibility(View.GONE);
            }
            break;

            case FAILED_TO_DOWNLOAD: {
                downloadProgress.setVisibility(View.GONE);
                downloadBtn.setVisibility(View.VISIBLE);
                errorIcon.setVisibility(View.GONE);
            }
            break;

            case DOWNLOADED:
            case UPLOADING: {
                downloadProgress.setVisibility(View.GONE);
                downloadBtn.setVisibility(View.GONE);
                errorIcon.setVisibility(View.GONE);
            }
            break;

            case NOT_FOUND:
                downloadProgress.setVisibility(View.GONE);
                downloadBtn.setVisibility(View.GONE);
                errorIcon.setVisibility(View.VISIBLE);
                break;
        }

        // A DOWNLOADED item whose recorded local file no longer exists, or any UPLOADING item, is
        // reset through fileItem.reset(). The observer applies the first non-null state it gets to
        // the row and the dialog, then unregisters itself. A null local path skips the
        // missing-file check.
        if ((fileItem.toSnapshot().getLocalPath() != null && !new File(fileItem.toSnapshot().getLocalPath()).exists() && fileState == FileState.DOWNLOADED)
                || fileState == FileState.UPLOADING) {
            final MutableLiveData state = fileItem.reset();
            state.observeForever(new Observer<FileState>() {
                @Override
                public void onChanged(@Nullable FileState fileState1) {
                    if (fileState1 == null) {
                        return;
                    }

                    applyHolderState(fileState1);

                    if (dialog != null) {
                        updateControls(fileState1);
                    }

                    state.removeObserver(this);
                }
            });
        }
    }

    private void bindViews(final @NonNull Favorite favorite) {
        // Requires the file layout to be inflated into the dialog already; bindItem's click
        // handler inflates it before calling this method.
        downloadButton = dialog.findViewById(R.id.dialog_favorites_file_download_button);
        progressBar = dialog.findViewById(R.id.dialog_favorites_file_download_progressBar);
        errorIcon = dialog.findViewById(R.id.dialog_favorite_item_error_icon);

        final TextView fileExtensionTv = dialog.findViewById(R.id.dialog_favorites_file_extension);
        final ImageView fileIcon = dialog.findViewById(R.id.dialog_favorites_file_icon);
        final TextView fileTitle = dialog.findViewById(R.id.dialog_favorites_file_title);
        final TextView fileSize = dialog.findViewById(R.id.dialog_favorites_file_size);
        final LinearLayout rootView = dialog.findViewById(R.id.dialog_favorites_content_layout);

        // The title comes from the favorite passed in, while the extension and size come from the
        // last bindItem.
        final String title = favorite.toSnapshot().getFileName();

        fileExtensionTv.setText(this.extension.toUpperCase());
        fileTitle.setText(title);
        fileSize.setText(this.size);

        // Holds the color value returned by colorForExtension, not a resource id.
        final int colorId = colorForExtension(this.extension);

        fileIcon.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        fileExtensionTv.setTextColor(colorId);
        downloadButton.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        progressBar.getIndeterminateDrawable().setColorFilter(colorId, PorterDuff.Mode.SRC_IN);

        // Tapping the dialog card follows the same open-or-download rules as tapping the row when
        // there is no send path.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openOrDownload(v.getContext());
            }
        });

        // Sets the dialog controls for the current state, which can also trigger the reset in
        // applyState.
        updateControls(favorite.toSnapshot().getState());
    }

    /**
     * PDFs open in the in-app viewer, with the path under "yc:file.local.path", and PowerPoint
     * files in the presentation viewer, with it under "path_key". Single-top reuses a viewer
     * already on top. Other types go to an external app.
     */
    private void openFile(@NonNull final Context context, @NonNull final String path, @NonNull final String mimeType) {
        // MIME types are compared as exact strings, so a different letter case or added parameters
        // send the file to openFileWithIntent.
        if (mimeType.equals("application/vnd.ms-powerpoint")
                || mimeType.equals("application/vnd.openxmlformats-officedocument.presentationml.presentation")) {
            Intent intent = new Intent(context, PptPreviewActivity.class);
            intent.putExtra("path_key", path);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(intent);
        } else if (!mimeType.equals("application/pdf")) {
            openFileWithIntent(context, path, mimeType);
        } else {
            Intent intent = new Intent(context, PDFViewerActivity.class);
            intent.putExtra("yc:file.local.path", path);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(intent);
        }
    }


    private void applyHolderState(final FileState state) {
        applyState(state, holder.downloadButton, holder.downloadProgress, holder.errorIcon);
    }

    @Override
    public void bindItem(final @NonNull Favorite favorite, final boolean selectionMode) {
        // Throws ClassCastException if the favorite is not a FileFavorite; fileItem is set before
        // the superclass bind runs.
        fileItem = (FileFavorite) favorite;
        super.bindItem(fileItem, selectionMode);
        viewModel = FavoriteSendDialog.obtainViewModel(holder.rootView.getContext());

        final String title = fileItem.toSnapshot().getFileName();

        // The extension is the text after the last dot, or "file" when there is no dot. For
        // example, "report.final.pdf" gives "pdf", and "notes" gives "file", which gets the
        // default color.
        extension = "file";
        if (title.contains(".")) {
            int index = title.lastIndexOf(".");
            extension = title.substring(index + 1);
        }

        holder.fileExtension.setText(extension.toUpperCase());
        holder.fileTitle.setText(title);
        // Kept in the size field so bindViews can show the same string in the dialog.
        size = Formatter.formatFileSize(holder.rootView.getContext(), fileItem.toSnapshot().getSize());
        holder.fileSize.setText(size);

        applyHolderState(fileItem.toSnapshot().getState());

        final int colorId = colorForExtension(this.extension);

        holder.fileIcon.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        holder.fileExtension.setTextColor(colorId);
        holder.downloadButton.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        holder.downloadProgress.getIndeterminateDrawable().setColorFilter(colorId, PorterDuff.Mode.SRC_IN);

        // Each tap starts a download through the item and registers a new observer.
        holder.downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                observeDownload();
            }
        });

        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // In selection mode the checkbox toggles at once on the UI thread while selectItem
                // runs on a background thread, and the tap opens nothing.
                if (selectionMode) {
                    holder.checkBox.setChecked(!holder.checkBox.isChecked());
                    ThreadUtils.runInBackground(new Runnable() {
                        @Override
                        public void run() {
                            viewModel.selectItem(fileItem);
                        }
                    });
                    return;
                }

                final Context context = v.getContext();
                // Without a send path the tap opens or downloads the file directly. With one, it
                // builds a new dialog, stores it in the dialog field so observers can update it,
                // and shows it.
                if (StringUtils.isEmpty(filePath)) {
                    openOrDownload(context);
                } else {

                    dialog = new Dialog(context);
                    FavoriteSendDialog.showSendDialog(context, dialog, filePath, fileItem);

                    // The file card is inflated into the send dialog's stub before bindViews looks
                    // up its views.
                    ViewStub stub = dialog.findViewById(R.id.layout_stub);
                    stub.setLayoutResource(R.layout.dialog_favorites_file_type);
                    stub.inflate();
                    bindViews(fileItem);
                    dialog.show();
                }

            }
        });

    }
}
