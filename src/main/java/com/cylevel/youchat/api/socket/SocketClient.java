package com.cylevel.youchat.api.socket;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One background thread for the connection work (XMPP connects, roster and privacy calls) and for
 * the use cases that are handed its executor. Tasks run one at a time, in the order given.
 */
public class SocketClient {
    private final ExecutorService executor = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "socket-client");
        thread.setDaemon(true);
        return thread;
    });

    public void execute(Runnable task) {
        executor.execute(task);
    }

    public Executor getExecutor() {
        return executor;
    }
}
