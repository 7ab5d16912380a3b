/*
 * Builds the two HTTP calls a group room needs: setting the room public or private, and entering
 * it. Each sends a POST form whose "room" field is the node and returns an ApiRequest whose
 * successful result carries no data. The two differ only in how they handle errors.
 */
package com.cylevel.youchat.muc;

import com.cylevel.youchat.R;
import com.cylevel.youchat.api.ApiError;
import com.cylevel.youchat.api.http.ApiRequest;
import com.cylevel.youchat.api.http.RequestFactory;
import com.cylevel.youchat.callback.ApiResult;
import com.squareup.okhttp.Request;

import java.util.HashMap;

import org.jivesoftware.smackx.hoxt.packet.HttpMethod;
import org.json.JSONObject;

public class MucApi {

    private RequestFactory client;

    public MucApi() {
        client = new RequestFactory();
    }

    ApiRequest<Void> publishRoom(String node, boolean publish) {
        HashMap<String, String> params = new HashMap<>();
        params.put("room", node);
        // The flag is sent as the text "true" or "false".
        params.put("public", String.valueOf(publish));

        Request request = client.buildFormRequest(params, HttpMethod.POST, "https://api.messenger.example/v2/user/account/chat/muc/publish");
        return new ApiRequest<Void>(request) {
            @Override
            protected ApiResult<Void> parseResponse(JSONObject jsonResponse) {
                return new ApiResult<>(null);
            }

            @Override
            protected boolean handleError(ApiError apiError) {
                // No publish error reason is given a special message here.
                return false;
            }
        };
    }

    ApiRequest<Void> enterRoom(String node) {
        HashMap<String, String> params = new HashMap<>();
        params.put("room", node);

        Request request = client.buildFormRequest(params, HttpMethod.POST, "https://api.messenger.example/v2/user/account/chat/muc/enter");
        return new ApiRequest<Void>(request) {
            @Override
            protected ApiResult<Void> parseResponse(JSONObject jsonResponse) {
                return new ApiResult<>(null);
            }

            @Override
            protected boolean handleError(ApiError apiError) {
                // Only the "tooManyParticipants" reason gets a localized message and a true
                // return; any other reason returns false and leaves the error unchanged.
                switch (apiError.getReason()) {
                    case "tooManyParticipants":
                        apiError.setMessageResourceId(R.string.error_muc_enter_too_many_participants);
                        return true;

                    default:
                        return false;
                }
            }

        };
    }
}
