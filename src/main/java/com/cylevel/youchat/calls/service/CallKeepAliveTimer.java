/*
 * Runs one check of the call session for sid about 60 seconds after scheduling, on a single-thread
 * scheduled executor. The check declines the call when CallSession reports the session as not
 * older than 60 at that moment. A second task at 61 seconds cancels the repeating check and shuts
 * the executor down, so the check runs once per scheduling. restart cancels both pending tasks and
 * schedules again.
 */
package com.cylevel.youchat.calls.service;

import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Checks the call session about a minute after scheduling and declines the call depending on
 * the session's age. The check is cancelled again shortly after.
 */

public class CallKeepAliveTimer {
    private ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
    private ScheduledFuture<?> task;
    private ScheduledFuture<?> stopTask;
    private final String sid;

    private CallKeepAliveTimer(String sid) {
        this. sid = sid;
    }

    public static CallKeepAliveTimer start(String sid) {
        CallKeepAliveTimer self = new CallKeepAliveTimer(sid);
        self.schedule();
        return self;
    }

    private void checkSession() {
        Date checkDate = new Date();

        CallSession session = CallSession.getSession(sid);
        // A missing session is ignored, and the age is measured against the time the check starts.
        if(session != null && ! session.isOlderThan(checkDate, 60)) {
            session.declineCall();
        }
    }

    synchronized public void restart() {
       task.cancel(true);
       stopTask.cancel(false);
       schedule();
    }

    public void schedule() {
        // A shut-down executor rejects new tasks, so scheduling after stop needs a fresh pool.
        if (executor.isShutdown()) {
            executor = Executors.newScheduledThreadPool(1);
        }
        Runnable command = new Runnable() {
            @Override
            public void run() {
                checkSession();
            }
        };

        task = executor.scheduleAtFixedRate(command, 60, 60, TimeUnit.SECONDS);

        stopTask = executor.schedule(new Runnable() {
            @Override
            public void run() {
                stop();
            }
        }, 61, TimeUnit.SECONDS);
    }

    synchronized public void stop() {
        task.cancel(true);
        executor.shutdown();
    }

}
