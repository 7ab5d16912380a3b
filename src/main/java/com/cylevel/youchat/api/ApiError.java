/*
 * Represents an API failure as an Error carrying a numeric code, a reason string and a
 * string-resource id for a user-facing message. Every constructor and factory method sends the
 * reason through setReason, which maps the known reason strings onto message resources, so the
 * resource id follows the reason unless it is set again afterwards. The static factories build the
 * common failures with fixed codes, and newIO can attach the exception that caused it.
 */
package com.cylevel.youchat.api;

import com.cylevel.youchat.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiError extends Error {
    public static final int NO_MESSAGE = -1;
    private int mCode;
    private String mReason;
    private int mMessageResourceId;

    public ApiError(int code, String reason) {
        super(reason);

        // The null check can only come after super(reason), because the super call must be the
        // first statement; a null reason is rejected here.
        if (reason == null) throw new IllegalArgumentException("Reason cannot be null");

        setCode(code);
        setMessageResourceId(NO_MESSAGE);
        setReason(reason);
    }

    public ApiError(int code, String reason, int messageId) {
        super(reason);

        if (reason == null) throw new IllegalArgumentException("Reason cannot be null");

        setCode(code);
        // The supplied id lasts only when the reason is not one of the strings mapped in
        // setMessageResourceIdFromReason, because setReason runs next and overwrites it; for
        // example, reason ERROR_SSL replaces any messageId with R.string.error_ssl.
        setMessageResourceId(messageId);
        setReason(reason);
    }

    /**
     * Reads the reason from the nested "error" object, and a missing key throws JSONException;
     * mCode is never assigned here, so getCode returns 0, and the Error message is the empty
     * string, not the reason.
     */
    public ApiError(JSONObject jsonObject) throws JSONException {
        super("");

        JSONObject error = jsonObject.getJSONObject("error");
        setMessageResourceId(NO_MESSAGE);
        setReason(error.getString("reason"));
    }

    public int getCode() {
        return mCode;
    }

    public int getMessageResourceId() {
        return mMessageResourceId;
    }

    public String getReason() {
        return mReason;
    }

    public void setCode(int code) {
        this.mCode = code;
    }

    public void setMessageResourceId(int messageResourceId) {
        this.mMessageResourceId = messageResourceId;
    }

    /**
     * Reasons outside the listed cases leave the current id unchanged, and a switch on a null
     * String throws NullPointerException.
     */
    public void setMessageResourceIdFromReason(String reason) {
        switch (reason) {
            case "ERROR_IO_EXCEPTION":
                mMessageResourceId = R.string.message_internet_connection_offline;
                break;

            case "ERROR_SERVICE_UNAVAILABLE":
                mMessageResourceId = R.string.error_service_unavailable;
                break;

            case "ERROR_REQUEST_FAILED":
                mMessageResourceId = R.string.error_request_failed;
                break;

            case "ERROR_REQUEST_INVALID":
                mMessageResourceId = R.string.error_invalid_request;
                break;

            case "ERROR_MALFORMED_RESPONSE":
                mMessageResourceId = R.string.error_malformed_response;
                break;

            case "ERROR_EMPTY_RESPONSE":
                mMessageResourceId = R.string.error_empty_response;
                break;

            case "ERROR_SSL":
                mMessageResourceId = R.string.error_ssl;
                break;
        }
    }

    public void setReason(String reason) {
        // A null argument keeps the previous reason, but the mapping is still rerun against it.
        if (reason != null) mReason = reason;
        setMessageResourceIdFromReason(mReason);
    }

    @Override
    public String toString() {
        return "reason - " + mReason + " code - " + mCode;
    }

    public static ApiError newServiceUnavailable() {
        return new ApiError(503, "ERROR_SERVICE_UNAVAILABLE");
    }

    public static ApiError newIO() {
        return new ApiError(0, "ERROR_IO_EXCEPTION");
    }

    /**
     * initCause works here because the fresh error was built without a cause.
     */
    public static ApiError newIO(Exception cause) {
        final ApiError error = newIO();
        error.initCause(cause);
        return error;
    }

    public static ApiError newMalformed() {
        return new ApiError(500, "ERROR_MALFORMED_RESPONSE");
    }

    public static ApiError newEmptyResponse() {
        return new ApiError(500, "ERROR_EMPTY_RESPONSE");
    }

    public static ApiError newInvalidRequest() {
        return new ApiError(401, "ERROR_REQUEST_INVALID");
    }
}
