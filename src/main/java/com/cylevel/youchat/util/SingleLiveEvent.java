package com.cylevel.youchat.util;

import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Each value passed to setValue() reaches at most one observer, once.
 */
public class SingleLiveEvent<T> extends android.arch.lifecycle.MutableLiveData<T> {

    private final AtomicBoolean newValuePending = new AtomicBoolean(false);

    @Override
    public void observe(android.arch.lifecycle.LifecycleOwner owner, final android.arch.lifecycle.Observer<T> observer) {
        if (hasActiveObservers()) {
            Log.w("SingleLiveEvent", "Multiple observers registered but only one will be notified of changes.");
        }

        // Forward a value only once per set
        super.observe(owner, new android.arch.lifecycle.Observer<T>() {
            @Override
            public void onChanged(T value) {
                if (newValuePending.compareAndSet(true, false)) {
                    observer.onChanged(value);
                }
            }
        });
    }

    @Override
    public void setValue(T value) {
        // Set before super.setValue() so the wrapping observer finds the flag raised.
        newValuePending.set(true);
        super.setValue(value);
    }

    /**
     * Sets a null value, which is delivered once to the observer.
     */
    public void clearValue() {
        setValue(null);
    }
}
