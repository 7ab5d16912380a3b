package com.cylevel.youchat.domain;

public class Result<T> {
    private AsyncError error;

    public Result(T value) {
    }

    public Result(AsyncError error) {
        this.error = error;
    }

    public AsyncError getError() {
        return error;
    }
    /**
     * Success means no error was given; the value constructor always leaves error null.
     */
    public boolean isSuccess() {
        return this.error == null;
    }
}
