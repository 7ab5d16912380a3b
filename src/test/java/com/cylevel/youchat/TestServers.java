package com.cylevel.youchat;

import java.io.File;

/**
 * Starts this project's servers (stubs/servers.sh: ejabberd, the REST and signalling stand-ins)
 * for the tests that talk to them. The script is idempotent, so every such test calls start().
 */
public final class TestServers {

    private static boolean started;

    private TestServers() {
    }

    public static synchronized void start() throws Exception {
        if (started) return;
        Process process = new ProcessBuilder("bash", "stubs/servers.sh", "start")
                .directory(new File(System.getProperty("user.dir")))
                .inheritIO()
                .start();
        if (process.waitFor() != 0) throw new IllegalStateException("stubs/servers.sh start failed");
        started = true;
    }
}
