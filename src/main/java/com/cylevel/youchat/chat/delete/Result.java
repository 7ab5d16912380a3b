package com.cylevel.youchat.chat.delete;

import com.cylevel.youchat.api.ApiError;

/**
 * Outcome of a delete or another request: an ApiError when it failed, otherwise success (whatever
 * value, null included, it was built with).
 */
public class Result<T> {
    private final ApiError error;

    public Result(Object valueOrError) {
        this.error = valueOrError instanceof ApiError ? (ApiError) valueOrError : null;
    }

    public boolean isSuccess() {
        return error == null;
    }

    public ApiError getError() {
        return error;
    }
}
