/*
 * Builds and runs the authenticated HTTP calls for group chat rooms: leaving, changing owner,
 * adding or removing admins, kicking, inviting, creating a room and uploading its avatar. Each
 * request class turns its arguments into a JSON body, form fields or multipart data in its
 * constructor and hands the built call to setCall through the shared RequestFactory. Each one also
 * overrides parseResponse, handleApiError and deliverError, which turn the server reply into a
 * value or into an ApiError carrying a string resource. The four public instance methods wrap the
 * TokenAuthSyncRequest-based classes, run them with execute() and copy whatever the callback
 * reported into a Result returned to the caller.
 */
package com.cylevel.youchat.muc.requests;

import android.util.Log;

import com.cylevel.youchat.R;
import com.cylevel.youchat.api.ApiError;
import com.cylevel.youchat.api.http.RequestFactory;
import com.cylevel.youchat.api.http.ResponseCallback;
import com.cylevel.youchat.api.http.TokenAuthRequest;
import com.cylevel.youchat.api.http.TokenAuthSyncRequest;
import com.cylevel.youchat.chat.delete.Result;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.List;

import org.jivesoftware.smackx.hoxt.packet.HttpMethod;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MucRequests {
    /**
     * Held in a static field, so one factory is shared by every request instance of every nested
     * class.
     */
    private static RequestFactory requestBuilder = new RequestFactory();

    public Result<Void> leaveMuc(String roomId, String userId) {
        // A one-element array lets the anonymous callback write a value that the enclosing method
        // can read, since captured locals must be effectively final. The method returns whatever a
        // callback stored before execute() returned; if neither callback ran by then, it returns
        // null.
        final Result<Void>[] resRef = new Result[1];

        // Arguments go in as (userId, roomId) against the constructor's (roomId, userId)
        // parameters. LeaveMuc then writes its first parameter to "title" and its second to
        // "room", so the request ends up with title = this userId and room = this roomId.
        new MucRequests.LeaveMuc(userId, roomId, new ResponseCallback<Void>() {
            @Override
            public void onError(ApiError error) {
                resRef[0] = new Result<Void>(error);
            }

            @Override
            public void onSuccess(Void result) {
                // Success is signalled by a Result built with null, while the error path wraps the
                // ApiError unchanged.
                resRef[0] = new Result<Void>(null);
            }
        }).execute();

        return resRef[0];
    }

    public Result<Void> changeMucOwner(String roomId, String ownerId, String userId) {
        final Result<Void>[] resRef = new Result[1];

        // Same pattern as leaveMuc, but here the argument order matches the constructor, so
        // ownerId is sent as "ownerMemberId" and userId as "title".
        new MucRequests.ChangeMucOwner(roomId, ownerId, userId, new ResponseCallback<Void>() {
            @Override
            public void onError(ApiError error) {
                resRef[0] = new Result<Void>(error);
            }

            @Override
            public void onSuccess(Void result) {
                resRef[0] = new Result<Void>(null);
            }
        }).execute();

        return resRef[0];
    }

    public Result<Void> removeMucAdmins(List<String> adminIds, String roomId, String userId) {
        final Result<Void>[] resRef = new Result[1];

        // The admin list is passed through as given; RemoveMucAdmins converts it to a JSON array.
        new MucRequests.RemoveMucAdmins(adminIds, roomId, userId, new ResponseCallback<Void>() {
            @Override
            public void onError(ApiError error) {
                resRef[0] = new Result<Void>(error);
            }

            @Override
            public void onSuccess(Void result) {
                resRef[0] = new Result<Void>(null);
            }
        }).execute();

        return resRef[0];
    }

    public Result<Void> addMucAdmins(List<String> adminIds, String roomId, String userId) {
        final Result<Void>[] resRef = new Result[1];

        // Mirrors removeMucAdmins exactly apart from the request class, which selects the add
        // endpoint and its extra limit error.
        new MucRequests.AddMucAdmins(adminIds, roomId, userId, new ResponseCallback<Void>() {
            @Override
            public void onError(ApiError error) {
                resRef[0] = new Result<Void>(error);
            }

            @Override
            public void onSuccess(Void result) {
                resRef[0] = new Result<Void>(null);
            }
        }).execute();

        return resRef[0];
    }

    /**
     * Posts a JSON body {room, admins, title}, with admins built from the list as a JSON array;
     * the reply body is ignored and parseResponse yields null.
     */
    private static class RemoveMucAdmins extends TokenAuthSyncRequest<Void> {

        public RemoveMucAdmins(List<String> adminIds, String roomId, String userId,
                       ResponseCallback<Void> callback) {
            super(callback);

            JSONObject requestData = new JSONObject();
            try {
                requestData.put("room", roomId);
                requestData.put("admins", new JSONArray(adminIds));
                requestData.put("title", userId);
            } catch (JSONException e) {
                Log.e("HTTP_API_PRIVATE", "Set muc admin request construction failed", e);
                // On a build failure the callback is told at once, from inside the constructor,
                // and the early return skips setCall, so the request is left without a call.
                if (callback != null) {
                    callback.onError(ApiError.newInvalidRequest());
                }
                return;
            }

            setCall(requestBuilder.buildJsonRequest(requestData, "https://api.messenger.example/v2/user/account/chat/muc/admins/remove"));
        }

        @Override
        protected Void parseResponse(JSONObject response) {
            return null;
        }

        @Override
        protected boolean handleApiError(ApiError error) {
            int resId;
            if (error.getCode() == 401 && "requestAllowedOnlyForOwner".equals(error.getReason())) {
                resId = R.string.muc_error_not_allowed;
            } else if (error.getCode() == 400 && "missingArguments".equals(error.getReason())) {
                resId = R.string.error_missing_arguments;
            } else if (error.getCode() == 409 && "RoomDoesntExist".equals(error.getReason())) {
                resId = R.string.group_error_room_doesnt_exist;
            } else {
                return false;
            }
            error.setMessageResourceId(resId);
            return true;
        }

        @Override
        protected void deliverError(ApiError error) {
            ResponseCallback<Void> callback = getCallback();
            if (callback != null) {
                callback.onError(error);
            }
        }
    }

    /**
     * Posts {room, ownerMemberId, title} as JSON; its failure path and error mapping match
     * RemoveMucAdmins case for case.
     */
    private static class ChangeMucOwner extends TokenAuthSyncRequest<Void> {

        public ChangeMucOwner(String roomId, String ownerId, String userId,
                                   ResponseCallback<Void> callback) {
            super(callback);

            JSONObject requestData = new JSONObject();
            try {
                requestData.put("room", roomId);
                requestData.put("ownerMemberId", ownerId);
                requestData.put("title", userId);
            } catch (JSONException e) {
                Log.e("HTTP_API_PRIVATE", "Change muc owner request construction failed", e);
                if (callback != null) {
                    callback.onError(ApiError.newInvalidRequest());
                }
                return;
            }

            setCall(requestBuilder.buildJsonRequest(requestData, "https://api.messenger.example/v2/user/account/chat/muc/change/owner"));
        }

        @Override
        protected Void parseResponse(JSONObject response) {
            return null;
        }

        @Override
        protected boolean handleApiError(ApiError error) {
            int resId;
            if (error.getCode() == 401 && "requestAllowedOnlyForOwner".equals(error.getReason())) {
                resId = R.string.muc_error_not_allowed;
            } else if (error.getCode() == 400 && "missingArguments".equals(error.getReason())) {
                resId = R.string.error_missing_arguments;
            } else if (error.getCode() == 409 && "RoomDoesntExist".equals(error.getReason())) {
                resId = R.string.group_error_room_doesnt_exist;
            } else {
                return false;
            }
            error.setMessageResourceId(resId);
            return true;
        }

        @Override
        protected void deliverError(ApiError error) {
            ResponseCallback<Void> callback = getCallback();
            if (callback != null) {
                callback.onError(error);
            }
        }
    }

    /**
     * Sends the same {room, admins, title} body as RemoveMucAdmins, but to the add endpoint.
     */
    private static class AddMucAdmins extends TokenAuthSyncRequest<Void> {

        public AddMucAdmins(List<String> adminIds, String roomId, String userId,
                            ResponseCallback<Void> callback) {
            super(callback);

            JSONObject requestData = new JSONObject();
            try {
                requestData.put("room", roomId);
                requestData.put("admins", new JSONArray(adminIds));
                requestData.put("title", userId);
            } catch (JSONException e) {
                Log.e("HTTP_API_PRIVATE", "Set muc admin request construction failed", e);
                if (callback != null) {
                    callback.onError(ApiError.newInvalidRequest());
                }
                return;
            }

            setCall(requestBuilder.buildJsonRequest(requestData, "https://api.messenger.example/v2/user/account/chat/muc/admins/add"));
        }

        @Override
        protected Void parseResponse(JSONObject response) {
            return null;
        }

        @Override
        protected boolean handleApiError(ApiError error) {
            int resId;
            if (error.getCode() == 401 && "requestAllowedOnlyForOwner".equals(error.getReason())) {
                resId = R.string.muc_error_not_allowed;
            } else {
                // Only this request maps 403 "limitReached", to the max-admins message; a 403 with
                // any other reason falls through to false.
                if (error.getCode() == 403 && "limitReached".equals(error.getReason())) {
                    resId = R.string.muc_error_max_admins;
                } else if (error.getCode() == 400 && "missingArguments".equals(error.getReason())) {
                    resId = R.string.error_missing_arguments;
                } else if (error.getCode() == 409 && "RoomDoesntExist".equals(error.getReason())) {
                    resId = R.string.group_error_room_doesnt_exist;
                } else {
                    return false;
                }
            }
            error.setMessageResourceId(resId);
            return true;
        }

        @Override
        protected void deliverError(ApiError error) {
            ResponseCallback<Void> callback = getCallback();
            if (callback != null) {
                callback.onError(error);
            }
        }
    }

    /**
     * Sends the image as a multipart part named "avatar", with the room id as a plain field, to
     * the media host; the reply's "url" field becomes the result.
     */
    public static class UploadMucAvatar extends TokenAuthSyncRequest<String> {

        public UploadMucAvatar(String roomId, String imagePath, ResponseCallback<String> callback) throws FileNotFoundException {
            super(callback);

            HashMap<String, String> dataMap = new HashMap<String, String>();
            dataMap.put("room", roomId);

            File imageFile = new File(imagePath);
            // The existence check runs before any call is set, so a missing path reaches whoever
            // constructs the request as a checked exception, not through the callback.
            if (!imageFile.exists()) {
                throw new FileNotFoundException(imagePath + " not found");
            }

            // The part is always labelled image/png, whatever the file's format or extension; the
            // uploaded file name is the last path segment.
            setCall(requestBuilder.buildMultipartRequest(dataMap, "avatar", imageFile.getName(), imageFile, "image/png", "https://media.messenger.example/v1/muc/avatar"));
        }

        @Override
        protected String parseResponse(JSONObject response) throws JSONException {
            // getString throws JSONException when "url" is absent, and the method declares that
            // exception rather than handling it.
            return response.getString("url");
        }

        @Override
        protected boolean handleApiError(ApiError error) {
            String reason = error.getReason();
            if (error.getCode() == 400) {
                int resId;
                if ("missingArguments".equals(reason)) {
                    resId = R.string.error_missing_arguments;
                } else if ("missingFile".equals(reason)) {
                    resId = R.string.error_file_not_found;
                } else {
                    return false;
                }
                error.setMessageResourceId(resId);
                return true;
            } else {
                return false;
            }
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
     * Sends the leave request as form fields via POST rather than JSON. The constructor's first
     * parameter is stored under "title" and the second under "room".
     */
    public static class LeaveMuc extends TokenAuthSyncRequest<Void> {

        public LeaveMuc(String roomId, String userId, ResponseCallback<Void> callback) {
            super(callback);
            HashMap<String, String> dataMap = new HashMap<String, String>();
            dataMap.put("title", roomId);
            dataMap.put("room", userId);

            setCall(requestBuilder.buildFormRequest(dataMap, HttpMethod.POST, "https://api.messenger.example/v2/user/account/chat/muc/leave"));
        }

        @Override
        protected Void parseResponse(JSONObject response) {
            return null;
        }

        @Override
        protected boolean handleApiError(ApiError error) {
            // Calls equals on the reason itself, so this check expects a non-null reason whenever
            // the code is 400.
            if (error.getCode() == 400 && error.getReason().equals("missingArguments")) {
                error.setMessageResourceId(R.string.error_missing_arguments);
                return true;
            } else {
                return false;
            }
        }

        @Override
        protected void deliverError(ApiError error) {
            // There is no null check here, so this request expects to be built with a non-null
            // callback.
            getCallback().onError(error);
        }
    }

    /**
     * Payload, endpoint and error mapping are identical to LeaveMuc; it differs only in extending
     * TokenAuthRequest instead of TokenAuthSyncRequest, and leaveMuc does not use it.
     */
    public static class LeaveMucAsync extends TokenAuthRequest<Void> {

        public LeaveMucAsync(String roomId, String userId, ResponseCallback<Void> callback) {
            super(callback);
            HashMap<String, String> dataMap = new HashMap<String, String>();
            dataMap.put("title", roomId);
            dataMap.put("room", userId);

            setCall(requestBuilder.buildFormRequest(dataMap, HttpMethod.POST, "https://api.messenger.example/v2/user/account/chat/muc/leave"));
        }

        @Override
        protected Void parseResponse(JSONObject response) {
            return null;
        }

        @Override
        protected boolean handleApiError(ApiError error) {
            if (error.getCode() == 400 && error.getReason().equals("missingArguments")) {
                error.setMessageResourceId(R.string.error_missing_arguments);
                return true;
            } else {
                return false;
            }
        }

        @Override
        protected void deliverError(ApiError error) {
            getCallback().onError(error);
        }
    }


    /**
     * Posts {subject, title, room, participants} as JSON, with userId filling both subject and
     * title. The participants list is copied entry by entry into a JSON array, so it must be
     * non-null.
     */
    public static class KickFromMuc extends TokenAuthRequest<Void> {

        public KickFromMuc(String userId, String roomId, List<String> participants,
                           ResponseCallback<Void> callback) {
            super(callback);

            JSONObject requestData = new JSONObject();
            try {
                JSONArray participantsJson = new JSONArray();

                requestData.put("subject", userId);
                requestData.put("title", userId);
                requestData.put("room", roomId);

                for (String participantId : participants) {
                    participantsJson.put(participantId);
                }

                requestData.put("participants", participantsJson);
            } catch (JSONException e) {
                Log.e("HTTP_API_PRIVATE", "Muc kick json build failed", e);
                // Unlike the admin requests, this path builds its own 400 ApiError with the
                // invalid-request message and calls the callback without a null check, then skips
                // setCall.
                callback.onError(new ApiError(400, "invalid request", R.string.error_invalid_request));
                return;
            }

            setCall(requestBuilder.buildJsonRequest(requestData, "https://api.messenger.example/v2/user/account/chat/muc/kick"));
        }

        @Override
        protected Void parseResponse(JSONObject response) {
            return null;
        }

        @Override
        protected boolean handleApiError(ApiError error) {
            int resId;
            if (error.getCode() == 400 && error.getReason().equals("missingArguments")) {
                resId = R.string.error_missing_arguments;
            } else if (error.getCode() == 409 && error.getReason().equals("roomDoesntExist")) {
                resId = R.string.group_error_room_doesnt_exist;
            } else {
                return false;
            }

            error.setMessageResourceId(resId);
            return true;
        }

        @Override
        protected void deliverError(ApiError error) {
            getCallback().onError(error);
        }
    }

    /**
     * Same shape as KickFromMuc but without a "subject" field, posted to the invite endpoint.
     */
    public static class InviteToMuc extends TokenAuthRequest<Void> {

        public InviteToMuc(String userId, String roomId, List<String> participants,
                           ResponseCallback<Void> callback) {
            super(callback);

            JSONObject requestData = new JSONObject();
            try {
                JSONArray participantsJson = new JSONArray();

                requestData.put("title", userId);
                requestData.put("room", roomId);

                for (String participantId : participants) {
                    participantsJson.put(participantId);
                }

                requestData.put("participants", participantsJson);
            } catch (JSONException e) {
                Log.e("HTTP_API_PRIVATE", "Muc invite json build failed", e);
                callback.onError(new ApiError(400, "invalid request", R.string.error_invalid_request));
                return;
            }

            setCall(requestBuilder.buildJsonRequest(requestData, "https://api.messenger.example/v2/user/account/chat/muc/invite"));
        }

        @Override
        protected Void parseResponse(JSONObject response) {
            return null;
        }

        @Override
        protected boolean handleApiError(ApiError error) {
            int resId;
            if (error.getCode() == 400 && error.getReason().equals("missingArguments")) {
                resId = R.string.error_missing_arguments;
            } else if (error.getCode() == 400 && error.getReason().equals("tooManyParticipants")) {
                resId = R.string.group_error_many_participants;
            } else if (error.getCode() == 409 && error.getReason().equals("roomDoesntExist")) {
                resId = R.string.group_error_room_doesnt_exist;
            } else {
                return false;
            }

            error.setMessageResourceId(resId);
            return true;
        }

        @Override
        protected void deliverError(ApiError error) {
            getCallback().onError(error);
        }
    }

    /**
     * Creates a room from a participant list with no room id in the request, sending userId as
     * both subject and title; the server's reply names the new room.
     */
    public static class CreateMuc extends TokenAuthRequest<String> {

        public CreateMuc(String userId, List<String> participants, ResponseCallback<String> callback) {
            super(callback);

            JSONObject requestData = new JSONObject();
            try {
                JSONArray participantsJson = new JSONArray();

                requestData.put("subject", userId);
                requestData.put("title", userId);
                for (String participantId : participants) {
                    participantsJson.put(participantId);
                }

                requestData.put("participants", participantsJson);
            } catch (JSONException e) {
                Log.e("HTTP_API_PRIVATE", "CreateMuc json build failed", e);
                callback.onError(new ApiError(400, "invalid request", R.string.error_invalid_request));
                return;
            }

            setCall(requestBuilder.buildJsonRequest(requestData, "https://api.messenger.example/v2/user/account/chat/muc"));
        }

        @Override
        protected String parseResponse(JSONObject response) throws JSONException {
            // The new room's id comes back in the "room" field; a missing field throws
            // JSONException.
            return response.getString("room");
        }

        @Override
        protected boolean handleApiError(ApiError error) {
            int resId;
            if (error.getCode() == 400 && error.getReason().equals("missingArguments")) {
                resId = R.string.error_missing_arguments;
            } else if (error.getCode() == 400 && error.getReason().equals("tooFewParticipants")) {
                resId = R.string.group_error_fiew_participants;
            } else if (error.getCode() == 400 && error.getReason().equals("tooManyParticipants")) {
                resId = R.string.group_error_many_participants;
            } else {
                return false;
            }

            error.setMessageResourceId(resId);
            return true;
        }

        @Override
        protected void deliverError(ApiError error) {
            // As in the other TokenAuthRequest classes, the callback is dereferenced directly and
            // must be non-null.
            getCallback().onError(error);
        }
    }
}
