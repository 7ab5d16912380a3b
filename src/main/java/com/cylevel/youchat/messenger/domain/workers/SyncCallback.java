/*
 * Handles the result of the support-enabled request. On success it stores the returned flag and
 * the current time in AppPreferences, then updates the TicketManager cache. On error it schedules
 * a RetryTask on a shared static Timer, which queues the item again after the delay. The item
 * field is what RetryTask reads when it runs.
 */
package com.cylevel.youchat.messenger.domain.workers;

import com.cylevel.youchat.api.ApiError;
import com.cylevel.youchat.api.http.ResponseCallback;
import com.cylevel.youchat.support.model.TicketManager;
import com.cylevel.youchat.util.AppPreferences;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

class SyncCallback implements ResponseCallback<Boolean> {

    /**
     * Package-visible so RetryTask can re-enqueue the same item after a failed request.
     */
    final PipelineItem item;

    /**
     * Static and created with isDaemon true, so one background thread serves every callback
     * instance and never keeps the process alive.
     */
    private static final Timer RETRY_TIMER = new Timer(true);

    SyncCallback(final SupportSyncWorker owner, final PipelineItem item) {
        this.item = item;
    }

    @Override
    public void onSuccess(final Boolean response) {
        // response is unboxed for storeLastSync, so a null Boolean would throw
        // NullPointerException before the cache is updated.
        storeLastSync(response);
        TicketManager.getCache().updateEnabled(response);
    }

    @Override
    public void onError(final ApiError error) {
        // retry the sync after a short delay
        final TimerTask task = new RetryTask(this);
        // The delay is 5 s, that is 5000 ms. All retries share one daemon Timer thread.
        RETRY_TIMER.schedule(task, TimeUnit.SECONDS.toMillis(5));
    }

    /**
     * Sets the last member check to the current time and the support flag, then persists both with
     * a single saveAll.
     */
    private void storeLastSync(final boolean isSupportEnabled) {
        final AppPreferences preferences = AppPreferences.getInstance();
        preferences.setLastMemberCheck(new Date());
        preferences.setSupportEnabled(isSupportEnabled);
        preferences.saveAll();
    }
}
