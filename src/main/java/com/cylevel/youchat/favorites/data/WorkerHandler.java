/*
 * Lazily starts one background thread named Favorites and returns a Handler bound to its looper,
 * so posted work runs in order on that thread. Later calls reuse the same handler.
 */
package com.cylevel.youchat.favorites.data;

import android.os.Handler;
import android.os.HandlerThread;

public class WorkerHandler {
    private static Handler handler = null;

    public static Handler getHandler() {
        if (handler == null) {
            HandlerThread thread = new HandlerThread(
                "Favorites",
                0
            );
            thread.start();
            handler = new Handler(thread.getLooper());
        }

        return handler;
    }
}
