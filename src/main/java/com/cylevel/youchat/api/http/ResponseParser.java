package com.cylevel.youchat.api.http;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns the JSON object of a successful reply into the request's result type.
 */
abstract class ResponseParser<RESP_TYPE> {

    /**
     * A missing or mistyped key throws JSONException, which the request reports as malformed.
     */
    protected abstract RESP_TYPE parseResponse(JSONObject json) throws JSONException;
}
