/*
 * Renders a chat message that carries a file attachment and handles taps on it. bind fills in the
 * name, size, extension label and tint. It then picks which of the download button, progress bar
 * and error button to show, based on the attachment's FileState and on whether its local file
 * exists. A tap either opens an existing local file in a viewer chosen by MIME type, or hands a
 * download of the attachment's caption URL into the cache directory to the socket client's
 * executor. During a download the attachment's path and state are changed in place and each change
 * is reported to the ChatEventListener, while progress reaches the bar through a shared Runnable
 * posted to the UI thread.
 */
package com.cylevel.youchat.chat.messages;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import app.storage.CacheDirsHolder;

import com.cylevel.youchat.R;
import com.cylevel.youchat.chat.data.local.FileState;
import com.cylevel.youchat.data.chat.ChatMessage;
import com.cylevel.youchat.data.chat.FileAttachment;
import com.cylevel.youchat.data.chat.FileMessage;
import com.cylevel.youchat.media.VideoPlayerActivity;
import com.cylevel.youchat.pdfpreviewer.PDFViewerActivity;
import com.cylevel.youchat.pptpreviewer.PptPreviewActivity;
import com.cylevel.youchat.util.FileUtils;
import com.cylevel.youchat.util.StringUtils;
import com.cylevel.youchat.util.ThreadUtils;

import io.reactivex.functions.Consumer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileMessageHolder extends BaseMessageBinder<FileMessage> {

    private static final String TAG = "j";
    /**
     * View holder shared with the adapter; the constructor registers this binder on it, and every
     * view update in this class goes through it.
     */
    private MessageAdapter.FileViewHolder binding;
    /**
     * Latest download percentage, 0 to 100, written by setProgress and read by progressUpdater
     * when it runs on the UI thread.
     */
    private int progressValue = 0;
    /**
     * Reused for every progress post; it reads progressValue when it runs rather than when it was
     * posted, so several queued posts all show the newest value. It also switches the bar out of
     * indeterminate mode on the first update.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            ProgressBar progressBar = binding.downloadProgress;
            if (progressBar != null) {
                progressBar.setIndeterminate(false);
                progressBar.setProgress(progressValue);
            }
        }
    };
    /**
     * Receives the local file Uri for MP3 and ADTS audio; it stays null until setAudioConsumer is
     * called.
     */
    private Consumer<Uri> audioConsumer;
    /**
     * Told about each state change of a downloading attachment, so the new state can be stored or
     * redrawn elsewhere.
     */
    private ChatEventListener fileStateStore;

    public FileMessageHolder(MessageAdapter.FileViewHolder binding, ChatEventListener fileStateStore) {
        super(binding);
        this.binding = binding;
        this.binding.setBinder(this);
        this.fileStateStore = fileStateStore;
    }

    /**
     * Keeps only the last path segment of the sender's file name, so the result names a file
     * directly in the cache directory, e.g. "docs/report.pdf" becomes "report.pdf"; the names "."
     * and ".." become "_" and "__".
     */
    private static String toLocalFileName(String fileName) {
        String name = new File(fileName).getName();
        if (".".equals(name) || "..".equals(name)) {
            name = name.replace('.', '_');
        }
        return name;
    }

    /**
     * Drops the last character, then recurses until the remaining name plus extensionSize fits in
     * 255 bytes in the platform default charset, so it always removes at least one character.
     * Example: a 260-byte ASCII name with extensionSize 10 loses 15 characters, ending at 245
     * bytes. An empty filename throws from substring.
     */
    private String truncateToByteLimit(String filename, int extensionSize) {
        String truncated = filename.substring(0, filename.length() - 1);
        int maxByteWidth = extensionSize + truncated.getBytes().length;
        return maxByteWidth > 255 ? truncateToByteLimit(truncated, extensionSize) : truncated;
    }

    /**
     * Long clicks stop after the base handling, and a NOT_FOUND attachment only gets a toast. A
     * non-IDLE attachment whose local file exists, or which has no caption URL to fetch from, is
     * opened if the file is present. Any other case, meaning IDLE or a missing file with a URL,
     * starts a fresh download.
     */
    @Override
    public void onItemClicked(final Fragment fragment, final ChatMessage chatMessage, boolean longClick) {
        super.onItemClicked(fragment, chatMessage, longClick);
        if (longClick) {
            return;
        }

        final FileMessage fileMessage = ((FileMessage) chatMessage);
        final FileAttachment attachment = fileMessage.getContent();

        FileState fileState = attachment.getState();

        if (fileState == FileState.NOT_FOUND) {
            Toast.makeText(binding.itemView.getContext(),
                    R.string.error_file_not_found, Toast.LENGTH_SHORT).show();
            return;
        }

        if (fileState != FileState.IDLE &&
                (new File(attachment.getPath()).exists() ||
                        StringUtils.isEmpty(attachment.getCaption()))) {
            // A tap while DOWNLOADING is ignored, so a second download of the same attachment is
            // not started from here.
            if (FileState.DOWNLOADING.equals(fileState)) {
                return;
            }
            if (new File(attachment.getPath()).exists()) {
                openMedia(fragment.getContext(), attachment, attachment.getMimeType());
            }
        } else {
            // Pick a local path for the download, adding an index if a file with that name already exists
            attachment.setPath(CacheDirsHolder.getInstance().getFilePath(toLocalFileName(attachment.getFileName())));
            // When the cache already holds that name, renameWithIndex moves the path to "name
            // (1).ext", "name (2).ext" and so on until it finds a free one.
            if (new File(attachment.getPath()).exists()) {
                renameWithIndex(attachment, 1);
                binding.fileName.setText(attachment.getFileName());
            }

            // Swaps the button for the progress bar before the download begins; downloadFile and
            // later binds decide what replaces them.
            binding.downloadButton.setVisibility(View.GONE);
            binding.downloadProgress.setVisibility(View.VISIBLE);

            // The download runs as a task on the socket client's executor rather than inside this
            // handler; the target path is read from the attachment when the task runs.
            com.cylevel.youchat.ServiceLocator.getSocketClient().execute(new Runnable() {
                @Override
                public void run() {
                    FileAttachment fileAttachment = fileMessage.getContent();
                    downloadFile(fileAttachment, attachment.getPath());
                }
            });
        }
    }

    /**
     * Chooses a viewer by exact MIME string. PDFs and PowerPoint files open in the in-app
     * previewers with the local path as an extra, and the listed video types go to playVideo. MP3
     * and ADTS audio go to audioConsumer, and everything else goes to an external app through
     * openWithChooser. Matching is case-sensitive, so "Video/MP4" falls through to the chooser.
     */
    private void openMedia(android.content.Context context, FileAttachment fileAttachment, String mime) {
        if (mime.equals("application/pdf")) {
            //Open the PDF file in the PDF viewer
            Intent intent = new Intent(context, PDFViewerActivity.class);
            intent.putExtra("yc:file.local.path", fileAttachment.getPath());
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(intent);
        } else if ("application/vnd.ms-powerpoint".equals(mime)
                || "application/vnd.openxmlformats-officedocument.presentationml.presentation".equals(mime)) {
            Intent intent = new Intent(context, PptPreviewActivity.class);
            intent.putExtra("path_key", fileAttachment.getPath());
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(intent);
        } else if ("video/mp4".equals(mime) || "video/avi".equals(mime) ||
                "video/quicktime".equals(mime) || "video/webm".equals(mime)) {
            playVideo(fileAttachment);
        } else if ("audio/mpeg".equals(mime) || "audio/vnd.dlna.adts".equals(mime)) {
            Uri uri;
            // Any exception, including a null audioConsumer when setAudioConsumer was never
            // called, is logged and the tap does nothing else.
            try {
                File file = new File(fileAttachment.getPath());
                uri = Uri.fromFile(file);
                audioConsumer.accept(uri);
            } catch (Exception e) {
                Log.e(TAG, "Audio play failed", e);
            }
        } else {
            openWithChooser(context, fileAttachment.getPath(), mime);
        }
    }

    private void openWithChooser(android.content.Context context, String path, String mime) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = FileUtils.getUriForFile(new File(path));
        intent.setDataAndType(uri, mime);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            Intent anyTypeIntent = new Intent();
            anyTypeIntent.setAction(Intent.ACTION_VIEW);
            Uri url = FileUtils.getUriForFile(new File(path));
            anyTypeIntent.setDataAndType(url, "*/*");
            anyTypeIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                context.startActivity(anyTypeIntent);
            } catch (Exception e2) {
                Log.e(TAG, "No app to open file", e2);
            }
        }
    }

    private boolean isDownloadCancelled() {
        return false;
    }

    /**
     * Moves a DOWNLOADED attachment back to IDLE when its local file has been deleted. The views
     * for the current bind are already set by then, so the change shows on the next bind or tap.
     */
    private void resetStateIfMissing(FileAttachment attachment) {
        if (!new File(attachment.getPath()).exists()) {
            attachment.setState(FileState.IDLE);
        }
    }

    /**
     * Finds a free sibling path by inserting " (counter)" before the extension. Example: with
     * "a.pdf" and "a (1).pdf" both taken, the call with counter 1 tries "a (1).pdf", restores
     * "a.pdf", recurses with 2 and settles on "a (2).pdf". A name with no dot gets a trailing dot,
     * e.g. "notes (1).".
     */
    private void renameWithIndex(FileAttachment attachment, int counter) {
        File file = new File(attachment.getPath());
        String fileExtension;
        String fullFileName = file.getName();
        if (fullFileName.contains(".")) {
            fileExtension = fullFileName.substring(fullFileName.lastIndexOf(".") + 1);
        } else {
            fileExtension = "";
        }
        String fileNameWithoutExtension = fullFileName.contains(".") ? fullFileName.substring(0, fullFileName.lastIndexOf('.')) : fullFileName;

        String pattern = " (" + counter + ")." + fileExtension;
        int combinedByteLength = fileNameWithoutExtension.getBytes().length
                + pattern.getBytes().length;
        // Keeps base name plus suffix within a 255-byte file name by trimming the base, never the
        // suffix.
        if (combinedByteLength > 255) {
            //Then we need to loop through and further truncate the file name
            int extensionLength = pattern.getBytes().length;
            fileNameWithoutExtension = truncateToByteLimit(fileNameWithoutExtension, extensionLength);
        }
        fullFileName = fileNameWithoutExtension + pattern;
        attachment.setPath(file.getParent() + "/" + fullFileName);

        // The original path is restored before recursing because the next call rebuilds the name
        // from the attachment's current path; without it the suffixes would stack, as in "a (1)
        // (2).pdf".
        if (new File(attachment.getPath()).exists()) {
            attachment.setPath(file.getPath());
            renameWithIndex(attachment, counter + 1);
        }
    }

    /**
     * Called from the executor task set up in onItemClicked, and reports DOWNLOADING before any
     * network work. The path starts from tempPath with its name trimmed to 255 bytes, and moves to
     * an indexed name if tempPath already exists. The caption is the URL and the hash is sent as
     * the authorization header. The finally block closes both streams and disconnects on every
     * path, including the early returns.
     */
    private void downloadFile(FileAttachment attachment, String tempPath) {
        attachment.setState(FileState.DOWNLOADING);
        fileStateStore.onEventReceived(attachment);
        String outputFilePath;

        attachment.setPath(buildUniquePath(tempPath));
        if (new File(tempPath).exists()) {
            renameWithIndex(attachment, 1);
        }

        HttpURLConnection httpConn = null;
        FileOutputStream outputStream = null;
        InputStream inputStream = null;

        try {
            URL url = new URL(attachment.getCaption());
            httpConn = (HttpURLConnection) url.openConnection();
            httpConn.setRequestProperty("authorization", attachment.getHash());
            final int responseCode = httpConn.getResponseCode();

            final FileState finalState;
            final int errorMessageRes;
            final FileAttachment f = attachment;
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // totalBytesRead is a long so that totalBytesRead * 100 cannot overflow an int for
                // files over about 21 MB.
                long totalBytesRead = 0;
                int bytesRead;
                byte[] dataBuffer = new byte[4096];
                int fileSize = httpConn.getContentLength();
                inputStream = httpConn.getInputStream(); //Input stream from server
                outputFilePath = attachment.getPath();
                outputStream = new FileOutputStream(outputFilePath);
                while ((bytesRead = inputStream.read(dataBuffer)) != -1) {
                    if (isDownloadCancelled()) {
                        inputStream.close();
                        return;
                    }
                    totalBytesRead += bytesRead;
                    // getContentLength returns -1 when the server sends no length, so progress is
                    // skipped and the bar keeps its indeterminate look. Example: 8192 of 20480
                    // bytes read gives 40.
                    if (fileSize > 0) {
                        setProgress((int) ((totalBytesRead * 100)/ fileSize));
                    }
                    outputStream.write(dataBuffer, 0, bytesRead);
                }
                // The success state is reported from the thread running downloadFile, while the
                // error paths below report from the UI thread.
                attachment.setPath(outputFilePath);
                attachment.setState(FileState.DOWNLOADED);
                fileStateStore.onEventReceived(attachment);

                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        binding.downloadProgress.setVisibility(View.GONE);
                    }
                });
                return;
            } else if (responseCode == 404) {
                finalState = FileState.NOT_FOUND;
                errorMessageRes = R.string.error_file_not_found;
            } else {
                finalState = FileState.FAILED_TO_DOWNLOAD;
                errorMessageRes = R.string.error_file_download_failed;
            }

            // State and views change together inside this UI-thread task, guarded by a check on
            // the holder's item view.
            ThreadUtils.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (binding != null && binding.itemView != null) {
                        f.setState(finalState);
                        fileStateStore.onEventReceived(f);
                        binding.downloadProgress.setVisibility(View.GONE);
                        binding.downloadButton.setVisibility(View.VISIBLE);
                        Toast.makeText(binding.itemView.getContext(), errorMessageRes, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } catch (IOException e) {
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (binding != null && binding.itemView != null) {
                        binding.downloadProgress.setVisibility(View.GONE);
                        binding.downloadButton.setVisibility(View.VISIBLE);
                        Toast.makeText(binding.itemView.getContext(), R.string.error_file_download_failed, Toast.LENGTH_SHORT).show();
                    }
                }
            });

            // An I/O failure returns the attachment to IDLE rather than FAILED_TO_DOWNLOAD, so the
            // next tap starts a new download.
            attachment.setState(FileState.IDLE);
            fileStateStore.onEventReceived(attachment);
        } finally {
            // Close failures are swallowed so disconnect still runs.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException ignored) {
            }
            if (httpConn != null) {
                httpConn.disconnect();
            }
        }
    }

    /**
     * Maps a lowercase extension to a tint and falls back to file_message_color for anything else,
     * including "xlsx", "pptx" and upper-case extensions. The same color goes on the icon, the
     * download button, the progress bar's indeterminate drawable and the extension label.
     */
    private void applyFileColors(String fileExtension, MessageAdapter.FileViewHolder binding) {
        int colorRes;
        switch (fileExtension) {
            case "doc":
            case "docx":
                colorRes = R.color.file_message_doc_color;
                break;
            case "pdf":
                colorRes = R.color.file_message_pdf_color;
                break;
            case "xls":
                colorRes = R.color.file_message_xls_color;
                break;
            case "ppt":
                colorRes = R.color.file_message_ppt_color;
                break;
            case "txt":
                colorRes = R.color.file_message_txt_color;
                break;
            case "mp3":
                colorRes = R.color.file_message_mp3_color;
                break;
            case "mp4":
                colorRes = R.color.file_message_mp4_color;
                break;
            default:
                colorRes = R.color.file_message_color;
        }
        int defaultColor = ContextCompat.getColor(binding.itemView.getContext(), colorRes);
        binding.fileIcon.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        binding.downloadButton.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        binding.downloadProgress.getIndeterminateDrawable().setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        binding.extensionText.setTextColor(defaultColor);
    }

    /**
     * Stores the percentage and posts progressUpdater to the UI thread; downloadFile calls it once
     * per chunk read.
     */
    private void setProgress(int value) {
        progressValue = value;
        ThreadUtils.runOnUiThread(progressUpdater);
    }

    public void setAudioConsumer(Consumer<Uri> audioConsumer) {
        this.audioConsumer = audioConsumer;
    }

    /**
     * The extension label is the text after the last dot, or "file" when there is none, e.g.
     * "archive.tar.gz" shows "gz". updateViews sets the views from the state first, and the checks
     * after the colors override it. NOT_FOUND shows only the error button. A missing local file
     * with a caption URL shows the download button unless a download is running.
     */
    @Override
    public void bind(final FileMessage fileMessage, boolean nextMessageSame) {
        super.bind(fileMessage, nextMessageSame);

        final FileAttachment attachment = fileMessage.getContent();

        String fileExtension;
        String fullFileName = attachment.getFileName();
        if (fullFileName.contains(".")) {
            fileExtension = fullFileName.substring(fullFileName.lastIndexOf(".") + 1);
        } else {
            fileExtension = "file";
        }

        binding.extensionText.setText(fileExtension);
        binding.fileName.setText(attachment.getFileName());
        updateViews(attachment);

        Context context = binding.itemView.getContext();
        if (context != null) {
            binding.fileSize.setText(Formatter.formatFileSize(context, attachment.getSize()));
        }

        // Read after updateViews, which may already have turned a DOWNLOADED state with a missing
        // file into IDLE.
        String tempPath = attachment.getPath();
        String caption = attachment.getCaption();
        FileState fileState = attachment.getState();

        applyFileColors(fileExtension, binding);

        if (fileState == FileState.NOT_FOUND) {
            if (binding.errorButton2 != null) {
                binding.errorButton2.setVisibility(View.VISIBLE);
            }
            binding.downloadProgress.setVisibility(View.GONE);
            binding.downloadButton.setVisibility(View.GONE);
            return;
        }

        //Show the download button if the file is not already downloaded.
        if (!(new File(tempPath).exists() || StringUtils.isEmpty(caption)) &&
                attachment.getState() != FileState.DOWNLOADING) {
            binding.downloadButton.setVisibility(View.VISIBLE);
            binding.downloadProgress.setVisibility(View.GONE);
        }

        // For states other than NOT_FOUND the error button appears only for FAILED_TO_DOWNLOAD and
        // is hidden otherwise, clearing it from a recycled row.
        if (binding.errorButton2 != null) {
            binding.errorButton2.setVisibility(fileState == FileState.FAILED_TO_DOWNLOAD ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * IDLE and FAILED_TO_DOWNLOAD offer the button, and DOWNLOADED and NOT_FOUND hide it. PENDING,
     * UPLOADING and DOWNLOADING set the bar, then break out of the switch to hide the button. Any
     * other state leaves the views as the previous bind left them.
     */
    private void updateViews(FileAttachment fileAttachment) {
        switch (fileAttachment.getState()) {
            case IDLE:
            case FAILED_TO_DOWNLOAD:
                binding.downloadProgress.setVisibility(View.GONE);
                binding.downloadButton.setVisibility(View.VISIBLE);
                return;
            case PENDING:
            case UPLOADING:
                binding.downloadProgress.setVisibility(View.GONE);
                break;
            case DOWNLOADING:
                binding.downloadProgress.setVisibility(View.VISIBLE);
                break;
            case DOWNLOADED:
                binding.downloadProgress.setVisibility(View.GONE);
                binding.downloadButton.setVisibility(View.GONE);
                resetStateIfMissing(fileAttachment);
                return;
            case NOT_FOUND:
                binding.downloadProgress.setVisibility(View.GONE);
                binding.downloadButton.setVisibility(View.GONE);
                binding.errorButton2.setVisibility(View.VISIBLE);
                return;
            default:
                return;
        }
        binding.downloadButton.setVisibility(View.GONE);
    }

    /**
     * Returns the bubble rather than the whole row as this message's content view.
     */
    @Override
    public View getContentView() {
        return binding.bubbleView;
    }

    /**
     * Only shortens the base name so that name, dot and extension fit in 255 bytes; it does not
     * check for existing files. It always joins base and extension with a dot, so "notes" becomes
     * "notes.". Example: a 300-byte name ending ".pdf" keeps 251 bytes of base next to the 4 bytes
     * of ".pdf".
     */
    private String buildUniquePath(String originalPath) {
        File file = new File(originalPath);
        String fullFileName = file.getName();
        String extension;
        if (fullFileName.contains(".")) {
            extension = fullFileName.substring(fullFileName.lastIndexOf(".") + 1);
        } else {
            extension = "";
        }
        String nameWithoutExtension = fullFileName.contains(".") ? fullFileName.substring(0, fullFileName.lastIndexOf('.')) : fullFileName;
        if (fullFileName.getBytes().length > 255) {
            //Then we need to loop through and further truncate the file name
            int extensionLength = ".".getBytes().length + extension.getBytes().length;
            nameWithoutExtension = truncateToByteLimit(nameWithoutExtension, extensionLength);
        }
        String uniquePath = file.getParent() + "/" + nameWithoutExtension + "." + extension;
        return uniquePath;
    }


    /**
     * Plays the local file when it exists and otherwise passes the caption URL; the media.type
     * extra is 1 with the local path and 2 with the URL.
     */
    private void playVideo(FileAttachment fileAttachment) {
        Context context = binding.itemView.getContext();

        final Intent intent = new Intent(context, VideoPlayerActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        String source;
        if (StringUtils.isEmpty(fileAttachment.getPath()) || !new File(fileAttachment.getPath()).exists()) {
            intent.putExtra("media.type", 2);
            source = fileAttachment.getCaption();
        } else {
            intent.putExtra("media.type", 1);
            source = fileAttachment.getPath();
        }
        intent.putExtra("media.source", source);

        context.startActivity(intent);
    }
}
