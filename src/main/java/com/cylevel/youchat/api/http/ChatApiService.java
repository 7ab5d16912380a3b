/*
 * Builds and runs HTTP calls for chat features: push token registration, member lookup and search,
 * reports, contact list download and upload, text translation, client info, referral links, and
 * message and history deletion. Each request is a non-static inner class whose constructor
 * assembles form parameters or a JSON body, passes them to the shared transport to build the call,
 * and stores that call with setCall. Each class also supplies three hooks: parseResponse turns the
 * response JSON into the typed result, handleApiError attaches a string resource to known error
 * reasons, and deliverError forwards errors to the callback when one was given. Three public
 * methods wrap requests built on TokenAuthSyncRequest and turn their callbacks into an ApiResult.
 */
package com.cylevel.youchat.api.http;

import android.util.Log;

import com.cylevel.youchat.HttpMethods;
import com.cylevel.youchat.R;
import com.cylevel.youchat.api.ApiError;
import com.cylevel.youchat.chat.domain.delete.DeleteType;
import com.cylevel.youchat.callback.ApiResult;
import com.cylevel.youchat.callback.ContactInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jivesoftware.smackx.hoxt.packet.HttpMethod;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jxmpp.util.XmppStringUtils;

/**
 * API to manage chat-only specific service requests.
 */
public class ChatApiService {

    /**
     * Single request builder shared by every inner request class. Because those classes are inner
     * (non-static), each one reads it through its enclosing ChatApiService instance.
     */
    private RequestFactory transport = new RequestFactory();

    /**
     * Runs the client info request synchronously and returns its outcome.
     */
    public ApiResult<JSONObject> requestAndroidClientInfo(int buildType) {
        // One-element array, so the anonymous callback can store the outcome in a local that the
        // method then returns. The method returns whatever the callback stored during execute(),
        // or null if neither onError nor onSuccess ran before execute() returned.
        final ApiResult[] result = new ApiResult[1];
        new AndroidClientInfoRequest(buildType, new ResponseCallback<JSONObject>() {
            @Override
            public void onError(ApiError error) {
                result[0] = new ApiResult<>(error);
            }

            @Override
            public void onSuccess(JSONObject response) {
                result[0] = new ApiResult<>(response);
            }
        }).execute();
        return result[0];
    }

    /**
     * Runs the chat history deletion synchronously and returns its outcome.
     */
    public ApiResult<Void> clearChatHistory(String jid) {
        // Same capture pattern as requestAndroidClientInfo. On success the stored ApiResult wraps
        // a null value, because this request parses to Void.
        final ApiResult[] result = new ApiResult[1];
        new DeleteChatHistoryRequest(jid, new ResponseCallback<Void>() {
            @Override
            public void onError(ApiError error) {
                result[0] = new ApiResult<>(error);
            }

            @Override
            public void onSuccess(Void response) {
                result[0] = new ApiResult<>(response);
            }
        }).execute();
        return result[0];
    }

    /**
     * Runs the contacts upload synchronously and returns its outcome.
     */
    public ApiResult<Void> uploadContacts(String deviceId, Set<Map<String, String>> contactList) {
        // Builds the request through UploadContactsAltRequest, whose constructor can already
        // report a JSON failure to this callback before execute() runs. In that case result[0]
        // holds that error and no call was set.
        final ApiResult[] result = new ApiResult[1];
        new UploadContactsAltRequest(deviceId, contactList, new ResponseCallback<Void>() {
            @Override
            public void onError(ApiError error) {
                result[0] = new ApiResult<>(error);
            }

            @Override
            public void onSuccess(Void response) {
                result[0] = new ApiResult<>(response);
            }
        }).execute();
        return result[0];
    }

    /**
     * https://api.messenger.example/v3/user/account/register/pushtoken
     */
    public class RegisterPushTokenPrimaryRequest extends RegisterPushTokenBaseRequest {
        /**
         * Sends the token body to the push-token endpoint with HttpMethods.deleteMethod. Apart
         * from the method, it is identical to RegisterPushTokenAltRequest, which uses
         * HttpMethods.postMethod.
         */
        public RegisterPushTokenPrimaryRequest(String pushToken, ResponseCallback<Void> callback) {
            super(HttpMethods.deleteMethod,
                    "https://api.messenger.example/v3/user/account/register/pushtoken",
                    pushToken, callback);
        }
    }

    /**
     * https://api.messenger.example/v3/user/account/register/pushtoken
     */
    public class RegisterPushTokenAltRequest extends RegisterPushTokenBaseRequest {
        public RegisterPushTokenAltRequest(String pushToken, ResponseCallback<Void> callback) {
            // Same token body and endpoint as RegisterPushTokenPrimaryRequest, sent with
            // HttpMethods.postMethod instead.
            super(HttpMethods.postMethod,
                    "https://api.messenger.example/v3/user/account/register/pushtoken",
                    pushToken, callback);
        }
    }

    /**
     * Sends the FCM push token with the given HTTP method.
     */
    private class RegisterPushTokenBaseRequest extends TokenAuthRequest<Void> {
        /**
         * Builds the body once, in the constructor. The HTTP method and URL come from the
         * subclass, so both variants share the parsing and error mapping below.
         */
        RegisterPushTokenBaseRequest(HttpMethod httpMethod,
                                     String url,
                                     String pushToken,
                                     ResponseCallback<Void> callback) {
            super(callback);

            final JSONObject json = new JSONObject();
            try {
                // Produces a single-entry list: for example, token "abc" gives
                // {"tokens":[{"type":"fcm","token":"abc"}]}.
                json
                        .put("tokens", new JSONArray()
                                .put(new JSONObject()
                                        .put("type", "fcm")
                                        .put("token", pushToken)));
            } catch (JSONException exception) {
                // A put failure is rethrown unchecked, so it escapes the constructor instead of
                // reaching the callback, and no call is set.
                throw new RuntimeException("Unexpected JSONObject.put() error", exception);
            }

            // buildJsonRequestWithMethod is used rather than buildJsonRequest because the method
            // varies per subclass.
            setCall(transport.buildJsonRequestWithMethod(json, httpMethod, url));
        }

        /**
         * Reads "status" only so that a response lacking it throws JSONException out of this
         * method. The value is discarded and the result is always null.
         */
        @Override
        protected Void parseResponse(JSONObject response) throws JSONException {
            response.getString("status"); // don't care about the result

            return null;
        }

        /**
         * Only "missingOrInvalidArguments" gets a message resource; every other reason returns
         * false and leaves the error unchanged. The reason must not be null, since a switch on a
         * null string throws NullPointerException.
         */
        @Override
        protected boolean handleApiError(ApiError error) {
            int errorMsgId;

            switch (error.getReason()) {
                case "missingOrInvalidArguments":
                    errorMsgId = R.string.error_invalid_request;
                    break;
                default:
                    return false;
            }

            error.setMessageResourceId(errorMsgId);

            return true;
        }

        /**
         * The error is dropped without notice when no callback was given.
         */
        @Override
        protected void deliverError(ApiError error) {
            final ResponseCallback<Void> resp = getCallback();
            if (resp != null) {
                resp.onError(error);
            }
        }
    }

    /**
     * https://api.messenger.example/v2/user/account/find/messenger
     */
    public class FindMemberRequest extends TokenAuthRequest<String> {
        /**
         * Looks up one member by id, sent as the single GET form parameter "memberId".
         */
        public FindMemberRequest(String id, ResponseCallback<String> callback) {
            super(callback);
            final HashMap<String, String> params = new HashMap<String, String>();
            params.put("memberId", id);
            setCall(transport.buildFormRequest(params, HttpMethod.GET,
                    "https://api.messenger.example/v2/user/account/find/messenger"));
        }

        /**
         * Expects {"roster":{"user":...}} and returns the user string. A missing object or field
         * throws JSONException.
         */
        @Override
        protected String parseResponse(JSONObject response) throws JSONException {
            final JSONObject roster = response.getJSONObject("roster");
            return roster.getString("user");
        }

        @Override
        protected void deliverError(ApiError error) {
            final ResponseCallback<String> resp = getCallback();
            if (resp != null) {
                resp.onError(error);
            }
        }

        /**
         * Maps only "memberNotFound" to a message; other reasons return false.
         */
        @Override
        protected boolean handleApiError(ApiError error) {
            int errorMsgId;

            switch (error.getReason()) {
                case "memberNotFound":
                    errorMsgId = R.string.error_member_not_found;
                    break;
                default:
                    return false;
            }

            error.setMessageResourceId(errorMsgId);

            return true;
        }
    }

    /**
     * https://api.messenger.example/v2/user/account/find/partner
     */
    public class FindPartnerMemberRequest extends TokenAuthRequest<HashMap<String, String>> {
        /**
         * Each of the three criteria is optional. A value that is null or the literal text "null"
         * is left out of the form, so the request may carry any subset of them, including none.
         */
        public FindPartnerMemberRequest(String memberId,
                                        String email,
                                        String phoneNumber,
                                        ResponseCallback<HashMap<String, String>> callback) {
            super(callback);

            final HashMap<String, String> params = new HashMap<String, String>();
            // Example: memberId "123", email null and phoneNumber "null" give params
            // {memberid=123}. The key here is lowercase "memberid", unlike "memberId" in
            // FindMemberRequest.
            if (!(null == memberId || memberId.equals("null"))) {
                params.put("memberid", memberId);
            }

            if (!(null == email || email.equals("null"))) {
                params.put("email", email);
            }

            if (!(null == phoneNumber || phoneNumber.equals("null"))) {
                params.put("phoneNumber", phoneNumber);
            }

            setCall(transport.buildFormRequest(params, HttpMethod.GET,
                    "https://api.messenger.example/v2/user/account/find/partner"));
        }

        /**
         * Only the first entry of "items" is read, and any further matches are ignored.
         */
        @Override
        protected HashMap<String, String> parseResponse(JSONObject response) throws JSONException {
            final HashMap<String, String> retval = new HashMap<String, String>(2);
            JSONArray items = response.getJSONArray("items");

            // An empty items array yields an empty map, so callers must check for the keys rather
            // than assume them. A first item lacking firstName or lastName throws JSONException.
            if (items.length() > 0) {
                JSONObject userJson = items.getJSONObject(0);
                retval.put("firstName", userJson.getString("firstName"));
                retval.put("lastName", userJson.getString("lastName"));
            }

            return retval;
        }

        @Override
        protected void deliverError(ApiError error) {
            final ResponseCallback<HashMap<String, String>> resp = getCallback();
            if (resp != null) {
                resp.onError(error);
            }
        }

        /**
         * Five known reasons map to validation or search messages; any other reason returns false.
         */
        @Override
        protected boolean handleApiError(ApiError error) {
            int errorMsgId;

            switch (error.getReason()) {
                case "invalidPhoneNumber":
                    errorMsgId = R.string.error_invalid_phone_number;
                    break;
                case "memberIdMustContainOnlyDigits":
                    errorMsgId = R.string.validation_member_id_digits_only;
                    break;
                case "invalidEmail":
                    errorMsgId = R.string.validation_email_invalid;
                    break;
                case "missingSearchCriteria":
                    errorMsgId = R.string.error_search_missing_search_string;
                    break;
                case "invalidAcesseFindRequest":
                    errorMsgId = R.string.error_malformed_adx_api_request;
                    break;
                default:
                    return false;
            }

            error.setMessageResourceId(errorMsgId);

            return true;
        }
    }

    /**
     * https://api.messenger.example/v2/user/account/find/messenger/search
     */
    public class SearchUsersRequest extends TokenAuthRequest<List<HashMap<String, String>>> {
        /**
         * Sends the free-text query as the GET form parameter "searchString".
         */
        public SearchUsersRequest(String searchString,
                                  ResponseCallback<List<HashMap<String, String>>> callback) {
            super(callback);
            final HashMap<String, String> params = new HashMap<String, String>();
            params.put("searchString", searchString);
            setCall(transport.buildFormRequest(params, HttpMethod.GET,
                    "https://api.messenger.example/v2/user/account/find/messenger/search"));
        }

        /**
         * Returns one map per entry of "users", in array order, each with the keys "user" and
         * "nick". A missing field on any entry throws and aborts the whole list.
         */
        @Override
        protected List<HashMap<String, String>> parseResponse(JSONObject response)
                throws JSONException {
            final JSONArray users = response.getJSONArray("users");

            final List<HashMap<String, String>> list = new ArrayList<>(users.length());

            for (int i = 0; i < users.length(); i++) {
                final JSONObject userJson = users.getJSONObject(i);
                String user = userJson.getString("user");

                // A user that is not a bare jid is completed with the XMPP domain, and a bare jid
                // is kept as returned.
                if (!XmppStringUtils.isBareJid(user)) {
                    // For example, a returned "alice" is stored as "alice@youchat".
                    user = XmppStringUtils.completeJidFrom(user, "youchat");
                }

                final HashMap<String, String> map = new HashMap<String, String>();
                map.put("user", user);
                map.put("nick", userJson.getString("nick"));

                list.add(map);
            }

            return list;
        }

        @Override
        protected void deliverError(ApiError error) {
            final ResponseCallback<List<HashMap<String, String>>> resp = getCallback();
            if (resp != null) {
                resp.onError(error);
            }
        }

        /**
         * "missingArguments" and "memberNotFound" get messages; anything else returns false.
         */
        @Override
        protected boolean handleApiError(ApiError error) {
            int errorMsgId;

            switch (error.getReason()) {
                case "missingArguments":
                    errorMsgId = R.string.error_search_missing_search_string;
                    break;

                case "memberNotFound":
                    errorMsgId = R.string.error_member_not_found;
                    break;

                default:
                    return false;
            }

            error.setMessageResourceId(errorMsgId);

            return true;
        }
    }

    /**
     * https://api.messenger.example/v2/user/account/report
     */
    public class ReportRequest extends TokenAuthRequest<Void> {
        /**
         * The constructor declares JSONException, so a put failure here propagates to the code
         * creating the request rather than to the callback.
         */
        public ReportRequest(String chatId,
                             String userId,
                             String message,
                             ResponseCallback<Void> callback) throws JSONException {
            super(callback);

            final JSONObject json = new JSONObject();
            // Null arguments are sent as empty strings, so all three keys are always present in
            // the body.
            json
                    .put("message", (null == message ? "" : message))
                    .put("chatid", (null == chatId ? "" : chatId))
                    .put("userid", (null == userId ? "" : userId));

            setCall(transport.buildJsonRequest(json,
                    "https://api.messenger.example/v2/user/account/report"));
        }

        @Override
        protected Void parseResponse(JSONObject response) throws JSONException {
            response.getString("status"); // don't care about the result

            return null;
        }

        /**
         * Maps only "missingMemberId", to the missing contact id message.
         */
        @Override
        protected boolean handleApiError(ApiError error) {
            int errorMsgId;

            switch (error.getReason()) {
                case "missingMemberId":
                    errorMsgId = R.string.error_missing_contact_id;
                    break;
                default:
                    return false;
            }

            error.setMessageResourceId(errorMsgId);

            return true;
        }

        @Override
        protected void deliverError(ApiError error) {
            final ResponseCallback<Void> resp = getCallback();
            if (resp != null) {
                resp.onError(error);
            }
        }
    }

    /**
     * https://api.messenger.example/v2/user/account/contacts
     */
    public class ContactsListRequest extends TokenAuthRequest<List<ContactInfo>> {
        /**
         * Sends a GET with an empty parameter map, so the request carries no filters.
         */
        public ContactsListRequest(ResponseCallback<List<ContactInfo>> callback) {
            super(callback);

            HashMap<String, String> params = new HashMap<>();
            setCall(transport.buildFormRequest(params,
                    HttpMethod.GET,
                    "https://api.messenger.example/v2/user/account/contacts"));
        }

        @Override
        protected List<ContactInfo> parseResponse(JSONObject response) throws JSONException {
            // A missing "rosters" array throws and fails the whole parse.
            final JSONArray rosters = response.getJSONArray("rosters");

            final List<ContactInfo> contactList = new ArrayList<>(rosters.length());

            for (int i = 0; i < rosters.length(); i++) {
                // A roster item that ContactInfo cannot parse is logged and skipped, so the
                // returned list may be shorter than the array. The remaining items keep their
                // order.
                try {
                    contactList.add(new ContactInfo(rosters.getJSONObject(i)));
                } catch (JSONException exception) {
                    Log.e("HTTP_API_PRIVATE", "Error parsing roster item", exception);
                }
            }

            return contactList;
        }

        @Override
        protected void deliverError(ApiError error) {
            final ResponseCallback<List<ContactInfo>> resp = getCallback();
            if (resp != null) {
                resp.onError(error);
            }
        }

        /**
         * No reason is mapped to a message, so every error returns false.
         */
        @Override
        protected boolean handleApiError(ApiError error) {
            return false;
        }
    }

    /**
     * https://api.messenger.example/v2/user/account/contacts POST
     */
    public class UploadContactsRequest extends TokenAuthRequest<Void> {
        /**
         * Builds the body {"contacts":[...],"deviceId":...}. Each map in the set becomes one
         * object with its entries copied as string fields, in the set's iteration order.
         */
        public UploadContactsRequest(String deviceId,
                                     Set<Map<String, String>> contactList,
                                     ResponseCallback<Void> callback) {
            super(callback);

            try {
                JSONObject json = new JSONObject();
                final JSONArray contacts = new JSONArray();

                Iterator<Map<String, String>> iterator = contactList.iterator();
                while (iterator.hasNext()) {
                    Map<String, String> item = iterator.next();
                    final JSONObject contact = new JSONObject();

                    for (Map.Entry<String, String> field : item.entrySet()) {
                        try {
                            // A field whose put fails is logged and left out, and the rest of that
                            // contact is still sent.
                            contact.put(field.getKey(), field.getValue());
                        } catch (JSONException exception) {
                            Log.e("HTTP_API_PRIVATE", "Conversion contact to JSON failed",
                                    exception);
                        }
                    }
                    contacts.put(contact);
                }

                json.put("contacts", contacts);
                json.put("deviceId", deviceId);

                setCall(transport.buildJsonRequest(json,
                        "https://api.messenger.example/v2/user/account/contacts"));
            } catch (JSONException exception) {
                // Failures of the outer puts go straight to the given callback with code 400 and
                // the exception message. This happens during construction, before execute, and
                // setCall is skipped, so no call is built.
                callback.onError(new ApiError(400, exception.getMessage()));
            }
        }

        @Override
        protected Void parseResponse(JSONObject response) throws JSONException {
            response.getString("status"); // don't care about the result

            return null;
        }

        /**
         * "missingDeviceId" reuses the missing contact id message.
         */
        @Override
        protected boolean handleApiError(ApiError error) {
            int errorMsgId;

            switch (error.getReason()) {
                case "missingContactList":
                    errorMsgId = R.string.error_missing_contact_list;
                    break;
                case "missingDeviceId":
                    errorMsgId = R.string.error_missing_contact_id;
                    break;
                default:
                    return false;
            }

            error.setMessageResourceId(errorMsgId);

            return true;
        }

        @Override
        protected void deliverError(ApiError error) {
            final ResponseCallback<Void> resp = getCallback();
            if (resp != null) {
                resp.onError(error);
            }
        }
    }

    /**
     * https://api.messenger.example/v2/user/account/contacts POST
     * Same request as UploadContactsRequest, but based on TokenAuthSyncRequest
     */
    public class UploadContactsAltRequest extends TokenAuthSyncRequest<Void> {
        /**
         * Builds the body exactly as UploadContactsRequest does; only the base class differs. This
         * is the class uploadContacts uses.
         */
        public UploadContactsAltRequest(String deviceId,
                                        Set<Map<String, String>> contactList,
                                        ResponseCallback<Void> callback) {
            super(callback);

            try {
                JSONObject json = new JSONObject();
                final JSONArray contacts = new JSONArray();

                Iterator<Map<String, String>> iterator = contactList.iterator();
                while (iterator.hasNext()) {
                    Map<String, String> item = iterator.next();
                    final JSONObject contact = new JSONObject();

                    for (Map.Entry<String, String> field : item.entrySet()) {
                        try {
                            contact.put(field.getKey(), field.getValue());
                        } catch (JSONException exception) {
                            Log.e("HTTP_API_PRIVATE", "Conversion contact to JSON failed",
                                    exception);
                        }
                    }
                    contacts.put(contact);
                }

                json.put("contacts", contacts);
                json.put("deviceId", deviceId);

                setCall(transport.buildJsonRequest(json,
                        "https://api.messenger.example/v2/user/account/contacts"));
            } catch (JSONException exception) {
                // As in UploadContactsRequest, an outer put failure reaches the callback during
                // construction and no call is set. Through uploadContacts, this fills result[0]
                // before execute() runs.
                callback.onError(new ApiError(400, exception.getMessage()));
            }
        }

        @Override
        protected Void parseResponse(JSONObject response) throws JSONException {
            response.getString("status"); // don't care about the result

            return null;
        }

        @Override
        protected boolean handleApiError(ApiError error) {
            int errorMsgId;

            switch (error.getReason()) {
                case "missingContactList":
                    errorMsgId = R.string.error_missing_contact_list;
                    break;
                case "missingDeviceId":
                    errorMsgId = R.string.error_missing_contact_id;
                    break;
                default:
                    return false;
            }

            error.setMessageResourceId(errorMsgId);

            return true;
        }

        @Override
        protected void deliverError(ApiError error) {
            final ResponseCallback<Void> resp = getCallback();
            if (resp != null) {
                resp.onError(error);
            }
        }
    }


    /**
     * https://api.messenger.example/v2/user/services/translation
     */
    public class TranslationRequest extends TokenAuthRequest<Map<String, String>> {
        /**
         * Sends the text and the target "to" as POST form parameters.
         */
        public TranslationRequest(String text,
                                  String to,
                                  ResponseCallback<Map<String, String>> callback) {
            super(callback);

            String url = "https://api.messenger.example/v2/user/services/translation";
            HttpMethod method = HttpMethod.POST;
            // Capacity 1 is only an initial size; the map grows to hold both entries.
            final HashMap<String, String> params = new HashMap<>(1);
            params.put("text", text);
            params.put("to", to);

            setCall(transport.buildFormRequest(params, method, url));
        }

        /**
         * Expects {"data":{"translation":{"text":...,"to":...}}} and copies the two strings into a
         * new map under the same keys. Any missing level throws JSONException.
         */
        @Override
        protected Map<String, String> parseResponse(JSONObject response) throws JSONException {
            final JSONObject data = response.getJSONObject("data");
            final HashMap<String, String> map = new HashMap<>();
            final JSONObject translation = data.getJSONObject("translation");
            final String translatedText = translation.getString("text");
            final String translationTarget = translation.getString("to");

            map.put("text", translatedText);
            map.put("to", translationTarget);

            return map;
        }

        @Override
        protected void deliverError(ApiError error) {
            final ResponseCallback<Map<String, String>> resp = getCallback();
            if (resp != null) {
                resp.onError(error);
            }
        }

        /**
         * Only a 400 with reason "missingArguments" gets a message; the same reason with any other
         * code is left unhandled. The reason must not be null here, since equals is called on it.
         */
        @Override
        protected boolean handleApiError(ApiError error) {
            boolean handled;

            if (error.getCode() == 400 && error.getReason().equals("missingArguments")) {
                error.setMessageResourceId(R.string.error_missing_arguments);
                handled = true;

            } else {
                handled = false;
            }

            return handled;
        }
    }

    /**
     * https://api.messenger.example/v2/user/client/android
     * Retrieves the client information for the given build type.
     */
    public class AndroidClientInfoRequest extends TokenAuthSyncRequest<JSONObject> {
        /**
         * Sends the build type as a GET parameter in decimal text, so 3 becomes "3".
         */
        public AndroidClientInfoRequest(int buildType, ResponseCallback<JSONObject> callback) {
            super(callback);

            String url = "https://api.messenger.example/v2/user/client/android";
            HttpMethod method = HttpMethod.GET;
            final HashMap<String, String> params = new HashMap<>();

            params.put("buildType", String.valueOf(buildType));

            setCall(transport.buildFormRequest(params, method, url));
        }

        /**
         * Returns the whole response object as is. It calls extractClientInfo but does not use
         * that return value, and it never throws JSONException, so any JSON object passes.
         */
        @Override
        protected JSONObject parseResponse(JSONObject response) {
            extractClientInfo(response);
            return response;
        }

        /**
         * Protected, so a subclass may override it; here it returns its argument unchanged.
         */
        protected JSONObject extractClientInfo(JSONObject response) {
            return response;
        }

        @Override
        protected void deliverError(ApiError error) {
            final ResponseCallback<JSONObject> resp = getCallback();
            if (resp != null) {
                resp.onError(error);
            }
        }

        /**
         * "invalidBuildType" gets the generic invalid request message whatever the status code.
         */
        @Override
        protected boolean handleApiError(ApiError error) {
            boolean handled;

            if (error.getReason().equals("invalidBuildType")) {
                error.setMessageResourceId(R.string.error_invalid_request);
                handled = true;

            } else {
                handled = false;
            }

            return handled;
        }
    }

    /**
     * Request the current referral link ref code for the user.
     * <p>
     * https://api.messenger.example/v2/user/account/referral/link
     * </p>
     */
    public class ReferralLinkRequest extends TokenAuthRequest<Map<String, String>> {
        /**
         * Sends a GET with an empty parameter map, so nothing identifying the user is in the form
         * itself.
         */
        public ReferralLinkRequest(ResponseCallback<Map<String, String>> callback) {
            super(callback);

            String url = "https://api.messenger.example/v2/user/account/referral/link";
            HttpMethod method = HttpMethod.GET;
            final HashMap<String, String> params = new HashMap<>();

            setCall(transport.buildFormRequest(params, method, url));
        }

        /**
         * Returns a map with "ref" and "link" taken from the "data" object. Either field missing
         * throws JSONException.
         */
        @Override
        protected Map<String, String> parseResponse(JSONObject response) throws JSONException {
            final JSONObject data = response.getJSONObject("data");
            final String refCode = data.getString("ref");
            final String refLink = data.getString("link");
            final Map<String, String> map = new HashMap<String, String>();

            map.put("ref", refCode);
            map.put("link", refLink);

            return map;
        }

        @Override
        protected void deliverError(ApiError error) {
            final ResponseCallback<Map<String, String>> resp = getCallback();
            if (resp != null) {
                resp.onError(error);
            }
        }

        /**
         * No error reason is mapped, so every error returns false.
         */
        @Override
        protected boolean handleApiError(ApiError error) {
            return false;
        }
    }

    /**
     * https://api.messenger.example/v2/user/account/chat/messages
     */
    public class DeleteMessagesRequest extends TokenAuthSyncRequest<Boolean> {
        /**
         * The stanza id is always sent as "uid", while jid is read only for WITH_PRIVILEGE.
         */
        public DeleteMessagesRequest(String jid,
                                     String stanzaId,
                                     DeleteType type,
                                     ResponseCallback<Boolean> callback) {
            super(callback);

            HttpMethod method = HttpMethod.DELETE;
            String url = "https://api.messenger.example/v2/user/account/chat/messages";
            HashMap<String, String> params = new HashMap<>();
            params.put("uid", stanzaId);

            // PRIVATE_MY sends kind "for_me". WITH_PRIVILEGE and every other type send "everyone",
            // and only WITH_PRIVILEGE adds "fromMuc".
            switch (type) {
                case PRIVATE_MY:
                    params.put("kind", "for_me");
                    break;

                case WITH_PRIVILEGE:
                    // A bare jid sends its localpart (the room name) instead of the raw jid.
                    if (XmppStringUtils.isBareJid(jid)) {
                        // For example, "lobby@rooms" sends "lobby".
                        params.put("fromMuc", XmppStringUtils.parseLocalpart(jid));
                    } else {
                        params.put("fromMuc", jid);
                    }

                    params.put("kind", "everyone");
                    break;

                default:
                    params.put("kind", "everyone");
                    break;
            }

            setCall(transport.buildFormRequest(params, method, url));
        }

        /**
         * Any successful response maps to true without reading the body.
         */
        @Override
        protected Boolean parseResponse(JSONObject response) {
            return true;
        }

        @Override
        protected void deliverError(ApiError error) {
            final ResponseCallback<Boolean> resp = getCallback();
            if (resp != null) {
                resp.onError(error);
            }
        }

        /**
         * Compares with the constant first, so a null reason just returns false. Only a 400 with
         * "missingOrInvalidArguments" gets a message.
         */
        @Override
        protected boolean handleApiError(ApiError error) {
            boolean handled;

            if (error.getCode() == 400 && ("missingOrInvalidArguments".equals(error.getReason()))) {
                error.setMessageResourceId(R.string.error_missing_arguments);
                handled = true;

            } else {
                handled = false;
            }

            return handled;
        }
    }

    /**
     * https://api.messenger.example/v2/user/account/chat/history
     * Clear the chat history with the given contact.
     */
    private class DeleteChatHistoryRequest extends TokenAuthSyncRequest<Void> {

        /**
         * Because the class is private, it is built only by clearChatHistory. It sends the contact
         * jid as the "with" parameter of a DELETE.
         */
        public DeleteChatHistoryRequest(String jid, ResponseCallback<Void> callback) {
            super(callback);
            final HashMap<String, String> params = new HashMap<String, String>();
            params.put("with", jid);
            HttpMethod method = HttpMethod.DELETE;
            setCall(transport.buildFormRequest(params,
                    method,
                    "https://api.messenger.example/v2/user/account/chat/history"));
        }

        /**
         * The body is not read, and success yields null.
         */
        @Override
        protected Void parseResponse(JSONObject response) {
            return null;
        }

        @Override
        protected boolean handleApiError(ApiError error) {
            // Starts as handled and is cleared in the else branch, so only a 400 with
            // "missingArguments" returns true.
            boolean handled = true;

            if (error.getCode() == 400 && "missingArguments".equals(error.getReason())) {
                error.setMessageResourceId(R.string.error_missing_arguments);

            } else {
                handled = false;
            }

            return handled;
        }

        @Override
        protected void deliverError(ApiError error) {
            final ResponseCallback<Void> resp = getCallback();
            if (resp != null) {
                resp.onError(error);
            }
        }
    }
}
