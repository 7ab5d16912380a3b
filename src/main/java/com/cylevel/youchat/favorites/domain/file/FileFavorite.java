/*
 * Represents a favorite that points to a remote file and manages downloading it into the cache
 * directory. startDownload creates the LiveData that setState posts to, marks the favorite
 * DOWNLOADING and runs download on the low-priority handler. download picks a free local name and
 * streams the HTTP body to it. It then moves the state to DOWNLOADED, NOT_FOUND or
 * FAILED_TO_DOWNLOAD on the UI thread. Each state change is handed to FavoriteStore before
 * observers are notified, and reset returns the favorite to IDLE.
 */
package com.cylevel.youchat.favorites.domain.file;

import android.arch.lifecycle.MutableLiveData;

import com.cylevel.youchat.App;
import com.cylevel.youchat.chat.data.local.FileState;
import com.cylevel.youchat.favorites.domain.BaseFavorite;
import com.cylevel.youchat.favorites.domain.FavoriteSnapshot;
import com.cylevel.youchat.favorites.domain.FavoriteStore;
import com.cylevel.youchat.util.ThreadUtils;
import app.storage.CacheDirsHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileFavorite extends BaseFavorite {

    String localPath;
    String url;
    String authorization;
    String mimeType;
    String fileName;
    long size;
    /**
     * Assigned only in startDownload, and setState posts to it, so setState must not run before
     * startDownload or this is null.
     */
    private MutableLiveData<FileState> stateLiveData;
    FileState state;

    private FileFavorite(String from) {
        super(from);
    }

    static FileFavorite create(String from, String fileName, long size, String localPath, String url, String mimeType, FileState fileState, String authorization) {
        FileFavorite favorite = new FileFavorite(from);
        favorite.fileName = fileName;
        favorite.size = size;
        favorite.localPath = localPath;
        favorite.url = url;
        favorite.mimeType = mimeType;
        favorite.state = fileState;
        favorite.authorization = authorization;

        return favorite;
    }

    // Shortens the name until, together with the suffix, it fits into 255 bytes.
    private String truncateName(String name, int extensionNameSize) {
        // Drops one character per call and recurses. getBytes uses the platform default charset,
        // so a multi-byte character frees several bytes at once. Example: a 254-byte name with the
        // 8-byte suffix " (1).pdf" totals 262 and is trimmed until it is at most 247 bytes.
        String newName = name.substring(0, name.length() - 1);
        int newNameSize = newName.getBytes().length;
        if(newNameSize + extensionNameSize > 255) {
            return truncateName(newName, extensionNameSize);
        }
        return newName;
    }

    /**
     * Builds "name (num).ext" beside the current file and counts up while that path is taken: with
     * a.pdf and a (1).pdf present, it ends at a (2).pdf. The name part is trimmed so that name
     * plus suffix fits in 255 bytes.
     */
    private void makeUniqueName(int num) {
        File oldFile = new File(localPath);
        String fileName = oldFile.getName();
        String extension = fileName.contains(".") ? fileName.substring(fileName.lastIndexOf(".") + 1) : "";
        String nameWithoutExtension = fileName.substring(0, fileName.lastIndexOf('.'));
        String extensionForUniqueName = " (" + num + ")." + extension;
        String nameWithoutExtensionForUniqueName = nameWithoutExtension;
        if(nameWithoutExtensionForUniqueName.getBytes().length + extensionForUniqueName.getBytes().length > 255) {
            nameWithoutExtensionForUniqueName = truncateName(nameWithoutExtensionForUniqueName, extensionForUniqueName.getBytes().length);
        }
        nameWithoutExtensionForUniqueName += extensionForUniqueName;
        localPath = oldFile.getParent() + "/" + nameWithoutExtensionForUniqueName;
        File newFile = new File(localPath);
        // localPath is restored before recursing because the next call derives the base name from
        // it. Without the restore, the result would be "a (1) (2).pdf".
        if(newFile.exists()) {
            localPath = oldFile.getPath();
            makeUniqueName(num + 1);
        }
    }

    /**
     * The field is updated, then handed to FavoriteStore, then posted. postValue may be called
     * from any thread, which the download thread relies on.
     */
    private void setState(FileState state) {
        this.state = state;
        saveToStore();
        stateLiveData.postValue(state);
    }

    /**
     * Keeps the directory and caps the file name at 255 bytes by trimming only the part before the
     * last dot. A name with no dot gains a trailing one, so "report" comes back as "report.".
     */
    private String resolveLocalPath(String localPathWithName) {
        File oldFile = new File(localPathWithName);
        String fileName = oldFile.getName();
        String extension = "";
        if(fileName.contains(".")) {
            extension = fileName.substring(fileName.lastIndexOf(".") + 1);
        }
        String nameWithoutExtension = fileName.contains(".") ? fileName.substring(0, fileName.lastIndexOf('.')) : fileName;
        if(fileName.getBytes().length > 255) {
            nameWithoutExtension = truncateName(nameWithoutExtension, extension.getBytes().length + ".".getBytes().length);
        }

        return oldFile.getParent() + "/" + nameWithoutExtension + "." + extension;
    }

    private void download() {
        // Only the last segment of fileName is passed to CacheDirsHolder.getFilePath, e.g.
        // "docs/a.pdf" becomes "a.pdf".
        localPath = CacheDirsHolder.getInstance().getFilePath(new File(fileName).getName());
        localPath = resolveLocalPath(localPath);
        File file = new File(localPath);
        // An existing file of that name is left alone, and the download goes to a numbered name
        // instead.
        if(file.exists()) {
            makeUniqueName(1);
        }

        // This runs on the low-priority handler thread, which the postValue in setState permits.
        setState(FileState.DOWNLOADING);

        HttpURLConnection connection = null;
        InputStream inputStream = null;
        FileOutputStream output = null;

        try {
            URL BEURL = new URL(url);
            connection = (HttpURLConnection) BEURL.openConnection();
            // The stored authorization is sent as the authorization header, and getResponseCode
            // performs the request.
            connection.setRequestProperty("authorization", authorization);
            int responseCode = connection.getResponseCode();
            switch (responseCode) {
                case 200:
                    inputStream = connection.getInputStream();
                    output = new FileOutputStream(localPath);
                    // Copies the body in 4096-byte chunks straight to localPath; the state change
                    // to DOWNLOADED follows on the UI thread.
                    byte[] buffer = new byte[4096];
                    int bytesRead;
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        output.write(buffer, 0, bytesRead);
                    }

                    ThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onDownloaded();
                        }

                    });
                    break;
                default:
                    // A 404 maps to NOT_FOUND, and any other non-200 code, e.g. 403 or 500, maps
                    // to FAILED_TO_DOWNLOAD.
                    final FileState failureState = responseCode == 404 ? FileState.NOT_FOUND : FileState.FAILED_TO_DOWNLOAD;
                    ThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setState(failureState);
                        }
                    });
                    break;
            }

        } catch (IOException e) {
            // Network or write errors, including a malformed url, whose exception is an
            // IOException, end in FAILED_TO_DOWNLOAD.
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setState(FileState.FAILED_TO_DOWNLOAD);
                }
            });
        } finally {
            // Close errors are ignored so that disconnect still runs.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if(output != null) {
                    output.close();
                }
            } catch (IOException e) { }

            if(connection != null) {
                connection.disconnect();
            }
        }
    }

    private void onDownloaded() {
        // fileName takes the final on-disk name, e.g. "a (1).pdf" after a clash, so the favorite
        // and its snapshot report the real file.
        fileName = localPath.substring(localPath.lastIndexOf("/") + 1);
        setState(FileState.DOWNLOADED);
    }

    private void markDownloading() {
        setState(FileState.DOWNLOADING);
    }

    private void saveToStore() {
        FavoriteStore.getInstance().update(this);
    }

    @Override
    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public void setAuthorization(String authorization) {
        this.authorization = authorization;
    }

    @Override
    public FavoriteSnapshot toSnapshot() {
        return new FileSnapshot(this);
    }

    public MutableLiveData<FileState> startDownload() {
        // Each call makes a fresh LiveData, so observers from an earlier call stop receiving
        // updates.
        stateLiveData = new MutableLiveData<>();
        // DOWNLOADING is set once on the caller's thread, so it is stored before this returns. It
        // is set again on the UI thread from the handler before download starts.
        markDownloading();
        App.getLowPriorityHandler().post(new Runnable() {
            @Override
            public void run() {
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        markDownloading();
                    }
                });

                // download blocks this handler thread for the whole transfer.
                download();
            }
        });

        return stateLiveData;
    }

    /**
     * Returns its own LiveData instead of the field, so it works even if startDownload was never
     * called. localPath is set back to the bare fileName, which after a download is the on-disk
     * name.
     */
    public MutableLiveData<FileState> reset() {
        MutableLiveData<FileState> stateLiveData = new MutableLiveData<>();
        state = FileState.IDLE;
        localPath = fileName;
        saveToStore();
        stateLiveData.postValue(state);

        return stateLiveData;
    }
}
