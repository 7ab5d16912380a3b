/*
 * Stand-in for com.vincent.videocompressor.VideoController (VideoCompressor, which re-encodes video
 * with the device's MediaCodec and is not served here). A plain stand-in for the media engine: it
 * does not re-encode. convertVideo copies the video unchanged to the destination, and
 * estimateCompressedSize therefore gives the source's own size.
 */
package com.vincent.videocompressor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class VideoController {

    private static VideoController instance;

    public interface CompressProgressListener {
        void onProgress(float percent);
    }

    public static synchronized VideoController getInstance() {
        if (instance == null) {
            instance = new VideoController();
        }
        return instance;
    }

    /**
     * The size in bytes the video at sourcePath would have after convertVideo at this quality;
     * 0 if it can't be read.
     */
    public float estimateCompressedSize(String sourcePath, int quality) {
        File source = new File(sourcePath);
        return source.isFile() ? source.length() : 0;
    }

    /**
     * Writes the video at sourcePath to destinationPath; false if it can't be read or written.
     */
    public boolean convertVideo(String sourcePath, String destinationPath, int quality,
                                CompressProgressListener listener) {
        File source = new File(sourcePath);
        long total = source.length();
        long done = 0;
        byte[] buffer = new byte[64 * 1024];
        try (InputStream in = new FileInputStream(source);
             OutputStream out = new FileOutputStream(destinationPath)) {
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                done += read;
                if (listener != null && total > 0) {
                    listener.onProgress(100f * done / total);
                }
            }
        } catch (IOException e) {
            new File(destinationPath).delete();
            return false;
        }
        return true;
    }
}
