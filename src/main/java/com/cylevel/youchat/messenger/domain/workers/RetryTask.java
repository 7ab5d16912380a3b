package com.cylevel.youchat.messenger.domain.workers;

import com.cylevel.youchat.messages.paging.WorkerProvider;

import java.util.TimerTask;

/**
 * Runs on the Timer thread and queues the callback's item through enqueueAndLog.
 */
class RetryTask extends TimerTask {

    final SyncCallback owner;

    RetryTask(final SyncCallback owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        WorkerProvider.getMessageWorker().enqueueAndLog(owner.item);
    }
}
