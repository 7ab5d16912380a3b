/*
 * Uploads the device's contacts together with the device id, and tells local listeners through a
 * "contacts.sync.finished" broadcast when syncing is done. An empty contact set is reported as
 * finished straight away. A failed upload sends no broadcast and re-enqueues the item. Every path
 * reports success to WorkManager.
 */
package com.cylevel.youchat.messenger.domain.workers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.cylevel.youchat.ServiceLocator;
import com.cylevel.youchat.callback.ApiResult;
import com.cylevel.youchat.callback.ContactsReader;
import com.cylevel.youchat.messages.paging.WorkerProvider;
import com.cylevel.youchat.util.AppPreferences;

import java.util.Map;
import java.util.Set;

public class UploadContactsWorker extends Worker {
    public UploadContactsWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        // The item holds nothing used here; it only decides whether the job runs and is what gets
        // re-enqueued on failure.
        PipelineItem item = PipelineItemFactory.create(getInputData());
        if (item == null) {
            return Result.success();
        }

        Set<Map<String, String>> uniqueContacts = ContactsReader.readContacts();
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getApplicationContext());
        Intent broadcastIntent;
        if (uniqueContacts.size() > 0) {
            String deviceId = AppPreferences.getInstance().getDeviceId();

            // On failure, the next run reads the contacts again, because the set is rebuilt at the
            // start of each run.
            ApiResult<Void> result = ServiceLocator.getHttpRequestFactory().uploadContacts(deviceId, uniqueContacts);
            if (!result.isSuccess()) {
                result.getError();
                WorkerProvider.getMessageWorker().enqueue(item);
            } else {
                broadcastIntent = new Intent("contacts.sync.finished");
                manager.sendBroadcast(broadcastIntent);
            }
        } else {
            broadcastIntent = new Intent("contacts.sync.finished");
            manager.sendBroadcast(broadcastIntent);
        }
        return Result.success();
    }
}
