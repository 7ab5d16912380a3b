/*
 * Builds the signed, pre-login account calls (token exchange, login, registration, code
 * confirmation and password reset) and turns their JSON replies or server error reasons into typed
 * results. Each nested request type fills a parameter map in its constructor and hands it to the
 * shared RequestSigner, which returns the OkHttp request passed to setCall. On a reply,
 * parseResponse pulls out the needed fields. On an error, handleApiError maps the server's reason
 * string to a string resource and reports whether it recognised it, and deliverError forwards the
 * error to the callback if one is set. authenticate wraps AuthRequest so its outcome comes back as
 * an ApiResult.
 */
package com.cylevel.youchat.api.http;

import android.text.TextUtils;

import com.cylevel.youchat.AppConstants;
import com.cylevel.youchat.R;
import com.cylevel.youchat.api.ApiError;
import com.cylevel.youchat.callback.ApiResult;

import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smackx.hoxt.packet.HttpMethod;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountRequests {
    /**
     * One signer serves every nested request; buildSignedRequest copies each map it is given and
     * stamps its own timestamp, so requests don't share parameter state through it.
     */
    private RequestSigner signer = new RequestSigner();

    /**
     * Exchanges a member id and access token for a session token, which it also installs for later
     * authenticated requests.
     */
    class AuthRequest extends UnauthenticatedSyncRequest<String> {
        AuthRequest(String memberId, String token, ResponseCallback<String> callback) {
            super(callback);

            Map<String, String> params = new HashMap<>();
            params.put("memberId", memberId);
            params.put("accessToken", token);
            // Sent as a signed POST form, so memberId and accessToken go into the signed body
            // together with the key, timestamp and hash the signer adds.
            setCall(signer.buildSignedRequest(params, HttpMethod.POST, "https://api.messenger.example/v2/api/account/auth"));
        }

        @Override
        protected String parseResponse(JSONObject json) throws JSONException {
            String token = json.getString("token");
            // The token is stored in RequestFactory before it is returned, so requests built there
            // afterwards carry it in their Authorization header.
            RequestFactory.setAccessToken(token);
            return token;
        }

        @Override
        boolean handleApiError(ApiError error) {
            int msgId;
            // Only "requestForbidden" is recognised and gets the invalid-request message; any
            // other reason returns false and leaves the error unchanged.
            switch (error.getReason()) {
                case "requestForbidden":
                    msgId = R.string.error_invalid_request;
                    break;

                default:
                    return false;
            }
            error.setMessageResourceId(msgId);
            return true;
        }

        @Override
        void deliverError(ApiError error) {
            // The callback may be null, in which case the error is dropped.
            ResponseCallback<String> c = getCallback();
            if (c != null) {
                c.onError(error);
            }
        }
    }

    /**
     * Runs an AuthRequest and reports its outcome as a value rather than through a callback; the
     * result holds either the new token or the ApiError.
     */
    public ApiResult<String> authenticate(String memberId, String accessToken) {

        // A one-element array is used as a holder because the anonymous callback can only capture
        // effectively final locals but must write the result.
        final ApiResult[] ret = new ApiResult[1];

        new AuthRequest(memberId, accessToken, new ResponseCallback<String>() {

            @Override
            public void onSuccess(String token) {
                ret[0] = new ApiResult<>(token);
            }

            @Override
            public void onError(ApiError error) {
                ret[0] = new ApiResult<>(error);
            }
        }).execute();
        // Returns whatever a callback stored by the time execute() returns; if neither callback
        // has run by then, the result is null.
        return ret[0];
    }

    /**
     * Logs in with a password and one identifier whose form field name depends on the login type,
     * then flattens the reply into a string map.
     */
    public class LoginRequest extends UnauthenticatedRequest<HashMap<String, String>> {

        public LoginRequest(String identifier, LoginType loginType, String password, ResponseCallback<HashMap<String, String>> callback) {
            super(callback);

            String url = AppConstants.AccountEndpoints.loginUrl;

            Map<String, String> params = new HashMap<>();

            String loginParamName;
            // The identifier goes under a single field chosen by type, for example PHONE with
            // "+100" sends phoneNumber=+100 alongside password.
            switch (loginType) {
                case EMAIL:
                    loginParamName = "email";
                    break;
                case PHONE:
                    loginParamName = "phoneNumber";
                    break;
                case MEMBER_ID:
                    loginParamName = "memberId";
                    break;
                default:
                    // Any other login type aborts construction with a SecurityException built from
                    // a new invalid-request ApiError, so no request is created.
                    ApiError error = ApiError.newInvalidRequest();
                    throw new SecurityException(error);
            }
            params.put(loginParamName, identifier);
            params.put("password", password);
            setCall(signer.buildSignedRequest(params, HttpMethod.POST, url));
        }

        @Override
        protected HashMap<String, String> parseResponse(JSONObject json) throws JSONException {
            // Every value is stored as a string; booleans become "true" or "false", and callers
            // must parse them back.
            HashMap<String, String> ret = new HashMap<>(7);

            if (json.has("isNew")) {
                ret.put("isNew", String.valueOf(json.getBoolean("isNew")));
            }
            // hasVCard is always present in the map and defaults to "false" when the reply omits
            // it.
            String exists = json.has("hasVCard") ? String.valueOf(json.getBoolean("hasVCard")) : "false";

            ret.put("hasVCard", exists);

            // accessToken is always present too, as an empty string when the reply has none, so
            // callers can read it without a null check.
            if (json.has("accessToken")) {
                ret.put("accessToken", json.getString("accessToken"));
            } else {
                ret.put("accessToken", "");
            }

            if (json.has("memberId")) {
                ret.put("memberId", json.getString("memberId"));
            }

            // email is normalised to "" when it is missing, empty or the literal text "null";
            // otherwise the server value is kept as is.
            if (!json.has("email") || TextUtils.isEmpty(json.getString("email")) || "null".equals(json.getString("email"))) {
                ret.put("email", "");
            } else {
                ret.put("email", json.getString("email"));
            }

            if (!json.has("phoneNumber") || TextUtils.isEmpty(json.getString("phoneNumber")) || "null".equals(json.getString("phoneNumber"))) {
                ret.put("phoneNumber", "");
            } else {
                ret.put("phoneNumber", json.getString("phoneNumber"));
            }

            // isNew, memberId and pendingConfirmation appear in the map only when the reply
            // contains them.
            if (json.has("pendingConfirmation")) {
                ret.put("pendingConfirmation", String.valueOf(json.getBoolean("pendingConfirmation")));
            }

            // When refInfo is present, both link and ref must be in it; a missing one throws
            // JSONException out of parseResponse.
            if (json.has("refInfo")) {

                JSONObject refInfo = json.getJSONObject("refInfo");
                ret.put("link", refInfo.getString("link"));
                ret.put("ref", refInfo.getString("ref"));
            }

            return ret;
        }

        @Override
        boolean handleApiError(ApiError error) {
            int msgId;
            // Recognised reasons get a message and return true; for example "invalidCredentials"
            // maps to the invalid-credentials message.
            switch (error.getReason()) {
                case "invalidCredentials":
                    msgId = R.string.error_login_invalid_credentials;
                    break;

                case "missingArguments":
                    msgId = R.string.error_missing_arguments;
                    break;

                // Returns directly rather than breaking, with the same effect as the shared path
                // below.
                case "missingEmailAndPhoneNumber":
                    error.setMessageResourceId(R.string.error_missing_email_and_phone);
                    return true;

                // serverError gets a message resource but still returns false, so it is reported
                // as not handled.
                case "serverError":
                    error.setMessageResourceId(R.string.error_internal_server);
                    return false;

                default:
                    return false;
            }
            error.setMessageResourceId(msgId);
            return true;
        }

        @Override
        void deliverError(ApiError error) {
            ResponseCallback<HashMap<String, String>> c = getCallback();
            if (c != null) {
                c.onError(error);
            }
        }
    }

    /**
     * Registers by phone, email or both; null phone, email, referrer id or ref code are left out
     * of the signed form rather than sent empty.
     */
    public class RegisterRequest extends UnauthenticatedRequest<String> {
        public RegisterRequest(String phone, String email, String password, String referrerId, String refCode, ResponseCallback<String> callback) {
            super(callback);
            String url = AppConstants.AccountEndpoints.registerUrl;

            Map<String, String> params = new HashMap<>();

            if (phone != null) {
                params.put("phoneNumber", phone);
            }

            if (email != null) {
                params.put("email", email);
            }

            params.put("password", password);

            if (referrerId != null) {
                params.put("referralId", referrerId);
            }

            if (refCode != null) {
                params.put("ref", refCode);
            }

            setCall(signer.buildSignedRequest(params, HttpMethod.POST, url));
        }

        @Override
        protected String parseResponse(JSONObject json) throws JSONException {
            // The result is the reply's status text, and a reply without it fails parsing with
            // JSONException.
            return json.getString("status");
        }

        @Override
        boolean handleApiError(ApiError error) {
            int msgId;
            // Dispatches on HTTP code first, then reason: 409 with "emailAlreadyTaken" gives the
            // email-taken message and true, 409 with any other reason returns false, and a 400
            // with an unlisted reason drops through to the final false.
            if (error.getCode() == 409) {
                if ("phoneAlreadyTaken".equals(error.getReason())) {
                    msgId = R.string.error_phone_number_already_taken;
                } else if ("emailAlreadyTaken".equals(error.getReason())) {
                    msgId = R.string.error_email_already_taken;
                } else {
                    return false;
                }

                error.setMessageResourceId(msgId);
                return true;

            } else if (error.getCode() == 500 && "unableToSendCode".equals(error.getReason())) {
                error.setMessageResourceId(R.string.error_unable_to_send_confirm_code);
                return true;

            } else if (error.getCode() == 400) {
                if ("referrerNotFound".equals(error.getReason())) {
                    error.setMessageResourceId(R.string.error_referrer_id_not_found);
                    return true;
                } else if ("missingPassword".equals(error.getReason())) {
                    error.setMessageResourceId(R.string.error_missing_password);
                    return true;
                } else if ("invalidReferrerId".equals(error.getReason())) {
                    error.setMessageResourceId(R.string.error_invalid_referrer_id);
                    return true;
                } else if ("invalidEmailAndPhoneNumber".equals(error.getReason())) {
                    error.setMessageResourceId(R.string.forgot_password_email_or_phone_number_invalid);
                    return true;
                }
            }
            return false;
        }

        @Override
        void deliverError(ApiError error) {
            ResponseCallback<String> c = getCallback();
            if (c != null) {
                c.onError(error);
            }
        }
    }

    /**
     * Confirms a code sent to a phone number or email; either contact may be null and is then left
     * out, while the code is always sent.
     */
    public class ConfirmCodeRequest extends UnauthenticatedRequest<String> {
        public ConfirmCodeRequest(String confirmationCode, String phoneNumber, String email, ResponseCallback<String> callback) {
            super(callback);
            String url = AppConstants.AccountEndpoints.confirmUrl;
            Map<String, String> params = new HashMap<>();

            if (phoneNumber != null) {
                params.put("phoneNumber", phoneNumber);
            }

            if (email != null) {
                params.put("email", email);
            }

            params.put("confirmationCode", confirmationCode);
            setCall(signer.buildSignedRequest(params, HttpMethod.POST, url));
        }

        @Override
        protected String parseResponse(JSONObject json) throws JSONException {
            // On success the reply's memberId is the result, for use in later calls such as
            // authenticate.
            return json.getString("memberId");
        }

        @Override
        boolean handleApiError(ApiError error) {
            int msgId;
            if (error.getCode() == 404 && "confirmationCodeNotFound".equals(error.getReason())) {
                msgId = R.string.error_confirmation_code_not_found;
            } else if (error.getCode() == 400 && "missingArguments".equals(error.getReason())) {
                msgId = R.string.error_missing_arguments;
            } else if (error.getCode() == 409 && "emailAlreadyTaken".equals(error.getReason())) {
                msgId = R.string.error_email_already_taken;
            } else if (error.getCode() == 409 && "phoneAlreadyTaken".equals(error.getReason())) {
                msgId = R.string.error_phone_number_already_taken;
            } else if ("serverError".equals(error.getReason())) {
                msgId = R.string.error_internal_server;
            } else {
                return false;
            }
            error.setMessageResourceId(msgId);
            return true;
        }

        @Override
        void deliverError(ApiError error) {
            ResponseCallback<String> c = getCallback();
            if (c != null) {
                c.onError(error);
            }
        }
    }

    /**
     * Asks for a password reset through a signed GET, so the optional email and phone number
     * travel as query parameters alongside the key, timestamp and hash.
     */
    public class ResetPasswordRequest extends UnauthenticatedRequest<String> {
        public ResetPasswordRequest(String email, String phoneNumber, ResponseCallback<String> callback) {
            super(callback);
            Map<String, String> params = new HashMap<>();
            if (email != null) {
                params.put("email", email);
            }
            if (phoneNumber != null) {
                params.put("phoneNumber", phoneNumber);
            }
            setCall(signer.buildSignedRequest(params, HttpMethod.GET, "https://api.messenger.example/v2/api/account/reset-passwd"));
        }

        @Override
        protected String parseResponse(JSONObject json) throws JSONException {
            // The result is the reply's result text.
            return json.getString("result");
        }

        @Override
        boolean handleApiError(ApiError error) {
            int msgId;

            // Both missing-contact reasons share the same phone-cannot-be-empty message and return
            // at once, skipping the shared assignment below.
            switch (error.getReason()) {
                case "missingEmail":
                case "missingPhoneNumber":
                    error.setMessageResourceId(R.string.validation_phone_cannot_be_empty);
                    return true;

                case "invalidEmail":
                    msgId = R.string.validation_email_invalid;
                    break;

                case "invalidPhoneNumber":
                    msgId = R.string.error_invalid_phone_number;
                    break;

                case "memberNotFound":
                    msgId = R.string.error_login_invalid_credentials;
                    break;

                case "invalidResetPasswdRequest":
                    msgId = R.string.error_missing_email_and_phone;
                    break;
                case "invalidOrMissingParameter":
                    msgId = R.string.error_invalid_request;
                    break;

                case "acesseApiError":
                    msgId = R.string.error_adx_internal_server;
                    break;

                case "unableToGetAuthToken":
                    msgId = R.string.error_malforrmed_adx_auth_api_request;
                    break;
                case "malformedAcesseApiResponse":
                    msgId = R.string.error_malformed_adx_api_request;
                    break;
                // Unlisted reasons return false and leave the error's message unset by this
                // method.
                default:
                    return false;
            }
            error.setMessageResourceId(msgId);
            return true;
        }

        @Override
        void deliverError(ApiError error) {
            ResponseCallback<String> c = getCallback();
            if (c != null) {
                c.onError(error);
            }
        }
    }
}
