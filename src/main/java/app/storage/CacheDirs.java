package app.storage;

import java.io.File;

/**
 * Where the app keeps its files. Media the user may want outside the app (images, videos, files)
 * go under the public external folder; avatars, stickers, map snapshots, thumbnails and cached
 * copies go under the app's private files folder; camera and editing temp files under the temp
 * images folder. Each folder is created when a path in it is asked for.
 */
public class CacheDirs {

    private final String externalDir;
    private final String tempImagesDir;
    private final String filesDir;

    private CacheDirs(String externalDir, String tempImagesDir, String filesDir) {
        this.externalDir = externalDir;
        this.tempImagesDir = tempImagesDir;
        this.filesDir = filesDir;
    }

    private static String path(String parent, String child, String name) {
        File dir = new File(parent, child);
        dir.mkdirs();
        return name == null ? dir.getAbsolutePath() : new File(dir, name).getAbsolutePath();
    }

    /** The public folder itself. */
    public String getBaseDir() {
        new File(externalDir).mkdirs();
        return externalDir;
    }

    /** The temp images folder itself. */
    public String getCacheDir() {
        new File(tempImagesDir).mkdirs();
        return tempImagesDir;
    }

    public String getImagesDirPath() {
        return path(externalDir, "Images", null);
    }

    public String getImagePath(String name) {
        return path(externalDir, "Images", name);
    }

    public String getImageFilePath(String name) {
        return getImagePath(name);
    }

    public String getVideoPath(String name) {
        return path(externalDir, "Videos", name);
    }

    public String getMediaPath(String name) {
        return getVideoPath(name);
    }

    public String resolveMediaPath(String name) {
        return getVideoPath(name);
    }

    /** Throws when the temp video folder cannot be made (the caller then retries later). */
    public String getTempVideoPath(String name) throws java.io.IOException {
        File dir = new File(tempImagesDir, "video");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new java.io.IOException("cannot create " + dir);
        }
        return path(tempImagesDir, "video", name);
    }

    public String getFilePath(String name) {
        return path(externalDir, "Files", name);
    }

    public String getDownloadPath(String name) {
        return getFilePath(name);
    }

    /** A private copy of a file being sent. */
    public String getCachePath(String name) {
        return path(filesDir, "cache", name);
    }

    public String getCacheFilePath(String name) {
        return getCachePath(name);
    }

    public String getCachedImagePath(String id) {
        return path(filesDir, "images", id);
    }

    public String getCachedLocalPath(String id) {
        return path(filesDir, "media", id);
    }

    public String getCachedThumbPath(String id) {
        return getThumbnailPath(id);
    }

    public String getThumbnailPath(String id) {
        return path(filesDir, "thumbnails", id);
    }

    public String getVideoThumbnailPath(String id) {
        return getThumbnailPath(id);
    }

    /** A location's map snapshot. */
    public String getMapFilePath(String id) {
        return path(filesDir, "maps", id);
    }

    public String getMapImagePath(String id) {
        return getMapFilePath(id);
    }

    public String getCacheFile(String id) {
        return getMapFilePath(id);
    }

    public String getAvatarPath(String id) {
        return path(filesDir, "avatars", id);
    }

    public String getAvatarFilePath(String id) {
        return getAvatarPath(id);
    }

    public String resolvePath(String id) {
        return getAvatarPath(id);
    }

    /** A sticker of no collection. */
    public String getCachedStickerPath(String stickerId) {
        return path(filesDir, "stickers", stickerId);
    }

    public String resolveDefaultPath(String stickerId) {
        return getCachedStickerPath(stickerId);
    }

    /** A sticker in its collection's folder. */
    public String getStickerPath(String collection, String stickerId) {
        return path(new File(filesDir, "stickers").getAbsolutePath(), collection, stickerId);
    }

    public String buildStickerPath(String collection, String stickerId) {
        return getStickerPath(collection, stickerId);
    }

    public String resolveCachedPath(String collection, String stickerId) {
        return getStickerPath(collection, stickerId);
    }

    public static class CacheDirsBuilder {
        private String externalDir;
        private String tempImagesDir;
        private String filesDir;

        public void externalDir(String externalDir) {
            this.externalDir = externalDir;
        }

        public void tempImagesDir(String tempImagesDir) {
            this.tempImagesDir = tempImagesDir;
        }

        public void filesDir(String filesDir) {
            this.filesDir = filesDir;
        }

        public CacheDirs build() {
            return new CacheDirs(externalDir, tempImagesDir, filesDir);
        }
    }
}
