/*
 * Downloads one sticker file through ApiClient.downloadStream and saves it under the app's files
 * directory in stickers/all, named after the last path segment of the URL. API errors and file
 * errors are dropped without telling the caller, and the method returns before the download
 * finishes.
 */
package com.cylevel.youchat.chat.stickers;

import android.content.Context;

import com.cylevel.youchat.api.ApiError;
import com.cylevel.youchat.api.http.ApiClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import lib.io.stream.util.StreamCopier;

public class StickerDownloader {
    public void downloadSticker(final String url, final Context context) {
        ApiClient.getInstance().downloadStream(url, new ApiClient.ApiCallback() {

            @Override
            public void onResult(Object response, ApiError error) {
                if (error == null) {
                    InputStream inputStream = (InputStream) response;

                    // The file name is everything after the last slash: a URL ending in
                    // /packs/smile.png gives smile.png, and a URL with no slash (index -1) gives
                    // the whole string.
                    int lastSlashIndex = url.lastIndexOf("/");
                    final String name = url.substring(lastSlashIndex + 1);
                    File output = new File(context.getFilesDir() + "/stickers/all/" + name);
                    FileOutputStream outputStream = null;

                    try {
                        // Creates the stickers/all directory on first use so the file can be
                        // opened.
                        if (!output.getParentFile().exists()) {
                            output.getParentFile().mkdirs();
                        }

                        if (!output.exists()) {
                            output.createNewFile();
                        }

                        outputStream = new FileOutputStream(output);

                        try {
                            StreamCopier.copy(inputStream, outputStream, null);
                        } catch (IOException innerEx) {
                            innerEx.printStackTrace();
                            // A failed copy deletes the partial file so a truncated sticker is not
                            // left behind.
                            output.delete();
                        } finally {
                            if(inputStream != null) {
                                try{
                                    inputStream.close();
                                } catch (Exception ex) {

                                }
                            }

                            try {
                                outputStream.close();
                            } catch (IOException ex) {

                            }
                        }
                    } catch (FileNotFoundException e) {

                    } catch (IOException e) {

                    } finally {
                        // This outer close also covers failures before the copy starts, such as
                        // when creating the directory, the file or the output stream throws.
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (Exception ex) {

                            }
                        }
                    }
                }
            }
        });
    }
}
