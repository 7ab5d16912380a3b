/*
 * Lazily creates two process-wide Handlers, one for input and one for output, each on its own
 * HandlerThread, and returns the same instance on every later call. Both getters are synchronized
 * on the class, so concurrent first calls still create only one thread each.
 */
package com.cylevel.youchat.util.threading;

import android.os.Handler;
import android.os.HandlerThread;

public class HandlerHolder {

    private static Handler inHandler, outHandler;

    public synchronized static Handler getInHandler() {
        if (inHandler == null) {
            HandlerThread inHandlerThread = new HandlerThread("XMPP.InThread", 0);
            // start has to come before getLooper, which blocks until the new thread's looper
            // exists. Priority 0 is Process.THREAD_PRIORITY_DEFAULT.
            inHandlerThread.start();
            inHandler = new Handler(inHandlerThread.getLooper());
        }
        return inHandler;
    }

    public synchronized static Handler getOutHandler() {
        if (outHandler == null) {
            HandlerThread outHandlerThread = new HandlerThread("XMPP.OutThread", 0);
            outHandlerThread.start();
            outHandler = new Handler(outHandlerThread.getLooper());
        }
        return outHandler;
    }
}
