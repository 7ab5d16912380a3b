/*
 * Wraps the conference REST calls: registering a join intent with a raw body, creating a
 * conference, adding and removing members, and fetching a join token. Each public method builds
 * one of the private TokenAuthSyncRequest subclasses, whose constructor prepares the HTTP call
 * through the shared RequestFactory. The method then runs execute() and returns whatever the
 * callback stored in a one-element array. Each subclass pulls its payload from the response in
 * parseResponse, attaches a user-facing message resource to known error code and reason pairs in
 * handleApiError, and forwards errors to its callback in deliverError.
 */
package com.cylevel.youchat.conference;

import com.cylevel.youchat.R;
import com.cylevel.youchat.ServerEndpoints;
import com.cylevel.youchat.api.ApiError;
import com.cylevel.youchat.api.http.RequestFactory;
import com.cylevel.youchat.api.http.ResponseCallback;
import com.cylevel.youchat.api.http.TokenAuthSyncRequest;
import com.cylevel.youchat.callback.ApiResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smackx.hoxt.packet.HttpMethod;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MymApi {

    /**
     * Static, so one factory is shared by every request and every MymApi instance.
     */
    private static RequestFactory httpClient = new RequestFactory();

    /**
     * Sends body as plain text and returns the raw response body. The array lets the anonymous
     * callback set a result the method can read after execute(). Because the array is read right
     * after that call, the method relies on execute() running a callback before it returns, and it
     * returns null if neither callback ran.
     */
    public ApiResult<String> postBody(String body) {
        final ApiResult[] result = new ApiResult[1];
        new RawPostRequest(body, new ResponseCallback<String>() {
            @Override
            public void onError(ApiError error) {
                result[0] = new ApiResult<String>(error);
            }

            @Override
            public void onSuccess(String payload) {
                result[0] = new ApiResult<String>(payload);

            }
        }).execute();
        return result[0];
    }

    /**
     * On success the result is the token string from the response data; on failure it is the
     * error, with any message resource that handleApiError attached.
     */
    public ApiResult<String> removeMember(String conferenceId, String memberId) {
        final ApiResult[] result = new ApiResult[1];
        new RemoveMemberRequest(conferenceId, memberId, new ResponseCallback<String>() {
            @Override
            public void onError(ApiError error) {
                result[0] = new ApiResult<String>(error);
            }

            @Override
            public void onSuccess(String payload) {
                result[0] = new ApiResult<String>(payload);

            }
        }).execute();
        return result[0];
    }

    /**
     * Same flow as removeMember; participants are sent under memberIdList, and the token from the
     * response data is the result.
     */
    public ApiResult<String> addMembers(String conferenceId, List<String> participants) {
        final ApiResult[] result = new ApiResult[1];
        new AddMembersRequest(conferenceId, participants, new ResponseCallback<String>() {
            @Override
            public void onError(ApiError error) {
                result[0] = new ApiResult<String>(error);
            }

            @Override
            public void onSuccess(String payload) {
                result[0] = new ApiResult<String>(payload);

            }
        }).execute();
        return result[0];
    }

    /**
     * On success the map holds exactly two entries, token and jk, both taken from the response
     * data.
     */
    public ApiResult<Map<String, String>> createConference(List<String> members) {
        final ApiResult[] result = new ApiResult[1];
        new CreateConferenceRequest(members, new ResponseCallback<Map<String, String>>() {
            @Override
            public void onError(ApiError error) {
                result[0] = new ApiResult<Map<String, String>>(error);
            }

            @Override
            public void onSuccess(Map<String, String> payload) {
                result[0] = new ApiResult<Map<String, String>>(payload);
            }
        }).execute();
        return result[0];
    }

    /**
     * Sends joinKey as the jk form parameter and name as the name parameter, and returns the token
     * from the response data.
     */
    public ApiResult<String> getConferenceToken(String joinKey, String name) {

        final ApiResult[] result = new ApiResult[1];
        new GetTokenRequest(joinKey, name, new ResponseCallback<String>() {
            @Override
            public void onError(ApiError error) {
                result[0] = new ApiResult<String>(error);
            }

            @Override
            public void onSuccess(String payload) {
                result[0] = new ApiResult<String>(payload);

            }
        }).execute();
        return result[0];
    }

    /**
     * Issues a DELETE on the conference path with memberId as a form parameter; the response's
     * data.token is the result.
     */
    private static class RemoveMemberRequest extends TokenAuthSyncRequest<String> {

        protected RemoveMemberRequest(String conferenceId, String memberId, ResponseCallback<String> callback) {
            super(callback);
            String url = "https://api.messenger.example/v2/user/account/chat/mym/" + conferenceId;
            HashMap<String, String> params = new HashMap<>();
            params.put("memberId", memberId);
            setCall(httpClient.buildFormRequest(params, HttpMethod.DELETE, url));
        }

        @Override
        protected String parseResponse(JSONObject jsonResponse) throws JSONException {
            JSONObject jsonData = jsonResponse.getJSONObject("data");
            return jsonData.getString("token");
        }

        @Override
        protected boolean handleApiError(ApiError error) {
            // Only these two code and reason pairs get a message resource and return true; any
            // other error returns false with no message set.
            if (404 == error.getCode() && "ConferenceNotFound".equals(error.getReason())) {
                error.setMessageResourceId(R.string.mym_error_conference_not_found);
                return true;
            }
            if (403 == error.getCode() && "notMemberOfTheConference".equals(error.getReason())) {
                error.setMessageResourceId(R.string.muc_error_not_allowed);
                return true;
            }
            return false;
        }

        @Override
        protected void deliverError(ApiError error) {
            // The callback may be null, in which case the error is dropped.
            ResponseCallback<String> callback = getCallback();
            if (callback != null) {
                callback.onError(error);
            }
        }
    }

    /**
     * Issues a PUT on the conference path with a JSON body listing the members to add.
     */
    private static class AddMembersRequest extends TokenAuthSyncRequest<String> {

        protected AddMembersRequest(String conferenceId, List<String> participants, ResponseCallback<String> callback) {
            super(callback);
            String url = "https://api.messenger.example/v2/user/account/chat/mym/" + conferenceId;

            JSONObject body = new JSONObject();
            try {
                JSONArray arrayParticipants = new JSONArray();
                // Ids that parse as base-10 ints go out as JSON numbers and the rest as strings.
                // For example, "42" becomes 42, while "abc" and "2147483648", which overflows int,
                // stay strings.
                for (String participantId: participants) {
                    try {
                        int intId = Integer.parseInt(participantId, 10);
                        arrayParticipants.put(intId);
                    } catch (NumberFormatException e1) {
                        arrayParticipants.put(participantId);
                    }
                }
                body.put("memberIdList", arrayParticipants);
            } catch (JSONException e) {
                // On a JSON error the callback gets an invalid-request error right away and
                // setCall is skipped.
                callback.onError(ApiError.newInvalidRequest());
                return;
            }
            setCall(httpClient.buildJsonRequestWithMethod(body, HttpMethod.PUT, url));
        }

        @Override
        protected String parseResponse(JSONObject jsonResponse) throws JSONException {
            JSONObject jsonData = jsonResponse.getJSONObject("data");
            return jsonData.getString("token");
        }

        @Override
        protected boolean handleApiError(ApiError error) {
            if (404 == error.getCode() && "ConferenceNotFound".equals(error.getReason())) {
                error.setMessageResourceId(R.string.mym_error_conference_not_found);
                return true;
            }
            if (403 == error.getCode() && "notMemberOfTheConference".equals(error.getReason())) {
                error.setMessageResourceId(R.string.muc_error_not_allowed);
                return true;
            }
            // When adding members, invalidParticipants maps to the too-many-participants message;
            // creation maps the same reason to the participant-number message.
            if (400 == error.getCode() && "invalidParticipants".equals(error.getReason())) {
                error.setMessageResourceId(R.string.group_error_many_participants);
                return true;
            }
            return false;
        }

        @Override
        protected void deliverError(ApiError error) {
            ResponseCallback<String> callback = getCallback();
            if (callback != null) {
                callback.onError(error);
            }
        }
    }

    /**
     * Posts body unchanged as plain text to the join-intent endpoint and gives back the response
     * text itself rather than a field of parsed JSON.
     */
    private static class RawPostRequest extends TokenAuthSyncRequest<String> {

        public RawPostRequest(String body, ResponseCallback<String> callback) {
            super(callback);
            String url = ServerEndpoints.registerJoinIntentUrl;
            setCall(httpClient.buildPlainRequest(body, HttpMethod.POST, url));
        }

        /**
         * A null body throws JSONException so it is reported like a parse failure; an empty string
         * passes through.
         */
        protected String validateResponse(String response) throws JSONException {
            if (response == null) {
                throw new JSONException("Empty response");
            }
            return response;
        }

        // The raw response body is the result; only a missing body is an error
        @Override
        protected String parseResponse(String response) throws JSONException {
            return validateResponse(response);
        }

        /**
         * This overload yields an empty string and reads nothing from the JSON.
         */
        @Override
        protected String parseResponse(JSONObject jsonResponse) throws JSONException {
            return "";
        }

        /**
         * No error gets a message resource here; every error returns false.
         */
        @Override
        protected boolean handleApiError(ApiError error) {
            return false;
        }

        /**
         * Error bodies are parsed as JSON just as they are; a body that is not JSON throws
         * JSONException.
         */
        @Override
        protected JSONObject parseErrorObject(String body) throws JSONException {
            return new JSONObject(body);
        }

        @Override
        protected void deliverError(ApiError error) {
            ResponseCallback<String> callback = getCallback();
            if (callback != null) {
                callback.onError(error);
            }
        }

    }

    /**
     * Fetches a join token for a join key. Unlike the member requests, a 403 here maps to the
     * not-a-conference-member message.
     */
    private static class GetTokenRequest extends TokenAuthSyncRequest<String> {

        protected GetTokenRequest(String joinKey, String name, ResponseCallback<String> callback) {
            super(callback);
            String url = "https://api.messenger.example/v2/user/account/chat/mym";
            HashMap<String, String> params = new HashMap<>();
            params.put("jk", joinKey);
            params.put("name", name);
            setCall(httpClient.buildFormRequest(params, HttpMethod.GET, url));
        }

        @Override
        protected String parseResponse(JSONObject jsonResponse) throws JSONException {
            JSONObject jsonData = jsonResponse.getJSONObject("data");
            return jsonData.getString("token");
        }

        @Override
        protected boolean handleApiError(ApiError error) {
            if (404 == error.getCode() && "ConferenceNotFound".equals(error.getReason())) {
                error.setMessageResourceId(R.string.mym_error_conference_not_found);
                return true;
            }
            if (403 == error.getCode() && "notMemberOfTheConference".equals(error.getReason())) {
                error.setMessageResourceId(R.string.group_call_not_conference_member);
                return true;
            }
            return false;
        }

        @Override
        protected void deliverError(ApiError error) {
            ResponseCallback<String> callback = getCallback();
            if (callback != null) {
                callback.onError(error);
            }
        }

    }

    private static class CreateConferenceRequest extends TokenAuthSyncRequest<Map<String, String>> {

        protected CreateConferenceRequest(List<String> participants, ResponseCallback<Map<String, String>> callback) {
            super(callback);
            String url = "https://api.messenger.example/v2/user/account/chat/mym";

            JSONObject body = new JSONObject();
            try {
                JSONArray arrayParticipants = new JSONArray();
                for (String participantId: participants) {
                    try {
                        int intId = Integer.parseInt(participantId, 10);
                        arrayParticipants.put(intId);
                    } catch (NumberFormatException e1){
                        arrayParticipants.put(participantId);
                    }
                }
                // The list goes under participants, using the same number-or-string rule as
                // AddMembersRequest.
                body.put("participants", arrayParticipants);
            } catch (JSONException | NumberFormatException e) {
                if (callback != null) {
                    callback.onError(ApiError.newInvalidRequest());
                }
                return;
            }
            setCall(httpClient.buildJsonRequest(body, url));
        }

        /**
         * Both token and jk are required; if either is missing, a JSONException is thrown.
         */
        @Override
        protected Map<String, String> parseResponse(JSONObject jsonResponse) throws JSONException {
            JSONObject jsonData = jsonResponse.getJSONObject("data");
            Map<String, String> map = new HashMap<>();

            String token = jsonData.getString("token");
            String joinKey = jsonData.getString("jk");
            map.put("token", token);
            map.put("jk", joinKey);
            return map;
        }

        @Override
        protected boolean handleApiError(ApiError error) {
            if (400 == error.getCode() && "invalidParticipants".equals(error.getReason())) {
                error.setMessageResourceId(R.string.mym_error_invalid_participant_number);
                return true;
            }
            return false;
        }

        @Override
        protected void deliverError(ApiError error) {
            ResponseCallback<Map<String, String>> callback = getCallback();
            if (callback != null) {
                callback.onError(error);
            }
        }
    }

}
