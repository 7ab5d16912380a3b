/*
 * Holds either a value or an AsyncError. Success depends only on whether the error is null, so a
 * result built from a value succeeds even when that value is null.
 */
package com.cylevel.youchat.domain;

public class Result<T> {
    private AsyncError error;
    private T data;

    public Result(T value) {
        this.data = value;
    }

    public Result(AsyncError error) {
        this.error = error;
    }

    public T getData() {
        return data;
    }

    public AsyncError getError() {
        return error;
    }
    public boolean isSuccess() {
        return this.error == null;
    }
}
