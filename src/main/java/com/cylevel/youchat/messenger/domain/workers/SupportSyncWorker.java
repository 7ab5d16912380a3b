/*
 * Starts a SupportEnabledRequest for a pipeline item rebuilt from the input data, with a
 * SyncCallback that handles the response. A null item ends the work without a request. The work
 * reports Result.success immediately, so any retry comes from SyncCallback.
 */
package com.cylevel.youchat.messenger.domain.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.cylevel.youchat.support.model.SupportApi;

public class SupportSyncWorker extends Worker {

    public SupportSyncWorker(Context context, final WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {

        final PipelineItem item = PipelineItemFactory.create(getInputData());
        if (item == null) {
            return Result.success();
        }

        final SyncCallback callback = new SyncCallback(this, item);
        final SupportApi.SupportEnabledRequest request =
                new SupportApi.SupportEnabledRequest(callback);
        request.execute();
        return Result.success();
    }
}
