/*
 * Base for requests sent without any token handling. execute passes the request set by setCall to
 * the subclass's dispatch. A successful body is parsed as a JSON object into parseResponse and
 * handed to the callback. Any other status goes to handleError, which maps the error reason to an
 * ApiError and hands it to deliverError.
 */
package com.cylevel.youchat.api.http;

import com.cylevel.youchat.R;
import com.cylevel.youchat.api.ApiError;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

abstract class BaseApiRequest<RESP_TYPE> extends ResponseParser<RESP_TYPE> {

    private ResponseCallback<RESP_TYPE> callback;
    private Request call;

    BaseApiRequest(ResponseCallback<RESP_TYPE> cb) {
        this.callback = cb;
    }

    public void execute() {
        dispatch(call, new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                deliverError(ApiError.newIO(e));
            }

            @Override
            public void onResponse(Response response) {
                String payload = null;
                try {
                    // The body can be read only once, so it is read before the status is checked;
                    // a read failure is reported as an IO error.
                    payload = response.body().string();
                } catch (IOException e) {
                    deliverError(ApiError.newIO(e));
                    return;
                }

                if (response.isSuccessful()) {
                    RESP_TYPE r = null;
                    try {
                        // The body must be a JSON object; an empty body or a JSON array ends as a
                        // malformed error.
                        JSONObject json = new JSONObject(payload);
                        r = parseResponse(json);
                        // With a null callback, the parsed result is discarded.
                        if (callback != null) {
                            callback.onSuccess(r);
                        }
                    } catch (JSONException e) {
                        // JSON parsing error
                        deliverError(ApiError.newMalformed());
                    }
                } else {
                    // Handle error
                    handleError(payload, response.code());
                }
            }
        });

    }

    void setCall(Request c) {
        this.call = c;
    }

    abstract void dispatch(Request call, Callback responseCallback);

    void handleError(String payload, int code) {
        String reason;

        try {
            // An unparsable body or a missing "error" or "reason" key means only the status code
            // is usable, so a 503 still maps to service-unavailable.
            JSONObject json = new JSONObject(payload);
            JSONObject err = json.getJSONObject("error");

            reason = err.getString("reason"); // Reason for the error
        } catch (JSONException e) {
            ApiError error = null;
            // Handle the HTTP status codes that can be contentless.
            switch (code) {
                case 503:
                    error = ApiError.newServiceUnavailable();
                    break;

                default:
                    error = ApiError.newMalformed();
                    break;
            }

            deliverError(error);
            return;
        }

        ApiError error = null;
        // The fall-through is deliberate. A 401 with a reason other than "invalidRequest" reaches
        // the dbError check, so 401 with "dbError" is delivered as ApiError code 500.
        switch (code) {
            case 401:
                // Check for an invalid request
                if ("invalidRequest".equals(reason)) {
                    error = new ApiError(401, reason, R.string.error_api_configuration);
                    deliverError(error);
                    return;
                }
                // For any other 401 just check for internal server errors.
            case 500:
                // Check for database errors
                if ("dbError".equals(reason)) {
                    error = new ApiError(500, reason, R.string.error_internal_server);
                    deliverError(error);
                    return;
                }
        }

        // Handle non-200 errors
        error = new ApiError(code, reason);
        // The subclass decides whether it recognises the reason; unrecognised errors collapse to
        // malformed.
        boolean handled = handleApiError(error);
        if (handled) {
            deliverError(error);
        } else {
            deliverError(ApiError.newMalformed());
        }
    }

    abstract void deliverError(ApiError error);

    abstract boolean handleApiError(ApiError error);

    ResponseCallback<RESP_TYPE> getCallback() {
        return callback;
    }
}
