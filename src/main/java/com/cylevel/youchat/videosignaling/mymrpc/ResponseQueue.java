/*
 * Hands responses from the receiving side to a thread waiting for them, through a bounded queue of
 * 512.
 */
package com.cylevel.youchat.videosignaling.mymrpc;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class ResponseQueue {
    private ArrayBlockingQueue<MymRpcResponse> queue;
    private long timeoutMillis;

    public ResponseQueue(long timeout) {
        queue = new ArrayBlockingQueue<>(512);
        this.timeoutMillis = timeout;
    }

    public <T extends MymRpcResponse> T awaitResponse(long timeout) throws InterruptedException {
        long start = System.currentTimeMillis();
        long sleepTime = timeout;
        do {
            // Polls for the time still left: with a timeout of 1000 and 400 ms gone, it waits at
            // most 600 ms more, and it returns null once the time runs out.
            MymRpcResponse response = queue.poll(sleepTime, TimeUnit.MILLISECONDS);
            if (response != null) {
                return (T) response;
            }
            sleepTime = timeout - (System.currentTimeMillis() - start);
        } while (sleepTime > 0);
        return null;
    }

    /**
     * Returns whether the response answers this queue's request, and was queued.
     */
    public boolean enqueue(MymRpcResponse response) {
        if (timeoutMillis != response.getId()) {
            return false;
        }
        // When the queue is full, the oldest response is dropped until the new one fits.
        while(!queue.offer(response)) {
            queue.poll();
        }
        return true;
    }
}
