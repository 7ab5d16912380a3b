/*
 * Wraps the chat backend's media endpoints as blocking calls that return an ApiResult. The
 * endpoints are file, avatar, voice, image and video uploads, media duplication and media
 * deletion. Each public method builds one inner task, which sets its HTTP call through the shared
 * RequestFactory, reads the JSON reply in parseResponse, and maps known server reasons to string
 * resources in handleApiError. The method then copies whichever callback fired into a one-element
 * array and returns it after execute(); if neither callback runs, the method returns null.
 * DeleteMediaTask is public, but no method here constructs it.
 */
package com.cylevel.youchat.api.http;

import com.cylevel.youchat.R;
import com.cylevel.youchat.api.ApiError;
import com.cylevel.youchat.chat.forward.ForwardItem;
import com.cylevel.youchat.data.chat.FileAttachment;
import com.cylevel.youchat.callback.ApiResult;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaApi {
    /**
     * Every inner task is a non-static inner class and builds its request from this field, so a
     * task can only be created through a MediaApi instance.
     */
    private RequestFactory client;

    public MediaApi() {
        client = new RequestFactory();
    }

    public ApiResult<FileAttachment> uploadFile(FileAttachment media) throws FileNotFoundException {
        // The request runs synchronously, so the callback fills the result before execute() returns
        final ApiResult[] result = new ApiResult[1];

        // getSourceUrl() is used as a local filesystem path. A path with no file behind it gives
        // an invalid-request result here rather than the declared exception.
        File mediaFile = new File(media.getSourceUrl());

        if (!mediaFile.exists()) {
            result[0] = new ApiResult(ApiError.newInvalidRequest());
            return result[0];
        }
        // The task constructor checks for the file again and throws FileNotFoundException. A file
        // deleted between the two checks therefore reaches the caller as an exception, not as an
        // error result.
        new UploadFileTask(media, new ResponseCallback<FileAttachment>() {
            @Override
            public void onError(ApiError error) {
                result[0] = new ApiResult(error);
            }

            @Override
            public void onSuccess(FileAttachment response) {
                result[0] = new ApiResult(response);
            }
        }).execute();
        // Stays null if neither onError nor onSuccess was called during execute().
        return result[0];
    }

    /**
     * @throws FileNotFoundException if the image file does not exist
     */
    public ApiResult<String> uploadAvatar(String scaledImagePath) throws FileNotFoundException {

        // There is no existence pre-check here, so a missing file never becomes an error result.
        // It escapes from the AvatarUploadTask constructor before any request is made.
        final ApiResult[] result = new ApiResult[1];

        new AvatarUploadTask(scaledImagePath, new ResponseCallback<String>() {
            @Override
            public void onError(ApiError error) {
                result[0] = new ApiResult(error);
            }

            @Override
            public void onSuccess(String response) {
                result[0] = new ApiResult(response);
            }
        }).execute();

        return result[0];
    }

    /**
     * Follows the same capture-and-return pattern; a missing audio file is thrown from the task
     * constructor, not reported in the result.
     */
    public ApiResult<String> uploadVoiceRecord(String uid, String path) throws FileNotFoundException {
        final ApiResult[] result = new ApiResult[1];

        new VoiceRecordUploadTask(uid, path, new ResponseCallback<String>() {
            @Override
            public void onError(ApiError error) {
                result[0] = new ApiResult(error);
            }

            @Override
            public void onSuccess(String response) {
                result[0] = new ApiResult(response);
            }
        }).execute();
        return result[0];
    }

    public ApiResult<List<ForwardItem>> duplicateMedia(List<String> urls, int numOfCopies) {
        final ApiResult[] result = new ApiResult[1];

        // The catch covers the DuplicateMediaTask constructor, whose JSON puts declare
        // JSONException. Such a failure becomes an invalid-request result, so this method declares
        // no checked exception.
        try {
            new DuplicateMediaTask(urls, numOfCopies, new ResponseCallback<List<ForwardItem>>() {
                @Override
                public void onError(ApiError error) {
                    result[0] = new ApiResult(error);
                }

                @Override
                public void onSuccess(List<ForwardItem> response) {
                    result[0] = new ApiResult(response);
                }
            }).execute();
        } catch (JSONException e) {
            result[0] = new ApiResult(ApiError.newInvalidRequest());
        }

        return result[0];
    }

    /**
     * Follows the same pattern as uploadVoiceRecord, with ImageUploadTask's part name, filename
     * and error mapping.
     */
    public ApiResult<String> uploadImage(String uid, String imagePath) throws FileNotFoundException {
        final ApiResult[] result = new ApiResult[1];

        new ImageUploadTask(uid, imagePath, new ResponseCallback<String>() {
            @Override
            public void onError(ApiError error) {
                result[0] = new ApiResult(error);
            }

            @Override
            public void onSuccess(String response) {
                result[0] = new ApiResult(response);
            }
        }).execute();
        return result[0];
    }

    /**
     * Follows the same pattern as uploadVoiceRecord, using the video endpoint and a fixed
     * video/mp4 content type.
     */
    public ApiResult<String> uploadVideo(String uid, String videoPath) throws FileNotFoundException {
        final ApiResult[] result = new ApiResult[1];

        new VideoUploadTask(uid, videoPath, new ResponseCallback<String>() {
            @Override
            public void onError(ApiError error) {
                result[0] = new ApiResult(error);
            }

            @Override
            public void onSuccess(String response) {
                result[0] = new ApiResult(response);
            }
        }).execute();
        return result[0];
    }

    private class UploadFileTask extends TokenAuthSyncRequest<FileAttachment> {
        /**
         * Kept so that parseResponse can write the server's metadata onto the caller's own object
         * and return that same instance.
         */
        private FileAttachment media;

        private UploadFileTask(FileAttachment media, ResponseCallback<FileAttachment> callback)
                throws FileNotFoundException {
            super(callback);
            this.media = media;
            // The only form field is the attachment id sent as "uid", hence the capacity of 1.
            Map<String, String> params = new HashMap<>(1);
            params.put("uid", media.getId());
            File file = new File(media.getSourceUrl());

            if (!file.exists()) {
                throw new FileNotFoundException();
            }
            // The file goes out under the part name "file". Unlike the other uploads, no filename
            // or MIME type is passed to the factory.
            setCall(client.buildFileRequest(params, "file", file, "https://media.messenger.example/v1/media/upload/file"));

        }

        @Override
        protected FileAttachment parseResponse(JSONObject response) throws JSONException {
            JSONObject data = response.getJSONObject("data");
            String mimeType = data.getString("mime_type");
            long fileSize = data.getLong("size");
            String url = data.getString("url");
            String fileToken = data.getString("token");
            // The server token becomes the attachment's hash, and the returned url is stored
            // through setCaption.
            media.setHash(fileToken);
            media.setMimeType(mimeType);
            media.setSize(fileSize);
            media.setCaption(url);
            return media;
        }

        @Override
        protected boolean handleApiError(ApiError error) {
            // Only 400 responses are mapped, and the match is on getReason(). A null reason
            // would make the String switch throw NullPointerException. Returning false leaves the
            // error without a message resource.
            if (error.getCode() != 400) return false;
            int resId;
            switch (error.getReason()) {
                case "missingArguments":
                    resId = R.string.error_missing_arguments;
                    break;
                case "missingFile":
                    resId = R.string.error_file_not_found;
                    break;
                case "wrongFile":
                    resId = R.string.error_unsupported_file_type;
                    break;
                // An unmatched reason, for example a 400 with reason "quota", returns false and
                // leaves the error unmapped.
                default:
                    return false;
            }
            error.setMessageResourceId(resId);
            return true;
        }

        @Override
        protected void deliverError(ApiError error) {
            // The callback is null-checked, so a task built without a callback drops its error
            // silently.
            ResponseCallback<FileAttachment> callback = getCallback();
            if (callback != null) {
                callback.onError(error);
            }
        }
    }

    public class DeleteMediaTask extends TokenAuthSyncRequest<Boolean> {
        public DeleteMediaTask(List<String> urls, ResponseCallback<Boolean> callback) {
            super(callback);
            // The body has the form {"urls":[...]}. An empty list sends an empty array.
            JSONObject params = new JSONObject();
            JSONArray urlArray = new JSONArray();
            for (String url : urls) {
                urlArray.put(url);
            }
            try {
                params.put("urls", urlArray);
            } catch (JSONException e) {
            }
            setCall(client.buildJsonRequest(params, "https://media.messenger.example/v1/media/delete"));
        }

        @Override
        protected Boolean parseResponse(JSONObject response) {
            return true;
        }

        @Override
        protected boolean handleApiError(ApiError error) {
            // Calling equals on the literal tolerates a null reason, which then simply yields
            // false. Only status 400 is mapped.
            if (error.getCode() == 400 && "missingOrInvalidArguments".equals(error.getReason())) {
                error.setMessageResourceId(R.string.error_missing_arguments);
                return true;
            }
            return false;
        }

        @Override
        protected void deliverError(ApiError error) {
            ResponseCallback<Boolean> callback = getCallback();
            if (callback != null) {
                callback.onError(error);
            }
        }
    }


    public class AvatarUploadTask extends TokenAuthSyncRequest<String> {
        public AvatarUploadTask(String path, ResponseCallback<String> callback) throws FileNotFoundException {
            super(callback);

            // The map stays empty, so the request carries no uid, only the file part.
            Map<String, String> params = new HashMap<>();
            File file = new File(path);

            if (!file.exists())
                throw new FileNotFoundException("Avatar file not found");

            // The filename and content type are fixed as avatar.png and image/png, whatever the
            // actual format of the file at path.
            setCall(client.buildMultipartRequest(params, "avatar",
                    "avatar.png",
                    file,
                    "image/png",
                    "https://media.messenger.example/v1/profile/avatar/update"));

        }

        @Override
        protected String parseResponse(JSONObject response) throws JSONException {
            return response.getString("url");
        }

        @Override
        protected boolean handleApiError(ApiError error) {
            int resId;
            switch (error.getReason()) {
                case "missingArguments":
                    resId = R.string.error_invalid_request;
                    break;
                case "missingFile":
                    resId = R.string.error_could_not_retrieve_image;
                    break;
                default:
                    return false;
            }
            error.setMessageResourceId(resId);
            return true;
        }

        @Override
        protected void deliverError(ApiError error) {
            ResponseCallback<String> callback = getCallback();
            if (callback != null) {
                callback.onError(error);
            }
        }
    }

    public class VoiceRecordUploadTask extends TokenAuthSyncRequest<String> {
        public VoiceRecordUploadTask(String uid, String audioPath, ResponseCallback<String> callback) throws FileNotFoundException {
            super(callback);

            Map<String, String> params = new HashMap<>();
            // The uid is the only form field; the audio goes in the "voicerecord" part.
            params.put("uid", uid);

            File file = new File(audioPath);
            if (!file.exists())
                throw new FileNotFoundException("Audio file not found");

            // The fixed filename voicerecord.mp4 is sent with the content type audio/mpeg.
            setCall(client.buildMultipartRequest(params, "voicerecord",
                    "voicerecord.mp4",
                    file,
                    "audio/mpeg",
                    "https://media.messenger.example/v1/media/upload/voicerecord"));
        }

        @Override
        protected String parseResponse(JSONObject response) throws JSONException {
            return response.getString("url");
        }

        @Override
        protected boolean handleApiError(ApiError error) {
            int resId;
            switch (error.getReason()) {
                case "missingArguments":
                    resId = R.string.error_invalid_request;
                    break;
                case "missingFile":
                    resId = R.string.error_file_not_found;
                    break;
                default:
                    return false;
            }
            error.setMessageResourceId(resId);
            return true;
        }

        @Override
        protected void deliverError(ApiError error) {
            ResponseCallback<String> callback = getCallback();
            if (callback != null) {
                callback.onError(error);
            }
        }
    }

    public class VideoUploadTask extends TokenAuthSyncRequest<String> {
        public VideoUploadTask(String uid, String videoPath, ResponseCallback<String> callback) throws FileNotFoundException {
            super(callback);

            Map<String, String> params = new HashMap<>();
            params.put("uid", uid);

            File file = new File(videoPath);
            if (!file.exists())
                throw new FileNotFoundException("Video file not found");

            // Fixed filename video.mp4 with content type video/mp4.
            setCall(client.buildMultipartRequest(params, "video",
                    "video.mp4",
                    file,
                    "video/mp4",
                    "https://media.messenger.example/v1/media/upload/video"));
        }

        @Override
        protected String parseResponse(JSONObject response) throws JSONException {
            return response.getString("url");
        }

        @Override
        protected boolean handleApiError(ApiError error) {
            int resId;
            switch (error.getReason()) {
                case "missingArguments":
                    resId = R.string.error_invalid_request;
                    break;
                case "missingFile":
                    resId = R.string.error_file_not_found;
                    break;
                default:
                    return false;
            }
            error.setMessageResourceId(resId);
            return true;
        }

        @Override
        protected void deliverError(ApiError error) {
            ResponseCallback<String> callback = getCallback();
            if (callback != null) {
                callback.onError(error);
            }
        }
    }

    public class ImageUploadTask extends TokenAuthSyncRequest<String> {
        public ImageUploadTask(String uid, String imagePath, ResponseCallback<String> callback) throws FileNotFoundException {
            super(callback);

            Map<String, String> params = new HashMap<>();
            params.put("uid", uid);

            File file = new File(imagePath);
            if (!file.exists())
                throw new FileNotFoundException("File not found");

            // Fixed filename image.png with content type image/png, independent of the file's real
            // format.
            setCall(client.buildMultipartRequest(params, "image",
                    "image.png",
                    file,
                    "image/png",
                    "https://media.messenger.example/v1/media/upload/image"));
        }

        @Override
        protected String parseResponse(JSONObject response) throws JSONException {
            return response.getString("url");
        }

        @Override
        protected boolean handleApiError(ApiError error) {
            int resId;
            switch (error.getReason()) {
                case "missingArguments":
                    resId = R.string.error_invalid_request;
                    break;
                case "missingFile":
                    resId = R.string.error_could_not_retrieve_image;
                    break;
                default:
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

    private class DuplicateMediaTask extends TokenAuthSyncRequest<List<ForwardItem>> {

        public DuplicateMediaTask(List<String> urls, int numOfCopies, ResponseCallback<List<ForwardItem>> callback) throws JSONException {
            super(callback);
            JSONObject json = new JSONObject();
            // For urls [a, b] and numOfCopies 3, the body is {"numOfCopies":3,"urls":["a","b"]}.
            json.put("numOfCopies", numOfCopies);
            json.put("urls", new JSONArray(urls));
            setCall(client.buildJsonRequest(json, "https://media.messenger.example/v1/media/duplicate"));
        }

        @Override
        protected List<ForwardItem> parseResponse(JSONObject response) throws JSONException {
            // Items are read from data.items, and each element is handed to ForwardItem.parse in
            // order. An empty array yields an empty list, and a missing "data" or "items" key
            // throws JSONException.
            JSONArray forwarded = response.getJSONObject("data").getJSONArray("items");
            List<ForwardItem> items = new ArrayList<>(forwarded.length());
            for (int i = 0; i < forwarded.length(); i++) {
                JSONObject item = forwarded.getJSONObject(i);
                items.add(ForwardItem.parse(item));
            }
            return items;
        }

        @Override
        protected boolean handleApiError(ApiError error) {
            // Only a 400 whose reason equals "missingOrInvalidArguments" gets a message; every
            // other combination returns false unchanged.
            if (error.getCode() != 400) return false;
            if ("missingOrInvalidArguments".equals(error.getReason())) {
                error.setMessageResourceId(R.string.error_missing_arguments);
            } else {
                return false;
            }
            return true;
        }

        @Override
        protected void deliverError(ApiError error) {
            // The callback is null-checked like in the other tasks, so a missing callback drops
            // the error without throwing.
            ResponseCallback<List<ForwardItem>> callback = getCallback();
            if (callback != null) {
                callback.onError(error);
            }
        }
    }
}
