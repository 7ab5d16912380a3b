package com.cylevel.youchat.chat.usecase;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;

/**
 * Subclasses must assign executor before execute or executeLiveData runs, because this base class
 * never sets it.
 */
public abstract class AsyncUseCase<T, Params> {

    protected Executor executor;

    protected MutableLiveData<T> result = new MutableLiveData<>();

    /**
     * Blocks the calling thread until doInBackground finishes. Anything it throws reaches the
     * caller wrapped in ExecutionException.
     */
    public T execute(Params params) throws InterruptedException, ExecutionException {
        FutureTask<T> futureTask = new FutureTask<>(new Callable<T>() {
            @Override
            public T call() {
                return AsyncUseCase.this.doInBackground(params);
            }
        });
        executor.execute(futureTask);
        return futureTask.get();
    }

    public LiveData<T> executeLiveData(Params params) {
        // A fresh holder is made per call and placed in the field while doInBackground runs, so the
        // object returned below is the one doInBackground reaches through the field.
        final MutableLiveData<T> holder = new MutableLiveData<>();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (AsyncUseCase.this) {
                    result = holder;
                    AsyncUseCase.this.doInBackground(params);
                }
            }
        });
        return holder;
    }

    protected abstract T doInBackground(Params params);
}
