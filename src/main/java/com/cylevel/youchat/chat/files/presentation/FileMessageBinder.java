/*
 * Binds one file-attachment row in the files list and drives its download, open, delete and
 * save-to-downloads actions. bind records which attachment the holder shows, fills in the name,
 * extension, size and colour, sets the buttons from the attachment's state and installs the click
 * listeners. A download click marks the attachment DOWNLOADING, then a low-priority handler thread
 * runs downloadFile. That method streams the HTTP body into the cache directory, posts progress
 * and the final state to the UI thread, and reports each state change to the message updater.
 */
package com.cylevel.youchat.chat.files.presentation;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.PopupMenu;
import android.text.format.Formatter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.cylevel.youchat.App;
import com.cylevel.youchat.R;
import com.cylevel.youchat.chat.data.local.FileState;
import com.cylevel.youchat.chat.messages.ChatEventListener;
import com.cylevel.youchat.data.chat.FileAttachment;
import com.cylevel.youchat.util.FileUtils;
import com.cylevel.youchat.util.StringUtils;
import com.cylevel.youchat.util.ThreadUtils;
import com.cylevel.youchat.vcard2.VCardRepositoryProvider;
import com.cylevel.youchat.vcard2.model.Contact;
import app.storage.CacheDirsHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One binder per view holder; its fields hold the row state that the holder's listeners share with
 * background downloads.
 */
class FileMessageBinder {
    private FilesFragment.FilesAdapter.FileViewHolder holder;
    private View.OnClickListener deleteListener;
    private DownloadManager downloadManager;
    /**
     * Written on the UI thread by cancelDownload and read by the download thread between chunks,
     * hence volatile. Only one id is held, so cancelling a second attachment replaces the first
     * mark.
     */
    private volatile String cancelledId;
    /**
     * Compared by updateViews and by the progress runnable, which drop any update for an
     * attachment the row no longer shows.
     */
    private String shownId;
    private ChatEventListener messageUpdater;

    FileMessageBinder(FilesFragment.FilesAdapter.FileViewHolder holder, ChatEventListener messageUpdater,
                      String borderColor, String fileColor) {
        this.holder = holder;
        this.messageUpdater = messageUpdater;
    }

    /**
     * Runs on a background thread, so every view change goes through ThreadUtils.runOnUiThread.
     * The caption is used as the URL and the hash as the authorization header. On success the
     * state goes from DOWNLOADING to DOWNLOADED. On a non-200 response or an IOException it
     * returns to IDLE with a toast. On cancel it returns with no further report, since
     * cancelDownload has already set IDLE.
     */
    private void downloadFile(final Context context, final FileAttachment attachment) {
        // Keeps only the last path segment, so "docs/report.pdf" is stored as "report.pdf" inside
        // the cache directory.
        attachment.setPath(CacheDirsHolder.getInstance().getFilePath(baseFileName(attachment.getFileName())));
        File file = new File(attachment.getPath());
        // An existing file is not overwritten: renameDuplicate moves the path to "name (1).ext",
        // "name (2).ext" and so on.
        if (file.exists()) {
            renameDuplicate(attachment, 1);
        }

        // Reported before any network work, so the row shows the download state while the
        // connection is still opening.
        attachment.setState(FileState.DOWNLOADING);
        messageUpdater.onEventReceived(attachment);

        HttpURLConnection httpConn = null;
        InputStream in = null;
        FileOutputStream fos = null;
        try {
            URL url = new URL(attachment.getCaption());
            httpConn = (HttpURLConnection) url.openConnection();
            httpConn.setRequestProperty("authorization", attachment.getHash());
            // Any status other than 200, including other 2xx codes, goes to the failure branch.
            if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // getContentLength gives -1 when the server sends no length; then no progress
                // values are posted.
                final int contentLength = httpConn.getContentLength();

                in = httpConn.getInputStream();
                fos = new FileOutputStream(attachment.getPath());
                int bytesRead;
                byte[] buffer = new byte[4096];
                long total = 0;
                // Reads in 4096-byte chunks and checks for a cancel before each write, so a
                // cancelled download stops within one chunk.
                while ((bytesRead = in.read(buffer)) != -1) {
                    if (isCancelled(attachment)) {
                        in.close();
                        // The partial file is removed; the finally block still runs after the
                        // return and closes the streams and connection.
                        FileUtils.deleteFileSafely(attachment.getPath());
                        // Clears the mark so a later download of this attachment is not aborted
                        // immediately.
                        cancelledId = null;
                        return;
                    }
                    total += bytesRead;
                    // Percentage in long arithmetic: 1,048,576 of 4,194,304 bytes gives
                    // 1048576*100/4194304 = 25. Multiplying before dividing keeps it from
                    // truncating to 0.
                    if (contentLength > 0) {
                        // Copied into a final local because the runnable runs later, while total
                        // keeps growing.
                        final long downloaded = total;
                        ThreadUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (attachment.getId().equals(shownId)) {
                                    holder.downloadProgressBar.setValue(downloaded * 100L / contentLength);
                                }
                            }
                        });
                    }
                    fos.write(buffer, 0, bytesRead);
                }
                // The updater is told on this thread; markDownloaded reports again and refreshes
                // the views on the UI thread.
                attachment.setState(FileState.DOWNLOADED);
                messageUpdater.onEventReceived(attachment);
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        markDownloaded(attachment);
                    }
                });
            } else {
                // IDLE is set both inside the runnable, where it drives the views, and directly
                // below, where it is reported without waiting for the UI thread.
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (holder != null && holder.itemView != null) {
                            attachment.setState(FileState.IDLE);
                            updateViews(attachment);
                            Toast.makeText(holder.itemView.getContext(), R.string.error_file_download_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                attachment.setState(FileState.IDLE);
                messageUpdater.onEventReceived(attachment);
            }
        } catch (IOException e) {
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (holder != null && holder.itemView != null) {
                        attachment.setState(FileState.IDLE);
                        updateViews(attachment);
                        Toast.makeText(holder.itemView.getContext(), R.string.error_file_download_failed, Toast.LENGTH_SHORT).show();
                    }
                }
            });
            // fos is non-null only once the output file has been opened, so a failure before that
            // leaves the file system untouched.
            if (fos != null) FileUtils.deleteFileSafely(attachment.getPath());
            attachment.setState(FileState.IDLE);
            messageUpdater.onEventReceived(attachment);
        } finally {
            try {
                if (in != null) in.close();
                if (fos != null) fos.close();
            } catch (IOException ignored) {
            }
            if (httpConn != null) httpConn.disconnect();
        }
    }

    void openFile(Context context, String path, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(FileUtils.getUriForFile(new File(path)),
                mimeType);
        // Grants the receiving app read access to the content URI from FileUtils.getUriForFile.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            context.startActivity(intent);
        } catch (Exception e) {
            intent = new Intent();
            intent.setAction(android.content.Intent.ACTION_VIEW);
            intent.setDataAndType(FileUtils.getUriForFile(new File(path)),
                    "*/*");
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(intent);
        }
    }

    /**
     * Builds a two-item popup on the options icon: Delete passes the anchor view to
     * deleteListener, and Save to downloads copies the cached file out.
     */
    private void showMenu(final View anchor, final FileAttachment attachment) {
        PopupMenu popup = new PopupMenu(anchor.getContext(), anchor);
        Menu menu = popup.getMenu();
        // Both items use id 0 and are told apart only by their own listeners; the order argument
        // puts Delete first.
        MenuItem item = menu.add(0, 0, 0, R.string.action_delete);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (deleteListener != null) deleteListener.onClick(anchor);
                return true;
            }
        });

        menu.add(0, 0, 1, "Save to downloads").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                saveToDownloads(anchor.getContext(), attachment);
                return false;
            }
        });
        popup.show();
    }

    /**
     * Only marks the attachment's id. The worker thread downloading that attachment sees it at its
     * next chunk and deletes the partial file; a download of another attachment goes on.
     */
    private void cancelDownload(FileAttachment attachment) {
        cancelledId = attachment.getId();
        // IDLE is set right away, before the worker notices, so the row shows the download button
        // again at once.
        attachment.setState(FileState.IDLE);
        messageUpdater.onEventReceived(attachment);
        updateViews(attachment);
    }

    /**
     * Recursive. For "report.pdf" with count 1 the path becomes "report (1).pdf". If that exists
     * too, the path is restored and the call repeats with count 2, until a free name is found. A
     * name with no dot gets no extension, e.g. "README (1)".
     */
    private void renameDuplicate(FileAttachment attachment, int count) {
        File file = new File(attachment.getPath());
        String originalName = file.getName();
        String extension = "";

        if (originalName.contains(".")) {
            extension = originalName.substring(originalName.lastIndexOf(".") + 1);
        }

        int dotIndex = originalName.lastIndexOf('.');
        String baseName = dotIndex >= 0 ? originalName.substring(0, dotIndex) : originalName;
        String newName = baseName
                + " (" + count + ")" + (dotIndex >= 0 ? "." + extension : "");
        attachment.setPath(file.getParent() + "/" + newName);
        if (new File(attachment.getPath()).exists()) {
            // Increment the duplicate count and try again.
            attachment.setPath(file.getPath());
            renameDuplicate(attachment, count + 1);
        }
    }


    /**
     * Matches the extension exactly and case-sensitively, so "PDF" or "xlsx" get the generic
     * colour. SRC_IN tints the icon's shape, and the label gets the same colour.
     */
    private void applyFileColor(String extension, final FilesFragment.FilesAdapter.FileViewHolder holder) {
        int fileColor = R.color.file_message_color;
        switch (extension) {
            case "doc":
            case "docx":
                fileColor = R.color.file_message_doc_color;
                break;
            case "pdf":
                fileColor = R.color.file_message_pdf_color;
                break;
            case "xls":
                fileColor = R.color.file_message_xls_color;
                break;
            case "ppt":
                fileColor = R.color.file_message_ppt_color;
                break;
            case "txt":
                fileColor = R.color.file_message_txt_color;
                break;
            case "mp3":
                fileColor = R.color.file_message_mp3_color;
                break;
            case "mp4":
                fileColor = R.color.file_message_mp4_color;
                break;
        }

        int color = ContextCompat.getColor(holder.itemView.getContext(), fileColor);
        holder.fileIconImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        holder.extensionTextView.setTextColor(color);
    }

    private boolean isCancelled(FileAttachment attachment) {
        return attachment.getId().equals(cancelledId);
    }

    private static String baseFileName(String fileName) {
        return fileName == null ? null : new File(fileName).getName();
    }

    /**
     * The copy runs on the primary handler's thread; only the failure toast returns to the UI
     * thread. Clashing names in the public Downloads directory get a counter: for "report.pdf"
     * with type application/pdf the tries are "report 0.pdf", "report 1.pdf" and so on. The copy
     * is then registered with DownloadManager, which shows it in the system downloads list with a
     * notification.
     */
    private void saveToDownloads(final Context context, final FileAttachment attachment) {
        if (downloadManager == null) {
            Toast.makeText(context, "Download manager is not available", Toast.LENGTH_SHORT).show();
        } else {
            App.getPrimaryHandler().post(new Runnable() {
                @Override
                public void run() {
                    String fileName = baseFileName(attachment.getFileName());
                    File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName);
                    int copies = 0;
                    String mimeType = attachment.getMimeType();
                    String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
                    while (file.exists()) {
                        String name = fileName;
                        int extensionIndex = name.lastIndexOf('.');
                        if (extensionIndex > -1) {
                            name = fileName.substring(0, extensionIndex);
                        }
                        file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                                name + " " + (copies++) + "." + (extension == null ? "" : extension));
                    }
                    try {
                        file.createNewFile();
                        // A null result from copyFile becomes an IOException, so it shares the
                        // toast path with I/O errors.
                        if (FileUtils.copyFile(attachment.getPath(), file.getAbsolutePath()) == null) {
                            throw new IOException("File copy failed");
                        }
                        downloadManager.addCompletedDownload(file.getName(), "from YouChat",
                                true, attachment.getMimeType(), file.getAbsolutePath(), file.length(), true);
                    } catch (IOException e) {
                        ThreadUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, "Cannot copy this file", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Makes the state follow the disk: an attachment whose cached file is gone is shown as
     * downloadable again, whatever state was stored.
     */
    private void resetIfMissing(FileAttachment attachment) {
        File file = new File(attachment.getPath());
        if (!file.exists()) {
            attachment.setState(FileState.IDLE);
        }
    }

    private void markDownloaded(FileAttachment attachment) {
        attachment.setState(FileState.DOWNLOADED);
        messageUpdater.onEventReceived(attachment);
        updateViews(attachment);
    }

    /**
     * Must run on the UI thread because it ends in updateViews.
     */
    final void markDownloading(FileAttachment attachment) {
        attachment.setState(FileState.DOWNLOADING);
        messageUpdater.onEventReceived(attachment);
        updateViews(attachment);
    }

    /**
     * The state picks which of the download button, cancel button and progress bar are visible.
     * The options icon shows only for DOWNLOADED; the other listed states break out to hide it,
     * and an unlisted state changes nothing.
     */
    private void updateViews(FileAttachment attachment) {
        // A download that outlives a rebind of this holder leaves the new attachment's views alone.
        if (!attachment.getId().equals(shownId)) return;
        FileState fileState = attachment.getState();
        switch (fileState) {
            case PENDING:
            case UPLOADING:
                holder.downloadButton.setVisibility(View.GONE);
                holder.cancelDownloadButton.setVisibility(View.GONE);
                holder.downloadProgressBar.setVisibility(View.GONE);
                break;
            case IDLE:
            case FAILED_TO_DOWNLOAD:
                holder.downloadButton.setVisibility(View.VISIBLE);
                holder.cancelDownloadButton.setVisibility(View.GONE);
                holder.downloadProgressBar.setVisibility(View.GONE);
                break;
            case DOWNLOADING:
                holder.downloadButton.setVisibility(View.GONE);
                holder.cancelDownloadButton.setVisibility(View.VISIBLE);
                holder.downloadProgressBar.setVisibility(View.VISIBLE);
                // Starts the spinning animation only while the bar's value is still 0, that is
                // before the first progress percentage is set.
                if (holder.downloadProgressBar.getCurrentValue() == 0) {
                    holder.downloadProgressBar.spin();
                }
                break;
            case DOWNLOADED:
                holder.downloadButton.setVisibility(View.GONE);
                holder.cancelDownloadButton.setVisibility(View.GONE);
                holder.downloadProgressBar.setVisibility(View.GONE);
                holder.optionsMenuImageView.setVisibility(View.VISIBLE);
                return;
            default:
                return;
        }
        holder.optionsMenuImageView.setVisibility(View.GONE);
    }

    /**
     * The label is the text after the last dot, or "file" when there is no dot; "archive.tar.gz"
     * shows "gz". The same label picks the colour.
     */
    private void bindInfo(FileAttachment attachment) {
        String extension = "file";
        String fileName = attachment.getFileName();
        if (fileName.contains(".")) {
            extension = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length());
        }
        holder.extensionTextView.setText(extension);
        holder.fileNameTextView.setText(attachment.getFileName());
        Context context = holder.itemView.getContext();
        if (context != null) {
            holder.fileSizeTextView.setText(Formatter.formatFileSize(context, attachment.getSize()));
        }

        applyFileColor(extension, holder);
    }

    public void setDeleteListener(View.OnClickListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public void setMessageUpdater(ChatEventListener messageUpdater) {
        this.messageUpdater = messageUpdater;
    }

    /**
     * View holders are recycled, so every bind records the attachment shown and resets the views
     * and all click listeners for it. A download still running for an earlier attachment keeps
     * going, but no longer changes these views.
     */
    public void bind(final FileAttachment attachment, boolean giveName) {
        resetIfMissing(attachment);
        shownId = attachment.getId();
        bindInfo(attachment);
        updateViews(attachment);

        // Looked up on each bind; saveToDownloads shows a toast instead of copying when this is
        // null.
        downloadManager = (DownloadManager) holder.itemView.getContext().getSystemService(Context.DOWNLOAD_SERVICE);

        // The listener captures this bind's attachment, so a click acts on whatever the row shows
        // at that moment.
        holder.downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Marked once now for immediate feedback and again through the UI thread when the
                // queued task starts, just before the blocking download.
                markDownloading(attachment);
                App.getLowPriorityHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        ThreadUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                markDownloading(attachment);
                            }
                        });
                        // Blocks the handler's thread for the whole transfer.
                        downloadFile(v.getContext(), attachment);
                    }
                });
            }
        });
        holder.cancelDownloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelDownload(attachment);
            }
        });
        holder.optionsMenuImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu(v, attachment);
            }
        });


        // The description is looked up as a contact. If none is found, the local part of the
        // address, the text before "@", becomes the display name.
        if (giveName) {
            String name;
            Contact contact = VCardRepositoryProvider.getRepository().findContact(attachment.getDescription());

            if (contact == null) {
                name = StringUtils.toDisplayName(org.jxmpp.util.XmppStringUtils.parseLocalpart(attachment.getDescription()));
            } else {
                name = contact.getDisplayName();
            }
            holder.fromTextView.setText(String.format(holder.itemView.getContext()
                    .getString(R.string.file_from_field), name));
            holder.fromTextView.setVisibility(View.VISIBLE);
        } else {
            holder.fromTextView.setVisibility(View.GONE);
        }

        // A row tap downloads an IDLE attachment or opens a DOWNLOADED one; any other state,
        // FAILED_TO_DOWNLOAD included, does nothing here.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (FileState.IDLE.equals(attachment.getState())) {
                    markDownloading(attachment);
                    App.getLowPriorityHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            ThreadUtils.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    markDownloading(attachment);
                                }
                            });
                            downloadFile(v.getContext(), attachment);
                        }
                    });
                } else if (FileState.DOWNLOADED.equals(attachment.getState())) {
                    openFile(v.getContext(), attachment.getPath(), attachment.getMimeType());
                }
            }
        });
    }
}
