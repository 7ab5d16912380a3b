package com.cylevel.youchat.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work on the main thread (posted to its looper, delayed or not) or on one shared background
 * thread. Background work runs in the order it was handed in.
 */
public class ThreadUtils {

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private static final ExecutorService background = Executors.newSingleThreadExecutor();

    /**
     * Posts to the main looper; the runnable runs later even when called on the main thread.
     */
    public static void runOnMainThread(Runnable runnable) {
        mainHandler.post(runnable);
    }

    public static void runOnUiThread(Runnable runnable) {
        runOnMainThread(runnable);
    }

    public static void post(Runnable runnable) {
        runOnMainThread(runnable);
    }

    public static void postToMainThread(Runnable runnable) {
        runOnMainThread(runnable);
    }

    public static void runOnMainThreadLater(Runnable runnable) {
        runOnMainThread(runnable);
    }

    public static void run(Runnable runnable) {
        runOnMainThread(runnable);
    }

    public static void runOnMainThreadDelayed(Runnable runnable, int delayMillis) {
        mainHandler.postDelayed(runnable, delayMillis);
    }

    public static void runOnUiThreadDelayed(Runnable runnable, int delayMillis) {
        runOnMainThreadDelayed(runnable, delayMillis);
    }

    public static void postDelayed(Runnable runnable, int delayMillis) {
        runOnMainThreadDelayed(runnable, delayMillis);
    }

    public static void runDelayed(Runnable runnable, int delayMillis) {
        runOnMainThreadDelayed(runnable, delayMillis);
    }

    /**
     * Removes a runnable posted to the main thread that has not run yet.
     */
    public static void cancel(Runnable runnable) {
        mainHandler.removeCallbacks(runnable);
    }

    public static void runInBackground(Runnable runnable) {
        background.execute(runnable);
    }

    public static void execute(Runnable runnable) {
        runInBackground(runnable);
    }

    /**
     * Throws when not called on the main thread.
     */
    public static void checkThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Must be called on the main thread");
        }
    }
}
