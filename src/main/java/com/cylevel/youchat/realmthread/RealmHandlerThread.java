/*
 * Runs all work for one Realm on one dedicated looper thread, so the Realm is used only on the
 * thread that obtained it. The constructor starts the thread. onLooperPrepared then builds the
 * Handler and queues a first task that takes the Realm from the subclass's getRealm and opens
 * readyLatch. Every public entry except cancel first waits on that latch and then posts to the
 * handler. execute and executeAtFront block for a result, while postAsync, postAsyncAtFront and
 * executeTransaction return at once.
 */
package com.cylevel.youchat.realmthread;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import io.realm.Realm;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

abstract class RealmHandlerThread extends HandlerThread {
    private Handler handler;
    private Realm realm;
    /**
     * Opens once, after realm is set; the countDown/await pair also makes handler and realm,
     * written on the looper thread, visible to calling threads.
     */
    private CountDownLatch readyLatch = new CountDownLatch(1);

    RealmHandlerThread(String name, int priority) {
        super(name, priority);
        // Callers must not call start again, since a second start throws
        // IllegalThreadStateException.
        super.start();
    }

    abstract Realm getRealm();

    /**
     * Blocks until consumer has run on the looper thread, and an exception from consumer comes
     * back as ExecutionException. Called from the looper thread itself, get would wait on a task
     * queued behind the running one and never return.
     */
    public <T> T execute(RealmFunction<T> consumer)
            throws InterruptedException, ExecutionException{
        awaitReady();
        Callable<T> callable =  new Callable<T>() {
            @Override
            public T call() {
                return consumer.apply(realm);
            }
        };
        FutureTask<T> futureTask = new FutureTask<>(callable);
        handler.post(futureTask);
        return futureTask.get();
    }

    /**
     * Queues consumer behind pending tasks and returns at once; keep the returned Runnable to pass
     * to cancel.
     */
    public Runnable postAsync(final RealmConsumer consumer){
        awaitReady();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                consumer.accept(realm);
            }
        };
        handler.post(runnable);
        return runnable;
    }

    /**
     * Same as postAsync, but the task runs before anything already queued.
     */
    public Runnable postAsyncAtFront(final RealmConsumer consumer){
        awaitReady();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                consumer.accept(realm);
            }
        };
        handler.postAtFrontOfQueue(runnable);
        return runnable;
    }

    /**
     * Removes the task only if it has not started yet; a running or finished task is unaffected.
     */
    public void cancel(Runnable callback) {
        handler.removeCallbacks(callback);
    }

    /**
     * Queue-jumping form of execute, with the same rule against calling it from the looper thread.
     */
    public <T> T executeAtFront(RealmFunction<T> consumer)
            throws InterruptedException, ExecutionException {
        awaitReady();
        Callable<T> callable =  new Callable<T>() {
            @Override
            public T call() {
                return consumer.apply(realm);
            }
        };

        FutureTask<T> futureTask = new FutureTask<>(callable);
        handler.postAtFrontOfQueue(futureTask);
        return futureTask.get();
    }

    /**
     * Returns without waiting; if the transaction throws, the exception is raised on the looper
     * thread, not to this caller.
     */
    public void executeTransaction(final Realm.Transaction runnable){
        awaitReady();
        handler.post(new Runnable() {
            @Override
            public void run() {
                realm.executeTransaction(runnable);
            }
        });
    }

    @Override
    protected void onLooperPrepared() {
        // Fetching the Realm inside a posted task makes it run on the looper thread. Caller tasks
        // are posted only after the latch opens, so they always queue behind it.
        handler = new Handler(getLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                realm = getRealm();
                readyLatch.countDown();
            }
        });
    }

    @Override
    public boolean quit() {
        // quit may be called from any thread while realm belongs to the looper thread. Any
        // exception from close, including a still-null realm, is logged and the looper still
        // quits.
        try {
            realm.close();
        } catch (Exception e){
            Log.w("REALM_BASE_HANDLER", "Realm close failed", e);
        }
        return super.quit();
    }

    @Override
    public boolean quitSafely() {
        try {
            realm.close();
        } catch (Exception e){
            Log.w("REALM_BASE_HANDLER", "Realm close failed", e);
        }
        return super.quitSafely();
    }

    /**
     * Waits until the Realm is ready, retrying through interrupts and restoring the interrupt flag
     * afterwards, so callers never reach a null handler.
     */
    private void awaitReady(){
        boolean interrupted = false;
        while (true) {
            try {
                readyLatch.await();
                break;
            } catch (InterruptedException e) {
                Log.e("REALM_BASE_HANDLER", "Realm handler ready lock interrupted", e);
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
