/*
 * Defines the HTTP requests for the step club: joining a game, fetching the current game, fetching
 * history with the abey balance, and submitting steps to a game. Each request builds its call once
 * in its constructor through a shared RequestFactory, turns the JSON response into game models in
 * parseResponse, and passes errors to its callback in deliverError. Status and step submission
 * each come in two forms, one on TokenAuthRequest and one on TokenAuthSyncRequest, with the same
 * endpoint, fields and parsing.
 */
package com.cylevel.youchat.stepclub.model.net;

import android.util.Pair;

import com.cylevel.youchat.R;
import com.cylevel.youchat.api.ApiError;
import com.cylevel.youchat.api.http.RequestFactory;
import com.cylevel.youchat.api.http.ResponseCallback;
import com.cylevel.youchat.api.http.TokenAuthRequest;
import com.cylevel.youchat.api.http.TokenAuthSyncRequest;
import com.cylevel.youchat.stepclub.model.StepClubGame;
import com.cylevel.youchat.util.AppPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smackx.hoxt.packet.HttpMethod;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StepClubApi {
    /**
     * One factory is shared by every request class in this file.
     */
    private static RequestFactory factory = new RequestFactory();

    /**
     * Sends a POST with an empty form to join a game.
     */
    public static class JoinGameRequest extends TokenAuthRequest<StepClubGame> {
        public JoinGameRequest(ResponseCallback<StepClubGame> callback) {
            super(callback);

            String url = "https://api.messenger.example/v2/user/entertainment/stepsclub/join";
            Map<String, String> fields = new HashMap<>();

            setCall(factory.buildFormRequest(fields, HttpMethod.POST, url));
        }

        @Override
        protected StepClubGame parseResponse(JSONObject response) throws JSONException {
            // Any status other than ok yields a null game instead of an error. A missing status
            // key makes getString throw JSONException.
            if ("ok".equals(response.getString("status"))) {
                return StepClubGame.fromJson(response);
            }

            return null;
        }

        /**
         * Returns false for every error, so no message resource is attached before the error is
         * delivered.
         */
        @Override
        protected boolean handleApiError(ApiError apiError) {
            return false;
        }

        @Override
        protected void deliverError(ApiError error) {
            // The callback may be null, in which case the error is dropped.
            ResponseCallback<StepClubGame> callback = getCallback();
            if (callback != null) {
                callback.onError(error);
            }
        }
    }

    /**
     * Fetches past games. The result pairs the parsed games with the abey balance.
     */
    public static final class GetHistoryRequest extends TokenAuthRequest<Pair<List<StepClubGame>, Long>> {
        public GetHistoryRequest(ResponseCallback<Pair<List<StepClubGame>, Long>> callback) {
            super(callback);

            String url = "https://api.messenger.example/v2/user/entertainment/stepsclub/history";
            setCall(factory.buildFormRequest(new HashMap<String, String>(), HttpMethod.GET, url));
        }

        @Override
        protected Pair<List<StepClubGame>, Long> parseResponse(JSONObject response) throws JSONException {
            List<StepClubGame> items = new ArrayList<>();

            JSONObject data = response.getJSONObject("data");
            JSONObject jsHistorySummary = data.getJSONObject("history");

            // The balance is written to AppPreferences while parsing and before the count check,
            // so even an empty history updates it.
            long abeyBalance = jsHistorySummary.getLong("abey_balance");
            AppPreferences.getInstance().setAbeyAmount(abeyBalance);
            int historyCount = jsHistorySummary.getInt("count");

            // With a count of zero the items array is not read and may be absent. For example, a
            // history with count 0 and balance 120 gives an empty list paired with 120.
            if (historyCount == 0) {
                return new Pair<>(items, abeyBalance);
            }

            // The loop follows the array length, not the count field.
            JSONArray jsItems = jsHistorySummary.getJSONArray("items");
            for (int i = 0; i < jsItems.length(); i++) {
                JSONObject jsItem = jsItems.getJSONObject(i);
                items.add(StepClubGame.fromSeenResultsJson(jsItem));
            }

            return new Pair<>(items, abeyBalance);
        }

        @Override
        protected boolean handleApiError(ApiError apiError) {
            return false;
        }

        @Override
        protected void deliverError(ApiError error) {
            ResponseCallback<Pair<List<StepClubGame>, Long>> callback = getCallback();
            if (callback != null) {
                callback.onError(error);
            }
        }
    }

    /**
     * Fetches the current game. The result is null when data.exists is false.
     */
    public static class GetStatusRequest extends TokenAuthSyncRequest<StepClubGame> {
        public GetStatusRequest(ResponseCallback<StepClubGame> callback) {
            super(callback);

            String url = "https://api.messenger.example/v2/user/entertainment/stepsclub";
            setCall(factory.buildFormRequest(new HashMap<String, String>(), HttpMethod.GET, url));
        }

        @Override
        protected StepClubGame parseResponse(JSONObject response) throws JSONException {
            // getJSONObject and getBoolean throw JSONException when data or exists is missing.
            JSONObject data = response.getJSONObject("data");
            boolean clubExists = data.getBoolean("exists");

            if (!clubExists) {
                return null;
            }

            // The whole response, not the data object, is handed to fromJson.
            return StepClubGame.fromJson(response);
        }

        @Override
        protected boolean handleApiError(ApiError apiError) {
            return false;
        }

        @Override
        protected void deliverError(ApiError error) {
            ResponseCallback<StepClubGame> callback = getCallback();
            if (callback != null) {
                callback.onError(error);
            }
        }
    }

    /**
     * Uses the same endpoint, parsing and error handling as GetStatusRequest, but is built on
     * TokenAuthRequest.
     */
    public static class CheckStepClubRequest extends TokenAuthRequest<StepClubGame> {
        public CheckStepClubRequest(ResponseCallback<StepClubGame> callback) {
            super(callback);

            String url = "https://api.messenger.example/v2/user/entertainment/stepsclub";
            setCall(factory.buildFormRequest(new HashMap<String, String>(), HttpMethod.GET, url));
        }

        @Override
        protected StepClubGame parseResponse(JSONObject response) throws JSONException {
            JSONObject data = response.getJSONObject("data");
            boolean clubExists = data.getBoolean("exists");

            if (!clubExists) {
                return null;
            }

            return StepClubGame.fromJson(response);
        }

        @Override
        protected boolean handleApiError(ApiError apiError) {
            return false;
        }

        @Override
        protected void deliverError(ApiError error) {
            ResponseCallback<StepClubGame> callback = getCallback();
            if (callback != null) {
                callback.onError(error);
            }
        }
    }

    /**
     * Posts a step count with the source id and name to games/{gameId}, where gameId is appended
     * to the path as given.
     */
    public static final class SubmitGameStepsRequest extends TokenAuthRequest<StepClubGame> {
        public SubmitGameStepsRequest(String gameId, long steps, String sourceId, String sourceName, ResponseCallback<StepClubGame> callback) {
            super(callback);

            String url = "https://api.messenger.example/v2/user/entertainment/stepsclub/games/" + gameId;

            Map<String, String> fields = new HashMap<>();
            // Steps are sent as a decimal string, so 4500 becomes "4500".
            fields.put("steps", String.valueOf(steps));
            fields.put("source_id", sourceId);
            fields.put("source_name", sourceName);

            setCall(factory.buildFormRequest(fields, HttpMethod.POST, url));
        }

        @Override
        protected StepClubGame parseResponse(JSONObject response) throws JSONException {
            // Unlike the join request, no status check is done before parsing.
            return StepClubGame.fromJson(response);
        }

        @Override
        protected boolean handleApiError(ApiError apiError) {
            // Two error cases get a message resource and return true: 400 with reason
            // missingOrInvalidArguments, and 404 with reason notFound. A 404 with any other reason
            // returns false.
            if (apiError.getCode() == 400 && "missingOrInvalidArguments".equals(apiError.getReason())) {
                apiError.setMessageResourceId(R.string.error_missing_arguments);
                return true;
            }

            if (apiError.getCode() == 404 && "notFound".equals(apiError.getReason())) {
                apiError.setMessageResourceId(R.string.step_club_game_not_found);
                return true;
            }

            return false;
        }

        @Override
        protected void deliverError(ApiError error) {
            ResponseCallback<StepClubGame> callback = getCallback();
            if (callback != null) {
                callback.onError(error);
            }
        }
    }

    /**
     * Uses the same request and error mapping as SubmitGameStepsRequest, but is built on
     * TokenAuthSyncRequest.
     */
    public static final class SubmitStepsRequest extends TokenAuthSyncRequest<StepClubGame> {
        public SubmitStepsRequest(String gameId, long steps, String sourceId, String sourceName, ResponseCallback<StepClubGame> callback) {
            super(callback);

            String url = "https://api.messenger.example/v2/user/entertainment/stepsclub/games/" + gameId;

            Map<String, String> fields = new HashMap<>();
            fields.put("steps", String.valueOf(steps));
            fields.put("source_id", sourceId);
            fields.put("source_name", sourceName);

            setCall(factory.buildFormRequest(fields, HttpMethod.POST, url));
        }

        @Override
        protected StepClubGame parseResponse(JSONObject response) throws JSONException {
            return StepClubGame.fromJson(response);
        }

        @Override
        protected boolean handleApiError(ApiError apiError) {
            if (apiError.getCode() == 400 && "missingOrInvalidArguments".equals(apiError.getReason())) {
                apiError.setMessageResourceId(R.string.error_missing_arguments);
                return true;
            }

            if (apiError.getCode() == 404 && "notFound".equals(apiError.getReason())) {
                apiError.setMessageResourceId(R.string.step_club_game_not_found);
                return true;
            }

            return false;
        }

        @Override
        protected void deliverError(ApiError error) {
            ResponseCallback<StepClubGame> callback = getCallback();
            if (callback != null) {
                callback.onError(error);
            }
        }
    }
}
