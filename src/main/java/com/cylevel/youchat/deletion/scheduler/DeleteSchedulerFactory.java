package com.cylevel.youchat.deletion.scheduler;

import com.cylevel.youchat.dto.ServiceHolder;

/**
 * Builds the self-delete scheduler over the shared request mapper and work enqueuer.
 */
public class DeleteSchedulerFactory {
    public DeleteScheduler create() {
        return new DeleteScheduler(ServiceHolder.getWorkerScheduler(), ServiceHolder.getMessageDeleteWorker());
    }
}
