/*
 * Turns pipeline items into one-time WorkManager requests that wait for a network connection,
 * chained under each item's unique key. Each item supplies its worker class, its input Data and
 * its key. The scheduler first prunes finished work, then enqueues with APPEND, so a new request
 * runs after whatever is already queued under the same key. enqueueAll builds a whole batch and
 * uses the first item's key for all of it.
 */
package com.cylevel.youchat.messenger.domain.workers;

import android.util.Log;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class PipelineScheduler {
    private static final String TAG = "c";

    private Constraints constraints;

    /**
     * Built on first use and then reused for every request; the only constraint is a connected
     * network.
     */
    Constraints getConstraints() {
        if (constraints == null) {
            Constraints.Builder constraintBuilder = new Constraints.Builder();
            constraintBuilder.setRequiredNetworkType(NetworkType.CONNECTED);
            constraints = constraintBuilder.build();
        }
        return constraints;
    }

    public void enqueue(PipelineItem item) {
        Data.Builder builder = new Data.Builder();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(item.getWorkerClass())
                .setInputData(item.toWorkData(builder))
                .setConstraints(getConstraints())
                .build();
        // Blocks until pruning of finished work completes, then enqueues. If pruning fails or is
        // interrupted, the exception is dropped and enqueueing goes ahead anyway.
        try {
            WorkManager.getInstance().pruneWork().getResult().get();
        } catch (InterruptedException | ExecutionException ignored) {
        }
        WorkManager
                .getInstance()
                .enqueueUniqueWork(item.getUniqueKey(),
                        ExistingWorkPolicy.APPEND,
                        request)
                .getResult();

    }

    /**
     * An empty list does nothing. Requests are added in list order and chained under the first
     * item's key, so items with other keys still join this chain; for example, three items keyed
     * a, b, b all append under a.
     */
    public void enqueueAll(List<PipelineItem> pipelineItems) {
        if (pipelineItems.isEmpty()) {
            return;
        }
        String key = pipelineItems.get(0).getUniqueKey();
        List<OneTimeWorkRequest> requestList = new ArrayList<>(pipelineItems.size());
        for (PipelineItem item : pipelineItems) {
            Data.Builder builder = new Data.Builder();
            OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(item.getWorkerClass())
                    .setInputData(item.toWorkData(builder))
                    .setConstraints(getConstraints())
                    .build();
            requestList.add(request);
        }
        try {
            WorkManager.getInstance().pruneWork().getResult().get();
        } catch (InterruptedException e) {
            Log.w(TAG, "Failed to prune work.", e);
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        WorkManager.getInstance()
           .enqueueUniqueWork(
           key, ExistingWorkPolicy.APPEND, requestList)
           .getResult();
    }

    /**
     * Follows the same steps as enqueue, but logs prune failures instead of dropping them.
     */
    public void enqueueAndLog(PipelineItem item) {
        Data.Builder builder = new Data.Builder();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(item.getWorkerClass())
                .setInputData(item.toWorkData(builder))
                .setConstraints(getConstraints())
                .build();
        try {
            WorkManager.getInstance().pruneWork().getResult().get();
        } catch (InterruptedException e) {
            Log.w(TAG, "Failed to prune work.", e);
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        WorkManager.getInstance()
           .enqueueUniqueWork(item.getUniqueKey(),
           ExistingWorkPolicy.APPEND,
           request)
           .getResult();
    }
}
