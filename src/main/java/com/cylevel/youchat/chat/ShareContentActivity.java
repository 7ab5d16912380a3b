/*
 * Receives content shared from other apps, lets the user pick contacts, then turns the shared
 * text, images, videos or other files into chat messages for each picked contact. onCreate checks
 * that the account is ready, rejects multi-item shares of more than five and opens the contact
 * picker. onActivityResult reads the saved intent fields, picks a path by MIME type and hands the
 * work to a single background executor. Each share path copies every URI into the app cache
 * through saveUriToFile, builds a message with one of the create methods and sends group messages
 * through the MUC repository and one-to-one messages through the chat service. Toasts and the
 * final close are posted back to the UI thread.
 */
package com.cylevel.youchat.chat;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.cylevel.youchat.App;
import com.cylevel.youchat.base.BaseActivity;
import com.cylevel.youchat.R;
import com.cylevel.youchat.ServiceLocator;
import com.cylevel.youchat.chat.data.local.FileState;
import com.cylevel.youchat.data.chat.ChatMessage;
import com.cylevel.youchat.data.chat.FileAttachment;
import com.cylevel.youchat.data.chat.FileMessage;
import com.cylevel.youchat.data.chat.MediaGroupMessage;
import com.cylevel.youchat.data.chat.MediaItem;
import com.cylevel.youchat.data.chat.MentionMessage;
import com.cylevel.youchat.muc.MucProvider;
import com.cylevel.youchat.picker.PickerMode;
import com.cylevel.youchat.picker.view.PickerActivity;
import com.cylevel.youchat.roster.manager.RosterHolder;
import com.cylevel.youchat.util.AppPreferences;
import com.cylevel.youchat.util.DeviceUtils;
import com.cylevel.youchat.util.FilePathResolver;
import com.cylevel.youchat.util.FileUtils;
import com.cylevel.youchat.util.StringUtils;
import com.cylevel.youchat.util.ThreadUtils;
import app.storage.CacheDirsHolder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ShareContentActivity extends BaseActivity {

    private static final String TAG = ShareContentActivity.class.getSimpleName();

    /**
     * Set from getIntent() in onCreate and read later in onActivityResult, together with action
     * and mimeType; onActivityResult relies on onCreate having taken the ready branch first.
     */
    private Intent intent;
    private String action;
    private String mimeType;

    /**
     * One worker thread, so share jobs run one after another and the non-synchronized copiedPaths
     * set below is only touched from this thread.
     */
    Executor executor = Executors.newSingleThreadExecutor();

    // Cache paths written during this share, so later contacts reuse the same copy.
    private final Set<String> copiedPaths = new HashSet<>();

    /**
     * Calls the roster holder once before any share work; the returned value is discarded.
     */
    private static void initDependencies() {

        RosterHolder.getRoster();
    }


    /**
     * Opens the main chat screen at page 0; called just before the activity is closed at the end
     * of every share path.
     */
    private void openMainChat() {
        Intent intent = MainChatActivity.createIntentForPage(App.getAppContext(), 0);
        startActivity(intent);

    }


    /**
     * Returns a ready-to-send file message, or null after posting a toast. The chat id is the JID
     * itself for conference chats and the chat service's resolved JID otherwise. Files larger than
     * 26214400 bytes and empty existing files are refused, and so are names with no dot. For
     * example, "report.pdf" yields a message but "report" hits the unsupported-type toast.
     */
    private ChatMessage<FileAttachment> createFileMessage(String userJid, String path) {
        String chatId;

        boolean isGroup = isConferenceChat(userJid);

        if (isGroup) {
            chatId = userJid;
        } else {
            chatId = ServiceLocator.getChatService().resolveJid(userJid);
        }

        File file = new File(path);

        int resourceId;
        // Strictly greater: a file of exactly 26214400 bytes passes, one of 26214401 bytes is
        // refused. A missing file skips both size checks and goes on to build the attachment.
        if (file.exists() && file.length() > 26214400L) {
            resourceId = R.string.error_file_size_reached;
        } else if (file.exists() && file.length() == 0) {
            resourceId = R.string.error_file_size_zero;
        } else {
            FileAttachment attachment = FileAttachment.fromFile(path);
            UUID messageId = UUID.randomUUID();

            // The same random UUID serves as both the message id and the attachment's remote id,
            // linking the two.
            attachment.setRemoteId(messageId.toString());

            String thread = AppPreferences.getInstance().getUserKey();

            // The chat id is stored through setThumbnail and the user key through setDescription,
            // as these setters stand.
            attachment.setThumbnail(chatId);
            attachment.setDescription(thread);

            String from = AppPreferences.getInstance().getUserKey();

            Date timestamp = new Date();
            attachment.setDate(timestamp);

            ChatMessage<FileAttachment> msg = new FileMessage(messageId, chatId, timestamp,
                    from, userJid, attachment);

            // The attachment starts in the UPLOADING state, so whatever sends the message sees it
            // as not yet uploaded.
            attachment.setState(FileState.UPLOADING);

            // One id feeds both archive fields, so the string id and the numeric archive number
            // always match.
            long uniqueId = createUniqueId();
            msg.setArchiveId(String.valueOf(uniqueId));
            msg.setArchiveNumber(uniqueId);


            // Checked after the message is built, so a name with no dot still costs a UUID and an
            // id before it is refused.
            if (attachment.getFileName().lastIndexOf('.') != -1) {
                return msg;
            } else {
                resourceId = R.string.error_unsupported_file_type;
            }
        }
        showToast(resourceId);

        return null;
    }

    private String getFileExtension(Uri uri) {
        if (uri.getScheme() != null && uri.getPath() != null) {
            String extension = null;
            if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
                extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(App.getAppContext().getContentResolver().getType(uri));
            }
            if (extension == null) {
                extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(uri.getPath())).toString());
            }
            return extension;
        }
        return null;
    }

    /**
     * Reports whether a URI points into this app's own storage; saveUriToFile refuses such URIs.
     * File URIs are canonicalized first, so "/data/.../pkg/../pkg/x" resolves inside the data dir
     * and counts as private. The separator in the prefix check keeps a sibling like "pkg2" from
     * matching "pkg". A null path or a failed canonicalization also counts as private. Content
     * URIs count only when their authority resolves to a provider of this package.
     */
    private boolean isAppPrivateUri(Uri uri) {
        String scheme = uri.getScheme();
        if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            String path = uri.getPath();
            if (path == null) {
                return true;
            }
            try {
                String canonical = new File(path).getCanonicalPath();
                String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
                return canonical.equals(dataDir) || canonical.startsWith(dataDir + File.separator);
            } catch (IOException e) {
                return true;
            }
        }
        if (ContentResolver.SCHEME_CONTENT.equals(scheme) && uri.getAuthority() != null) {
            ProviderInfo info = getPackageManager().resolveContentProvider(uri.getAuthority(), 0);
            return info != null && getPackageName().equals(info.packageName);
        }
        // Any other scheme, or a content URI without an authority, is treated as external.
        return false;
    }

    /**
     * Copies the URI's content into the app cache and returns the new path, or null when the URI
     * is null, private, unreadable, not a supported image for IMAGE, or has no extension for
     * OTHER. Images and videos always get fresh UUID names, so each contact gets its own copy.
     * Files try to keep their source name via FilePathResolver and otherwise use UUID plus
     * extension.
     */
    private String saveUriToFile(Uri uri, FileType fileType) {
        if (uri == null) {
            return null;
        }
        if (isAppPrivateUri(uri)) {
            return null;
        }
        // The stream is opened before the reuse check below, and try-with-resources closes it
        // whether the content is copied or not.
        try (InputStream imageStream = App.getAppContext().getContentResolver().openInputStream(uri)) {
            if (imageStream != null) {
                String destinationPath = null;
                if (fileType == FileType.IMAGE) {
                    if (!isSupportedImage(uri))
                        return null;
                    destinationPath = CacheDirsHolder.getInstance().getImagePath(UUID.randomUUID().toString());

                } else if (fileType == FileType.VIDEO) {
                    destinationPath = CacheDirsHolder.getInstance().getVideoPath(UUID.randomUUID().toString());

                } else {
                    String extension = getFileExtension(uri);
                    if (extension == null) {
                        showToast(R.string.error_unsupported_file_type);
                        return null;
                    }

                    // The fallback name is used whenever the source path cannot be resolved to an
                    // existing regular file.
                    String fileName = UUID.randomUUID().toString() + "." + extension;
                    if (uri.getPath() != null) {
                        String filePath = FilePathResolver.getPath(this, uri);
                        if (!StringUtils.isNullOrEmpty(filePath)) {
                            File file = new File(filePath);
                            if (file.exists() && file.isFile()) {
                                fileName = file.getName();
                            }
                        }
                    }
                    destinationPath = CacheDirsHolder.getInstance().getFilePath(fileName);
                }
                // If a file with this name was already copied during this share, it is returned as
                // is and the stream is not copied. For non-media files that keep the source name, a
                // second contact in the same share reuses the first copy.
                File file = new File(destinationPath);
                if (file.exists() && copiedPaths.contains(destinationPath)) {
                    return destinationPath;
                }
                // Only a successful copy is recorded; a null result leaves the set unchanged and
                // is returned to the caller as a failure.
                String copiedPath = FileUtils.copyStreamToFile(imageStream, destinationPath);
                if (copiedPath != null) {
                    copiedPaths.add(copiedPath);
                }
                return copiedPath;
            }
        } catch (IOException ignored) {
        }
        return null;
    }


    /**
     * Runs on the executor. With empty or null text every contact gets a toast and nothing is
     * sent, but the screen still opens the main chat and closes.
     */
    private void shareText(ArrayList<String> selectedContacts, String text) {

        for (String to : selectedContacts) {
            if (StringUtils.isNullOrEmpty(text)) {
                showToast(R.string.error_sharing_text_null_or_empty);
                continue;
            }
            ChatMessage<String> message = createTextMessage(to, text);
            if (isConferenceChat(to)) {
                MucProvider.getRepository().sendMessage(message);
            } else {
                ServiceLocator.getChatService().saveMessage(message);
            }
        }
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                openMainChat();
                closeActivity();
            }
        });
    }

    /**
     * For each contact, each URI is copied (reusing an earlier copy when the name matches),
     * size-checked and sent. Group and one-to-one chats differ only in the final send call. A
     * failure on one file toasts and moves on to the next file.
     */
    private void shareFiles(ArrayList<String> selectedContacts, ArrayList<Uri> fileUriList) {
        for (String to : selectedContacts) {
            if (isConferenceChat(to)) {
                for (Uri fileUri : fileUriList) {
                    String filePath = saveUriToFile(fileUri, FileType.OTHER);
                    if (filePath == null) {
                        showToast(R.string.error_sharing_partially_success_some_files_not_sent);
                        continue;
                    }

                    // Oversized copies are deleted here, so a later contact sharing the same URI
                    // finds no file at the cached path and copies the stream again.
                    if (deleteIfTooLarge(filePath))
                        continue;

                    ChatMessage<FileAttachment> message = createFileMessage(to, filePath);
                    // A null message skips only this file. The remaining files and contacts are
                    // still sent.
                    if (message == null) {
                        showToast(R.string.error_sharing_partially_success_some_files_not_sent);
                        continue;
                    }
                    MucProvider.getRepository().sendMessage(message);
                }
            } else {
                for (Uri fileUri : fileUriList) {
                    String filePath = saveUriToFile(fileUri, FileType.OTHER);
                    if (filePath == null) {
                        showToast(R.string.error_sharing_partially_success_some_files_not_sent);
                        continue;
                    }

                    if (deleteIfTooLarge(filePath))
                        continue;

                    ChatMessage<FileAttachment> message = createFileMessage(to, filePath);
                    if (message == null) {
                        showToast(R.string.error_sharing_partially_success_some_files_not_sent);
                        continue;
                    }
                    ServiceLocator.getChatService().saveMessage(message);
                }
            }
        }
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                openMainChat();
                closeActivity();
            }
        });
    }

    /**
     * True for an empty list; otherwise every URI must have one of the extensions accepted by
     * isSupportedImage.
     */
    private boolean areAllImages(ArrayList<Uri> uriList) {
        for (Uri uri : uriList) {
            if (!isSupportedImage(uri)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a one-item media-group image message. The local path is stored through both
     * setMimeType and setCaption, the chat id through setThumbnail, and the message id through
     * setSender. Status starts at 0 and the archive id and number share one createUniqueId value.
     */
    private ChatMessage<List<MediaItem>> createImageMessage(String userJid, String path) {
        String chatId;

        boolean isGroup = isConferenceChat(userJid);

        if (isGroup) {
            chatId = userJid;
        } else {
            chatId = ServiceLocator.getChatService().resolveJid(userJid);
        }

        String from = AppPreferences.getInstance().getUserKey();

        UUID messageId = UUID.randomUUID();
        MediaItem mediaItem = new MediaItem(UUID.randomUUID().toString(), MediaItem.TYPE_IMAGE, "", "");
        mediaItem.setMimeType(path);
        mediaItem.setCaption(path);
        mediaItem.setThumbnail(chatId);
        mediaItem.setKind(2);

        mediaItem.setSender(messageId.toString());

        ArrayList<MediaItem> attachments = new ArrayList<>();
        attachments.add(mediaItem);

        ChatMessage<List<MediaItem>> msg = new MediaGroupMessage(messageId, chatId, new Date(),
                from, userJid, attachments);
        msg.setStatus(0);

        long uniqueId = createUniqueId();
        msg.setArchiveId(String.valueOf(uniqueId));
        msg.setArchiveNumber(uniqueId);

        return msg;
    }

    /**
     * Copies and sends each image to each contact; a null copy toasts and skips only that image.
     * The send branch depends on whether the copied file exceeds 1000000 bytes and whether the
     * contact is a conference chat.
     */
    private void shareImages(ArrayList<String> selectedContacts, ArrayList<Uri> fileUriList) {

        for (String destJid : selectedContacts) {
            for (Uri fileUri : fileUriList) {
                String path = saveUriToFile(fileUri, FileType.IMAGE);
                if (path == null) {
                    showToast(R.string.error_sharing_partially_success_some_files_not_sent);
                    continue;
                }
                ChatMessage<List<MediaItem>> message = createImageMessage(destJid, path);

                if (new File(path).length() > 1000000) {
                    if (isConferenceChat(destJid)) {
                        MucProvider.getRepository().sendLargeMedia(message);
                    } else {
                        ServiceLocator.getChatService().removeMessage(message);
                    }
                } else {
                    if (isConferenceChat(destJid)) {
                        MucProvider.getRepository().sendMessage(message);
                    } else {
                        ServiceLocator.getChatService().saveMessage(message);
                    }
                }
            }
        }
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                openMainChat();
                closeActivity();
            }
        });
    }


    /**
     * Matching is exact and case-sensitive, so an extension of "jpeg" or "JPG" taken from a file
     * path is not accepted.
     */
    private boolean isSupportedImage(Uri imageUri) {
        String extension = getFileExtension(imageUri);
        if (extension == null)
            return false;
        switch (extension) {
            case "jpg":
            case "png":
            case "gif":
            case "bmp":
                return true;
            default:
                return false;
        }
    }

    /**
     * Builds a text message as a MentionMessage, marked as a group message when the recipient is a
     * conference JID.
     */
    private ChatMessage<String> createTextMessage(String userJid, String text) {
        String chatId;
        boolean isGroup = isConferenceChat(userJid);
        if (isGroup) {
            chatId = userJid;
        } else {
            chatId = ServiceLocator.getChatService().resolveJid(userJid);
        }

        UUID messageId = UUID.randomUUID();
        String from = AppPreferences.getInstance().getUserKey();
        ChatMessage<String> msg = new MentionMessage(messageId, chatId, new Date(),
                from, userJid, text);

        msg.setGroup(isGroup);

        long uniqueId = createUniqueId();
        msg.setArchiveId(String.valueOf(uniqueId));
        msg.setArchiveNumber(uniqueId);
        return msg;
    }

    /**
     * A dispatched video ends its iteration with continue. A null copy, or an ExecutionException
     * or InterruptedException while building the thumbnail, falls through to the toast. The size
     * split here is 26214400 bytes, not the image limit.
     */
    private void shareVideos(ArrayList<String> selectedContacts, ArrayList<Uri> fileUriList) {
        for (String destJid : selectedContacts) {
            for (Uri fileUri : fileUriList) {
                String path = saveUriToFile(fileUri, FileType.VIDEO);
                if (path != null) {
                    try {
                        ChatMessage<List<MediaItem>> message = createVideoMessage(destJid, path);
                        if (new File(path).length() > 26214400L) {
                            if (isConferenceChat(destJid)) {
                                MucProvider.getRepository().sendLargeMedia(message);
                            } else {
                                ServiceLocator.getChatService().removeMessage(message);
                            }
                        } else {
                            if (isConferenceChat(destJid)) {
                                MucProvider.getRepository().sendMessage(message);
                            } else {
                                ServiceLocator.getChatService().saveMessage(message);
                            }
                        }
                        continue;
                    } catch (ExecutionException | InterruptedException ignored) {
                    }
                }
                // Reached only when the copy failed or createVideoMessage threw.
                showToast(R.string.error_sharing_partially_success_some_files_not_sent);
            }
        }
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                openMainChat();
                closeActivity();
            }
        });
    }

    /**
     * Builds a one-item media-group video message the same way as createImageMessage, then renders
     * a 170 by 110 dp thumbnail. Glide's get() blocks until decoding finishes, so this must run on
     * the executor, not the main thread. Decoding errors are thrown to the caller.
     */
    private ChatMessage<List<MediaItem>> createVideoMessage(String jid, String path) throws InterruptedException, ExecutionException {
        String chatId;

        boolean isGroup = isConferenceChat(jid);

        if (isGroup) {
            chatId = jid;
        } else {
            chatId = ServiceLocator.getChatService().resolveJid(jid);
        }

        UUID messageId = UUID.randomUUID();
        String from = AppPreferences.getInstance().getUserKey();
        ArrayList<MediaItem> attachments = new ArrayList<>();
        MediaItem mediaItem = new MediaItem(UUID.randomUUID().toString(), MediaItem.TYPE_VIDEO, "", "");
        mediaItem.setMimeType(path);
        mediaItem.setCaption(path);
        mediaItem.setThumbnail(chatId);
        mediaItem.setSender(messageId.toString());
        mediaItem.setKind(2);

        attachments.add(mediaItem);

        ChatMessage<List<MediaItem>> msg = new MediaGroupMessage(messageId, chatId, new Date(),
                from, jid, attachments);
        msg.setStatus(0);

        long uniqueId = createUniqueId();
        msg.setArchiveId(String.valueOf(uniqueId));
        msg.setArchiveNumber(uniqueId);

        // Glide loads from getMimeType(), which holds the local video path set above.
        Bitmap bitmap = Glide
                .with(App.getAppContext())
                .load(mediaItem.getMimeType())
                .asBitmap()
                .into((int) DeviceUtils.dpToPx(170.0F), (int) DeviceUtils.dpToPx(110.0F))
                .get();
        // The thumbnail file is named after the media item id. If saving fails, the display name
        // stays unset and the message is still returned.
        String thumbnailPath = CacheDirsHolder.getInstance().getThumbnailPath(mediaItem.getId());
        if (FileUtils.saveBitmap(bitmap, Bitmap.CompressFormat.JPEG, thumbnailPath)) {
            mediaItem.setDisplayName(thumbnailPath);
        }

        return msg;
    }


    /**
     * Ends the share screen once the shares are queued or refused. Called on the main thread.
     */
    private void closeActivity() {
        if (!isFinishing()) {
            finish();
        }
    }

    /**
     * Used from onCreate on the main thread, so it toasts directly instead of going through
     * showToast.
     */
    private void showMessageAndClose(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        closeActivity();
    }

    /**
     * Deletes the file and toasts when it exceeds 26214400 bytes. A missing file has length 0 and
     * returns false.
     */
    private boolean deleteIfTooLarge(String path) {
        File file = new File(path);
        if (file.length() > 26214400L) {
            file.delete();
            showToast(R.string.error_file_size_reached);
            return true;
        } else {
            return false;
        }
    }

    /**
     * A plain substring test on the JID: any recipient containing the conference marker is routed
     * to the MUC repository, everyone else to the chat service.
     */
    private boolean isConferenceChat(String to) {
        return to.contains("conference.youchat");
    }

    /**
     * Posts to the UI thread because most callers run on the executor; uses the application
     * context so the toast does not need this activity.
     */
    private void showToast(final int resourceId) {

        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(App.getAppContext(), resourceId, Toast.LENGTH_SHORT).show();
            }
        });
    }

    // Microsecond-scale id: wall clock millis scaled up plus a sub-millisecond part from nanoTime
    public long createUniqueId() {
        // Example: at 5 ms with nanoTime 123456789 the result is 5000 + 789 = 5789. Because
        // nanoTime may be negative, the added part ranges from -999 to 999.
        return System.currentTimeMillis() * 1000 + System.nanoTime() % 1000;
    }


    /**
     * Chooses the cache directory and the checks saveUriToFile applies: image extension check,
     * video path, or extension-based file name.
     */
    public enum FileType {
        IMAGE, VIDEO, OTHER
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 2 with RESULT_OK starts a share; any other result, including a
        // cancelled picker, just finishes the activity.
        if (resultCode == RESULT_OK && requestCode == 2) {
            ArrayList<String> selectedContacts = PickerActivity.getSelectedContacts(data);
            ArrayList<Uri> fileUriList;
            String sharedText = null;
            // Multi-item shares read a list from EXTRA_STREAM, which may be null. Single shares
            // wrap the one stream URI in a list, which may hold a single null, and also read
            // EXTRA_TEXT.
            if (action.equals(Intent.ACTION_SEND_MULTIPLE))
                fileUriList = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            else {
                fileUriList = new ArrayList<>();
                fileUriList.add(intent.getParcelableExtra(Intent.EXTRA_STREAM));
                sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
            }

            // Copied into an effectively final local so the runnable below can capture it.
            String finalSharedText = sharedText;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (fileUriList == null) {
                        showToast(R.string.error_sharing_partially_success_some_files_not_sent);
                    } else {
                        if (mimeType.contains("image/") && areAllImages(fileUriList)) {
                            shareImages(selectedContacts, fileUriList);
                        } else if (mimeType.contains("video/")) {
                            shareVideos(selectedContacts, fileUriList);
                        } else if (mimeType.startsWith("text/")) {
                            if (mimeType.contains("text/plain")) {
                                // A single null URI means plain text was shared with no stream, so
                                // only the text is sent; a null text sends nothing. A text/plain
                                // share with a stream is sent as files.
                                if (fileUriList.size() == 1 && fileUriList.get(0) == null) {
                                    if (finalSharedText != null)
                                        shareText(selectedContacts, finalSharedText);
                                } else {
                                    shareFiles(selectedContacts, fileUriList);
                                }
                                Log.d(TAG, "run: share text");
                            } else {
                                ThreadUtils.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(ShareContentActivity.this, R.string.error_unsupported_file_type, Toast.LENGTH_SHORT).show();
                                        closeActivity();
                                    }
                                });
                            }
                        } else {
                            shareFiles(selectedContacts, fileUriList);
                        }
                    }
                }
            });
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initDependencies();

        setContentView(R.layout.activity_sharing_in_progress);

        AppPreferences preference = AppPreferences.getInstance();

        boolean readyPreferences = !preference.isPendingUserInfo() && preference.isDeviceRegistered();

        if (!readyPreferences) {
            Intent launchIntent = MainChatActivity.createIntent(this);

            startActivity(launchIntent);

            finish();
        } else {
            intent = getIntent();
            action = intent.getAction();
            mimeType = intent.getType();

            if (action.equals(Intent.ACTION_SEND_MULTIPLE)) {
                ArrayList<Uri> fileUriList = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (fileUriList != null && fileUriList.size() > 5) {
                    showMessageAndClose(getString(R.string.error_sharing_can_share_only_5_images_videos_per_time));
                    return;
                }
            }

            // Starts the picker only on first creation, so recreating the activity waits for the
            // existing picker result instead of opening a second one. The intent fields above are
            // re-read on every ready creation.
            if (savedInstanceState == null) {
                ArrayList<String> selected = new ArrayList<>();

                PickerActivity.startPicker(this, PickerMode.SHARE_MEDIA, selected);
            }
        }


    }

    @Override
    protected void onDestroy() {
        ((ExecutorService) executor).shutdown();
        // newSingleThreadExecutor returns an ExecutorService, which makes the cast above valid.
        // Shutdown stops new jobs but lets an already submitted share finish.
        super.onDestroy();
    }

}
