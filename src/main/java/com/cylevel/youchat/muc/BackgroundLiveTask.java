/*
 * Runs compute on the supplied executor and hands its value back through LiveData, so callers
 * observe the result instead of blocking. Every call to execute posts into the same result object.
 */
package com.cylevel.youchat.muc;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;

import java.util.concurrent.Executor;

public abstract class BackgroundLiveTask<T, Params> {

    private MutableLiveData<T> result = new MutableLiveData<>();
    private Executor executor;

    public BackgroundLiveTask(Executor executor) {
        this.executor = executor;
    }

    public LiveData<T> execute(final Params params) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                T t = compute(params);
                // postValue is needed because this runs off the main thread; observers receive the
                // value later on the main thread.
                result.postValue(t);
            }
        });

        return result;
    }

    protected abstract T compute(Params params);
}
