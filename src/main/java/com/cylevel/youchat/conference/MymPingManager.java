/*
 * Keeps a signaling session alive by pinging over a SignalingTransport on a private daemon thread.
 * The constructor schedules the first ping after five seconds. Each successful ping schedules the
 * next one intervalMs later, while a failed ping runs the onFailure callback and ends the cycle.
 * stop cancels the pending ping and shuts the executor down.
 */
package com.cylevel.youchat.conference;

import android.util.Log;

import com.cylevel.youchat.videosignaling.mymrpc.PingRequest;
import com.cylevel.youchat.videosignaling.mymrpc.ResponseQueue;
import com.cylevel.youchat.videosignaling.mymrpc.SuccessResponse;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class MymPingManager {

    private SignalingTransport transport;
    private Runnable onFailure;
    /**
     * Default of 30 seconds, held as 30000 ms in intervalMs and also sent to the server inside
     * each PingRequest.
     */
    private static long defaultIntervalSeconds = 30L;
    private long intervalMs = defaultIntervalSeconds * 1000L;
    private ScheduledFuture<?> scheduledPing;
    private Runnable pingTask;
    private ScheduledExecutorService executor;

    public MymPingManager(SignalingTransport transport) {
        this.transport = transport;
        pingTask = new Runnable() {
            @Override
            public void run() {
                pingWithRetries();
            }
        };

        executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r);
                thread.setName("Mym ping manager thread");
                thread.setDaemon(true);
                return thread;
            }
        });

        executor.schedule(pingTask, 5000, TimeUnit.MILLISECONDS);

    }

    /**
     * Synchronized so only one ping cycle runs at a time. A null transport or a non-positive
     * interval ends the cycle without calling onFailure.
     */
    private synchronized void pingWithRetries() {
        if (this.transport == null) {
            return;
        }

        if (this.intervalMs <= 0) {
            return;
        }

        boolean success = false;

        // Only the first pass pings; each later pass just waits one second, so a failed ping
        // reaches onFailure after about two more seconds.
        for (int i=0; i<3; ++i) {
            try {
                if (0 == i) {
                    try {
                        success = ping();
                    } catch (InterruptedException e) {
                        throw e;
                    }
                } else {
                    Thread.sleep(1000);
                }
            } catch (InterruptedException e) {
                Log.e("MymPingManager", "Ping thread is stopped", e);
                return;
            }
            if (success) {
                break;
            }
        }

        if (!success) {
            if (onFailure != null) {
                onFailure.run();
            }
            return;
        }

        scheduledPing = executor.schedule(pingTask, this.intervalMs, TimeUnit.MILLISECONDS);

    }

    /**
     * Copies the field to a local so the null check and cancel use the same future. After
     * shutdownNow the executor accepts no new pings, so this manager cannot be restarted.
     */
    public void stop() {
        ScheduledFuture<?> scheduledPing = this.scheduledPing;
        if (scheduledPing != null) {
            scheduledPing.cancel(true);
        }
        executor.shutdownNow();
    }

    public void setOnFailure(Runnable onFailure) {
        this.onFailure = onFailure;
    }

    /**
     * Sends one PingRequest and waits up to the transport timeout; a null response means no
     * success reply arrived in time, and the method returns false.
     */
    public boolean ping() throws InterruptedException {
        PingRequest request = new PingRequest(this.intervalMs);
        ResponseQueue responseListener = this.transport.sendRequest(request);
        SuccessResponse response = (SuccessResponse) responseListener.awaitResponse(this.transport.getTimeout());
        if (response == null) {
            return false;
        }
        return true;
    }

}
