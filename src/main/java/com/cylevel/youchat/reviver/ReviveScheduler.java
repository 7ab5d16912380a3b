/*
 * Schedules and cancels the background work that reconnects the chat session.
 */
package com.cylevel.youchat.reviver;

import android.content.Context;

public interface ReviveScheduler {

    void schedule(Context context);

    void cancel();
}
