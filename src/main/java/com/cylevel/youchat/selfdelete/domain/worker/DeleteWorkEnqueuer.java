/*
 * Turns a self-delete request into a one-time WorkManager job. The job runs the request's worker
 * after the remaining delay and carries the request's fields as input data.
 */
package com.cylevel.youchat.selfdelete.domain.worker;

import android.util.Log;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public class DeleteWorkEnqueuer {
    private static final String TAG = "b";

    public void enqueue(SelfDeleteRequest request) {
        Data.Builder builder = new Data.Builder();

        OneTimeWorkRequest.Builder workRequestBuilder = new OneTimeWorkRequest.Builder(request.getWorkerClass());
        workRequestBuilder.setInitialDelay(request.remainingDelay(), TimeUnit.MILLISECONDS);
        workRequestBuilder.setInputData(request.toWorkData(builder));

        OneTimeWorkRequest workRequest = workRequestBuilder.build();

        try {
            // Blocks until WorkManager has pruned finished work. An interrupt or a failure is only
            // logged, and enqueuing still goes ahead.
            WorkManager.getInstance().pruneWork().getResult().get();
        } catch (InterruptedException e) {
            Log.w(TAG, "Failed to prune work.", e);
        } catch (ExecutionException e) {
            Log.w(TAG, "Failed to execute work. ", e);
        }

        // Jobs share the unique name messageId plus "-sd". APPEND chains a new job after any
        // pending one for the same message instead of replacing it, and the returned result future
        // is not waited on.
        WorkManager.getInstance().enqueueUniqueWork(request.getUniqueKey(), ExistingWorkPolicy.APPEND, workRequest).getResult();
    }
}
