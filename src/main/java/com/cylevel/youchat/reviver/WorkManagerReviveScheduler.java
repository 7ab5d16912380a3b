/*
 * Schedules ReviveWorker through WorkManager as unique work named YcReviver, with each run delayed
 * 10 seconds and requiring a connected network. Both schedule and cancel first block until
 * WorkManager has pruned its finished work records.
 */
package com.cylevel.youchat.reviver;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public class WorkManagerReviveScheduler implements ReviveScheduler {

    private void scheduleReviveWork() {
        // Block until the pending work operation has finished
        try {
            WorkManager.getInstance().pruneWork().getResult().get();
        } catch (InterruptedException | ExecutionException ignored) {}

        // APPEND places the new request after any pending or running YcReviver work, so a call
        // from inside a running ReviveWorker queues the next run behind it instead of replacing
        // it.
        WorkManager.getInstance().enqueueUniqueWork("YcReviver", ExistingWorkPolicy.APPEND, buildWorkRequest()).getResult();
    }

    private OneTimeWorkRequest buildWorkRequest() {
        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(ReviveWorker.class)
                .setConstraints(buildNetworkConstraints());
        builder.setInitialDelay(10L, TimeUnit.SECONDS);
        return builder.build();
    }

    private Constraints buildNetworkConstraints() {
        Constraints.Builder builder = new Constraints.Builder();
        builder.setRequiredNetworkType(NetworkType.CONNECTED);
        return builder.build();
    }

    @Override
    public void schedule(Context context) {
        scheduleReviveWork();
    }

    @Override
    public void cancel() {
        // Block until the pending work operation has finished
        try {
            WorkManager.getInstance().pruneWork().getResult().get();
        } catch (InterruptedException | ExecutionException ignored) {}

        // Cancels every WorkManager job of the app, not just the YcReviver chain.
        WorkManager.getInstance().cancelAllWork();
    }
}
