/*
 * Runs a queued ticket action through the ticket cache. When the call reports failure, it enqueues
 * the same item again instead of asking WorkManager to retry.
 */
package com.cylevel.youchat.messenger.domain.workers;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.cylevel.youchat.messages.paging.WorkerProvider;
import com.cylevel.youchat.support.model.TicketManager;

public class TicketActionsWorker extends Worker {
    public TicketActionsWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        TicketActPipelineItem item = PipelineItemFactory.create(getInputData());
        if (item == null) {
            return Result.success();
        }
        // Every path ends in success, so WorkManager never retries this request itself. A failed
        // POST or POST_MESSAGE is retried only through the fresh request that re-enqueueing
        // creates.
        switch (item.getAction()) {
            case POST:
                if (!TicketManager.getCache().postTicket(item.getTicketId())) {
                    WorkerProvider.getMessageWorker().enqueue(item);
                    return Result.success();
                }
                break;
            case POST_MESSAGE:
                if (!TicketManager.getCache().sendMessage(item.getTicketId(), item.getMessageId())) {
                    WorkerProvider.getMessageWorker().enqueue(item);
                    return Result.success();
                }
                break;
        }
        return Result.success();
    }
}
