package com.cylevel.youchat.chat.service;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.cylevel.youchat.util.ThreadUtils;

import java.io.File;

import app.storage.CacheDirsHolder;

/**
 * The downloaded media of the chats: images, videos and files received and saved by the app.
 */
public class MediaDownloadService {

    /**
     * Deletes the saved media and the temporary copies in the background, then broadcasts
     * "medias.deleted" locally so the settings screen can stop its progress.
     */
    public static void requestMediaCleanup(final Context context) {
        final Context appContext = context.getApplicationContext();
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                deleteContents(new File(CacheDirsHolder.getInstance().getBaseDir()));
                deleteContents(new File(CacheDirsHolder.getInstance().getCacheDir()));
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent("medias.deleted"));
            }
        });
    }

    private static void deleteContents(File dir) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                deleteContents(child);
            }
            child.delete();
        }
    }
}
