/*
 * Builds error values that pair a numeric code, a reason text and a string resource id for
 * display. The private constructor means instances come only from the static factories, and the
 * three fixed factories all use the generic error message resource.
 */
package com.cylevel.youchat.domain;

import com.cylevel.youchat.R;

public class AsyncError extends Error {
    private int mCode;
    private int mMessageResourceId;
    private String mReason;

    private AsyncError() { }

    public static AsyncError not_found() {
        return createNew(101, "Item not found", R.string.error_generic);
    }

    public static AsyncError not_ready() {
        return createNew(100, "Instance is not ready yet", R.string.error_generic);
    }

    /**
     * Wraps any exception under one fixed code with its message as the reason. The reason is null
     * when the exception carries no message.
     */
    public static AsyncError valueOf(Exception exc) {
        AsyncError error = new AsyncError();
        error.mCode = 900;
        error.mReason = exc.getMessage();
        error.mMessageResourceId = R.string.error_generic;

        return error;
    }

    public static AsyncError createNew(int errCode, String reason, int msgResourceId) {
        AsyncError error = new AsyncError();
        error.mCode = errCode;
        error.mReason = reason;
        error.mMessageResourceId = msgResourceId;

        return error;
    }

    public int getMessageResourceId() {
        return mMessageResourceId;
    }
}
