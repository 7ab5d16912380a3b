/*
 * Keeps a Ringer ringing until it is stopped. start rings at once, then a single scheduler thread
 * checks every 5 seconds and restarts the ringer whenever Ringer.isActive reports false. poll and
 * stop synchronize on the scheduler, so a poll that runs after stop sees the cancelled task and
 * leaves the ringer alone.
 */
package com.cylevel.youchat.call;

import android.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class RingerFacade {
    private final RingerScheduler scheduler;

    public RingerFacade() {
        scheduler = new RingerScheduler(new Ringer());
    }

    public boolean isRinging() {
        return scheduler.isRinging();
    }

    public void start() {
        scheduler.start();
    }
    public void stop() {
        scheduler.stop();
    }


    private static class RingerScheduler {
        private final Ringer ringer;
        private final ScheduledExecutorService executor;
        private ScheduledFuture<?> task;

        private RingerScheduler(Ringer ringer) {
            executor = Executors.newScheduledThreadPool(1);
            this.ringer = ringer;
        }

        private synchronized void poll() {
            // Returns once stop has cancelled the task, even if this run was already queued.
            if (task != null && task.isCancelled())
                return;
            Log.d("RingerScheduler", "isRinging " + ringer.isActive());
            if (!ringer.isActive())
                ringer.startRinging();
        }

        private synchronized void stop() {
            ringer.stopRinging();
            if(task!=null) {
                // cancel(true) also interrupts a poll that is already running.
                task.cancel(true);
            }
        }

        public synchronized boolean isRinging() {
            return ringer.isActive();
        }

        public void start() {
            ringer.startRinging();
            Runnable tone = new Runnable() {
                @Override
                public void run() {
                    poll();
                }
            };
            // The first check runs 5 seconds after the immediate ring, then every 5 seconds at a
            // fixed rate.
            task = executor.scheduleAtFixedRate(tone, 5, 5, TimeUnit.SECONDS);
        }
    }
}
