/*
 * Shows a file message as a reply preview and in a pop-up dialog, and downloads or opens the file
 * when it is tapped. onPrimaryChanged opens a new dialog, showDialog inflates its layout and
 * stores the views in fields, and a tap on the content runs onFileClicked. onFileClicked either
 * opens the local copy or picks a free cache path and hands downloadFile to the socket client's
 * execute method. downloadFile reports each FileAttachment state change to the presenter and posts
 * view changes through ThreadUtils.runOnUiThread. The view fields stay null until showDialog has
 * run, so onFileClicked only touches them when previewDialog is set.
 */
package com.cylevel.youchat.chat.preview;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.storage.CacheDirsHolder;

import com.cylevel.youchat.R;
import com.cylevel.youchat.ServiceLocator;
import com.cylevel.youchat.chat.data.local.FileState;
import com.cylevel.youchat.chat.messages.ChatEventListener;
import com.cylevel.youchat.chat.messages.MessageViewHolder;
import com.cylevel.youchat.data.chat.FileAttachment;
import com.cylevel.youchat.data.chat.FileMessage;
import com.cylevel.youchat.pdfpreviewer.PDFViewerActivity;
import com.cylevel.youchat.pptpreviewer.PptPreviewActivity;
import com.cylevel.youchat.util.FileUtils;
import com.cylevel.youchat.util.StringUtils;
import com.cylevel.youchat.util.ThreadUtils;
import com.cylevel.youchat.vcard2.VCardLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FilePreviewHolder extends BasePreview<FileMessage> {

    /**
     * This field and the other view fields are looked up in showDialog and stay null until it
     * runs.
     */
    private TextView titleView;
    private TextView sizeView;
    private ImageView downloadButton;
    private ProgressBar progressBar;
    /**
     * The dialog opened last by onPrimaryChanged; the failure callbacks in downloadFile only
     * change views or show toasts while it is showing.
     */
    private Dialog previewDialog;
    /**
     * Human-readable size text, set by showDialog for the dialog's size label.
     */
    private String fileSize;
    /**
     * Gets the changed attachment through onEventReceived after each state change.
     */
    private ChatEventListener presenter;
    private ImageView errorIcon;

    protected FilePreviewHolder(
            MessageViewHolder messageViewHolder, VCardLoader loader, ChatEventListener presenter) {
        super(messageViewHolder, loader);
        messageViewHolder.setActionListener(this);
        this.presenter = presenter;
    }

    // Download progress is not displayed.
    private void updateProgress(int progress) {
    }

    /**
     * Asks another app to view the file with the given MIME type; the read-URI flag lets the
     * receiving app read the URI from FileUtils.
     */
    private void openFile(Context context, String path, String mime) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri;
        uri = FileUtils.getUriForFile(new File(path));
        intent.setDataAndType(uri, mime);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            Intent anyTypeIntent = new Intent();
            anyTypeIntent.setAction(Intent.ACTION_VIEW);
            anyTypeIntent.setDataAndType(FileUtils.getUriForFile(new File(path)), "*/*");
            anyTypeIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(anyTypeIntent);
        }
    }

    /**
     * Maps the attachment state to the download button, spinner and error icon; a null state
     * leaves all three as they are.
     */
    private void updateVisibility(FileState state) {
        if (state == null) return;
        switch (state) {
            case DOWNLOADED:
            case PENDING:
            case UPLOADING:
                progressBar.setVisibility(View.GONE);
                downloadButton.setVisibility(View.GONE);
                break;
            case FAILED_TO_DOWNLOAD:
            case IDLE:
                progressBar.setVisibility(View.GONE);
                downloadButton.setVisibility(View.VISIBLE);
                break;
            case DOWNLOADING:
                progressBar.setVisibility(View.VISIBLE);
                downloadButton.setVisibility(View.GONE);
                break;
            // NOT_FOUND returns early so the error icon stays visible; the states above fall
            // through to hide it.
            case NOT_FOUND:
                progressBar.setVisibility(View.GONE);
                downloadButton.setVisibility(View.GONE);
                errorIcon.setVisibility(View.VISIBLE);
                return;
            // Any other state returns without touching the error icon.
            default:
                return;
        }
        errorIcon.setVisibility(View.GONE);
    }

    // Appends " (n)" to the file name until the resulting path does not exist.
    private void renameWithSuffix(FileAttachment fileAttachment, int number) {

        File file = new File(fileAttachment.getPath());

        String fileName = file.getName();

        // split[0] is the extension after the last dot and split[1] the base name before it; a
        // name without a dot gets an empty extension.
        String[] split = fileName.contains(".") ?
                new String[] {
                        fileName.substring(fileName.lastIndexOf(".") + 1),
                        fileName.substring(0, fileName.lastIndexOf('.'))
                } :
                new String[] {
                        "",
                        fileName
                };

        // Example: report.pdf with number 1 gives the suffix " (1).pdf"; with an empty extension
        // the suffix ends in a bare dot, so notes becomes "notes (1).".
        String suffix = " (" + number + ")." + split[0];

        // Lengths are counted in encoded bytes, not characters, and only the base name is cut so
        // that base plus suffix fits in 255 bytes.
        int baseName = split[1].getBytes().length + suffix.getBytes().length;
        if (baseName > 255) {
            split[1] = truncateName(split[1], suffix.getBytes().length);
        }
        fileName = split[1] + suffix;

        fileAttachment.setPath(file.getParent() + "/" + fileName);

        // If the candidate is taken, the path is reset to the original before recursing, so the
        // next try gives "report (2).pdf" rather than "report (1) (2).pdf".
        if (new File(fileAttachment.getPath()).exists()) {
            fileAttachment.setPath(file.getPath());
            renameWithSuffix(fileAttachment, ++number);
        }
    }

    // Drops any directory part so the name stays a single entry of the cache folder.
    private static String lastPathSegment(String fileName) {
        return new File(fileName).getName();
    }

    /**
     * Drops the last character and repeats until the name bytes plus suffixSize are at most 255;
     * one character is removed even when the name already fits.
     */
    private String truncateName(String name, int suffixSize) {
        name = name.substring(0, name.length() - 1);
        int baseName = name.getBytes().length + suffixSize;
        if (baseName > 255) {
            name = truncateName(name, suffixSize);
        }

        return name;
    }

    private void downloadFile(final FileAttachment fileAttachment, String downloadPath) {
        // DOWNLOADING is reported before any network work, and onFileClicked ignores taps while in
        // this state.
        fileAttachment.setState(FileState.DOWNLOADING);
        presenter.onEventReceived(fileAttachment);

        // loadContact keeps the name within 255 bytes; if downloadPath already exists,
        // renameWithSuffix moves the attachment to a free " (n)" name.
        fileAttachment.setPath(loadContact(downloadPath));

        if(new File(downloadPath).exists())
            renameWithSuffix(fileAttachment, 1);

        InputStream inputStream = null;
        HttpURLConnection connection = null;
        FileOutputStream fileOutputStream = null;
        try {
            // The download URL is the attachment's caption and its hash is sent as the
            // authorization header.
            connection = (HttpURLConnection) new URL(fileAttachment.getCaption()).openConnection();
            connection.setRequestProperty("authorization", fileAttachment.getHash());
            int responseCode = connection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                // getContentLength returns -1 when the server sends no length, so progress is only
                // computed for positive lengths.
                int contentLength = connection.getContentLength();

                inputStream = connection.getInputStream();
                String filePath = fileAttachment.getPath();
                fileOutputStream = new FileOutputStream(filePath);

                byte[] data = new byte[4096];
                long total = 0;
                int count;
                while ((count = inputStream.read(data)) != -1) {
                    total += count;
                    if (contentLength > 0) {
                        // Example: after 2048 of 8192 bytes the progress is 2048 * 100 / 8192 =
                        // 25.
                        updateProgress((int) (total * 100 / contentLength));
                    }
                    fileOutputStream.write(data, 0, count);
                }
                // DOWNLOADED is set and reported from this thread; only the spinner change is
                // posted to the UI thread.
                fileAttachment.setPath(filePath);
                fileAttachment.setState(FileState.DOWNLOADED);
                presenter.onEventReceived(fileAttachment);
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                    }
                });
            } else if (responseCode ==  HttpURLConnection.HTTP_NOT_FOUND) {
                // A 404 marks the attachment NOT_FOUND, but the state change, the presenter call
                // and the toast only happen if the dialog is still showing.
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (previewDialog != null && previewDialog.isShowing()) {
                            fileAttachment.setState(FileState.NOT_FOUND);
                            presenter.onEventReceived(fileAttachment);
                            progressBar.setVisibility(View.GONE);
                            downloadButton.setVisibility(View.VISIBLE);
                            Toast.makeText(previewDialog.getContext(), R.string.error_file_not_found,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            } else {
                // Any other status becomes FAILED_TO_DOWNLOAD, again only while the dialog is
                // showing, and the download button is shown again.
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (previewDialog != null && previewDialog.isShowing()) {
                            fileAttachment.setState(FileState.FAILED_TO_DOWNLOAD);
                            presenter.onEventReceived(fileAttachment);
                            progressBar.setVisibility(View.GONE);
                            downloadButton.setVisibility(View.VISIBLE);
                            Toast.makeText(previewDialog.getContext(), R.string.error_file_download_failed,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        } catch (IOException e) {
            // On a network or file error the attachment goes back to IDLE whether or not the
            // dialog is showing, so the next tap starts a new download.
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (previewDialog != null && previewDialog.isShowing()) {
                        progressBar.setVisibility(View.GONE);
                        downloadButton.setVisibility(View.VISIBLE);
                        Toast.makeText(previewDialog.getContext(), R.string.error_file_download_failed,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });
            fileAttachment.setState(FileState.IDLE);
            presenter.onEventReceived(fileAttachment);
        } finally {
            // Both streams are closed and the connection released on every path; errors while
            // closing are ignored.
            try {
                if (inputStream != null)
                    inputStream.close();
                if (fileOutputStream != null)
                    fileOutputStream.close();
            } catch (IOException ignore) {}
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * Matches the extension exactly as given: "docx" shares the doc color, while "PDF", "pptx" or
     * "xlsx" fall back to the default file color.
     */
    private int getFileColor(String ext) {
        int colorId = R.color.file_message_color;
        switch (ext) {
            case "pdf":
                colorId = R.color.file_message_pdf_color;
                break;
            case "doc":
            case "docx":
                colorId = R.color.file_message_doc_color;
                break;
            case "ppt":
                colorId = R.color.file_message_ppt_color;
                break;
            case "xls":
                colorId = R.color.file_message_xls_color;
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
        }
        return ContextCompat.getColor(host.itemView.getContext(), colorId);
    }

    /**
     * PDFs open in the in-app viewer, which gets the local path as an extra, and PowerPoint files
     * in the presentation viewer; everything else goes to an external app.
     */
    private void openDocument(Context context, String file, String documentType) {
        if (documentType.equals("application/vnd.ms-powerpoint")
                || documentType.equals("application/vnd.openxmlformats-officedocument.presentationml.presentation")) {
            Intent presentationIntent = new Intent(context, PptPreviewActivity.class);
            presentationIntent.putExtra("path_key", file);
            presentationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(presentationIntent);
        } else if (!documentType.equals("application/pdf")) {
            openFile(context, file, documentType);
        } else {
            Intent documentIntent = new Intent(context, PDFViewerActivity.class);
            documentIntent.putExtra("yc:file.local.path", file);
            documentIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(documentIntent);
        }
    }

    /**
     * Chooses between downloading and opening the attachment from its state and whether its local
     * file exists.
     */
    private void onFileClicked(final FileMessage message) {
        final FileAttachment fileAttachment = message.getContent();

        FileState state = fileAttachment.getState();
        // A file reported missing is not requested again; the user only gets a toast.
        if (state == FileState.NOT_FOUND) {
            Toast.makeText(host.itemView.getContext(), R.string.error_file_not_found,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // Downloads when the state is IDLE, or when the local file is gone and the caption, which
        // downloadFile uses as the URL, is not empty.
        if (state == FileState.IDLE || (
                !new File(fileAttachment.getPath()).exists() && !StringUtils.isEmpty(fileAttachment.getCaption())
        )) {
            // The target is the cache folder plus the last segment of the file name; if that name
            // is taken, renameWithSuffix picks a " (n)" name and the dialog title is refreshed.
            fileAttachment.setPath(CacheDirsHolder.getInstance().getCachePath(
                    lastPathSegment(fileAttachment.getFileName())));
            if (new File(fileAttachment.getPath()).exists()) {
                renameWithSuffix(fileAttachment, 1);
                if (previewDialog != null) {
                    titleView.setText(fileAttachment.getFileName());
                }
            }
            // Only showDialog sets the view fields, so they are only changed when a dialog exists.
            if (previewDialog != null) {
                downloadButton.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
            }

            // The download is handed to the socket client's execute method with the path chosen
            // above.
            ServiceLocator.getSocketClient().execute(new Runnable() {
                @Override
                public void run() {
                    FileAttachment attachment = message.getContent();
                    downloadFile(attachment, fileAttachment.getPath());
                }
            });
        } else {
            // A tap during a download is ignored; otherwise the file opens only if it exists
            // locally, and a missing file does nothing.
            if (FileState.DOWNLOADING.equals(state)) {
                return;
            } else {
                if (new File(fileAttachment.getPath()).exists())
                    openDocument(host.itemView.getContext(), fileAttachment.getPath(), fileAttachment.getMimeType());
            }
        }
    }

    /**
     * Fills a freshly created dialog: a ViewStub can be inflated only once, so each call needs a
     * new dialog, as onPrimaryChanged provides.
     */
    @Override
    void showDialog(Dialog dialog, FileMessage message) {
        super.showDialog(dialog, message);

        FileAttachment fileAttachment = message.getContent();
        final String fileName = fileAttachment.getFileName();

        // The extension is the text after the last dot, e.g. "report.final.pdf" gives "pdf"; a
        // name without a dot shows "file" and gets the default color.
        String fileExtension = fileName.contains(".") ?
                fileName.substring(fileName.lastIndexOf(".") + 1) :
                "file";

        fileSize = Formatter.formatFileSize(dialog.getContext(), fileAttachment.getSize());

        ViewStub previewLayoutStub = dialog.findViewById(R.id.layout_stub);
        previewLayoutStub.setLayoutResource(R.layout.dialog_favorites_file_type);
        previewLayoutStub.inflate();

        // These lookups set the fields used later by onFileClicked, downloadFile and
        // updateVisibility.
        downloadButton = dialog.findViewById(R.id.dialog_favorites_file_download_button);
        progressBar = dialog.findViewById(R.id.dialog_favorites_file_download_progressBar);
        errorIcon = dialog.findViewById(R.id.dialog_favorite_item_error_icon);
        final TextView fileExt = dialog.findViewById(R.id.dialog_favorites_file_extension);
        ImageView fileIcon = dialog.findViewById(R.id.dialog_favorites_file_icon);
        titleView = dialog.findViewById(R.id.dialog_favorites_file_title);
        sizeView = dialog.findViewById(R.id.dialog_favorites_file_size);
        LinearLayout linearLayout = dialog.findViewById(R.id.dialog_reply_preview_content_layout);

        fileExt.setText(fileExtension.toUpperCase());
        titleView.setText(fileName);
        sizeView.setText(fileSize);

        // One color tints the icon, the extension text, the download button and the spinner.
        int color = getFileColor(fileExtension);
        fileIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        fileExt.setTextColor(color);
        downloadButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        progressBar.getIndeterminateDrawable().setColorFilter(color,
                PorterDuff.Mode.SRC_IN);

        // Taps anywhere on the content layout go to onFileClicked.
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onFileClicked(message);
            }
        });
        // Sets the first visibility of the button, spinner and error icon from the stored state.
        updateVisibility(fileAttachment.getState());
    }

    /**
     * When the item stops being primary and the fragment still has a context, this opens a new
     * preview dialog and keeps it in previewDialog so download callbacks can check whether it is
     * showing.
     */
    @Override
    public void onPrimaryChanged(Fragment parentFragment,
                                 FileMessage data, boolean isPrimary) {
        super.onPrimaryChanged(parentFragment, data, isPrimary);
        if (!isPrimary && data != null) {
            if (parentFragment.getContext() != null) {
                previewDialog = new Dialog(parentFragment.getContext());
                showDialog(previewDialog, data);
                previewDialog.show();
            }
        }
    }

    /**
     * Fills the reply row with the file name and an extension label, both tinted with the
     * extension color.
     */
    @Override
    public void bind(FileMessage message) {
        super.bind(message);
        host.replyImagePreview.setImageResource(R.drawable.ic_file_type_with_extension);
        host.replyImagePreview.setVisibility(View.VISIBLE);
        host.replyImagePreview.setImageBitmap(null);

        String fileName = message.getContent().getFileName();

        // Unlike the dialog, the extension label here keeps its original case.
        String fileExtension = fileName.contains(".") ?
                fileName.substring(fileName.lastIndexOf(".") + 1) :
                "file";

        host.messagePreview.setText(fileName);
        host.replyFileExtension.setText(fileExtension);
        host.replyFileExtension.setVisibility(View.VISIBLE);

        int color = getFileColor(fileExtension);
        host.replyImagePreview.setColorFilter(color,
                PorterDuff.Mode.SRC_IN);
        host.replyFileExtension.setTextColor(color);
    }

    // Keeps the file name within 255 bytes.
    private String loadContact(String pathLocation) {
        File file = new File(pathLocation);
        String fileName = file.getName();

        // Splits at the last dot; truncation trims only the base name and reserves bytes for the
        // dot and the extension.
        String ext = fileName.contains(".") ? fileName.substring(fileName.lastIndexOf(".") + 1) : "";
        String name = fileName.contains(".") ? fileName.substring(0, fileName.lastIndexOf('.')) : fileName;

        if (fileName.getBytes().length > 255)
            name = truncateName(name, ext.getBytes().length + ".".getBytes().length);

        // The result always puts a dot before the extension, so a name without one, e.g. notes,
        // comes back as "notes.".
        return file.getParent() + "/" + name + "." + ext;
    }
}
