/*
 * Carries either an API error or a value from a call; each constructor sets exactly one of the two
 * fields.
 */
package com.cylevel.youchat.callback;

import com.cylevel.youchat.api.ApiError;

public class ApiResult<T> {
    private ApiError error;

    private T value;

    public ApiResult(final ApiError error) {
        this.error = error;
    }

    public ApiResult(final T value) {
        this.value = value;
    }

    public ApiError getError() {
        return error;
    }

    public T getValue() {
        return value;
    }

    /**
     * Success only means no error is held, so the value itself may still be null.
     */
    public boolean isSuccess() {
        return null == error;
    }
}
