/*
 * Runnable that re-enqueues the callback's pipeline item on the message worker;
 * StickerDownloadCallback posts it to a Handler after a parse failure.
 */
package com.cylevel.youchat.messenger.domain.workers;

import com.cylevel.youchat.messages.paging.WorkerProvider;

class RetryHandlerTask implements Runnable {

    final StickerDownloadCallback callback;

    RetryHandlerTask(StickerDownloadCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        WorkerProvider.getMessageWorker().enqueue(callback.item);
    }

}
