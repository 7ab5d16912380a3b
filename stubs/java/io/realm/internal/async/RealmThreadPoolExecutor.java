// Stand-in for Realm's io.realm.internal.async.RealmThreadPoolExecutor (Realm ships only as an
// Android AAR with a native core).
package io.realm.internal.async;

import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The thread pool Realm runs its asynchronous transactions on.
 */
public class RealmThreadPoolExecutor extends ThreadPoolExecutor {

    private RealmThreadPoolExecutor(int corePoolSize) {
        super(corePoolSize, corePoolSize, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(),
                new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable task) {
                        // Daemon threads, so an idle pool never keeps the process alive.
                        Thread thread = new Thread(task, "RealmAsync");
                        thread.setDaemon(true);
                        return thread;
                    }
                });
    }

    /** A pool sized to the processors: two threads per core plus one, as Realm sizes it. */
    public static RealmThreadPoolExecutor newDefaultExecutor() {
        return new RealmThreadPoolExecutor(Runtime.getRuntime().availableProcessors() * 2 + 1);
    }

    public Future<?> submitTransaction(Runnable task) {
        return submit(task);
    }
}
