/*
 * TimerTask that re-enqueues the callback's pipeline item on the message worker;
 * StickerDownloadCallback schedules it 5000 ms after a failed request.
 */
package com.cylevel.youchat.messenger.domain.workers;

import com.cylevel.youchat.messages.paging.WorkerProvider;

import java.util.TimerTask;

class RetryTimerTask extends TimerTask {

    final StickerDownloadCallback callback;

    RetryTimerTask(StickerDownloadCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        WorkerProvider.getMessageWorker().enqueue(callback.item);
    }

}
