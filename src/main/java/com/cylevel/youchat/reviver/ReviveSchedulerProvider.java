/*
 * Lazily creates one WorkManagerReviveScheduler on the first request and returns that same
 * instance afterwards.
 */
package com.cylevel.youchat.reviver;

public class ReviveSchedulerProvider {

    private static ReviveScheduler instance = null;

    public static ReviveScheduler getInstance() {
        if (instance == null) {
            instance = new WorkManagerReviveScheduler();
        }
        return instance;
    }

}
