package com.cylevel.youchat.support.model;

import com.cylevel.youchat.R;
import com.cylevel.youchat.api.ApiError;
import com.cylevel.youchat.api.http.RequestFactory;
import com.cylevel.youchat.api.http.ResponseCallback;
import com.cylevel.youchat.api.http.TokenAuthRequest;
import com.cylevel.youchat.api.http.TokenAuthSyncRequest;
import com.cylevel.youchat.util.StringUtils;
import com.squareup.okhttp.Request;

import io.realm.Sort;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smackx.hoxt.packet.HttpMethod;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SupportApi {
    private static RequestFactory httpClient = new RequestFactory();

    public static class MarkTicketsUnread extends TokenAuthRequest<Void> {
        /**
         * @param tickets IDs of the tickets to mark as unread
         */
        protected MarkTicketsUnread(String tickets, ResponseCallback<Void> callback) {
            super(callback);

            final Map args = new HashMap();
            args.put("tickets", '[' + tickets + ']');
            // the built request is not assigned to this request
            httpClient.buildFormRequest(args, HttpMethod.PUT, "https://api.messenger.example/v2/user/account/support/tickets/unread");
        }

        @Override
        protected Void parseResponse(JSONObject response) {
            return null;
        }

        @Override
        protected boolean handleApiError(ApiError apiError) {
            switch (apiError.getReason()) {
                case "invalidRequest":
                    apiError.setMessageResourceId(R.string.error_malformed_adx_api_request);
                    return true;
                case "memberOrTicketNotFound":
                    apiError.setMessageResourceId(R.string.error_member_or_ticket_not_found);
                    return true;
                case "ticketsNotSet":
                    apiError.setMessageResourceId(R.string.error_missing_arguments);
                    return true;
                case "malformedResponse":
                    apiError.setMessageResourceId(R.string.error_malformed_adx_api_request);
                    return true;
                case "acesseApiError":
                    apiError.setMessageResourceId(R.string.error_malformed_adx_api_request);
                    return true;
            }
            return false;
        }

        @Override
        protected void deliverError(ApiError apiError) {
            final ResponseCallback<Void> callback = getCallback();
            if (callback != null) {
                callback.onError(apiError);
            }
        }
    }

    public static class MarkTicketsRead extends TokenAuthRequest<Void> {
        /**
         * @param tickets IDs of the tickets to mark as read
         */
        protected MarkTicketsRead(String tickets, ResponseCallback<Void> callback) {
            super(callback);

            final Map args = new HashMap();
            args.put("tickets", '[' + tickets + ']');
            Request call = httpClient.buildFormRequest(args, HttpMethod.PUT, "https://api.messenger.example/v2/user/account/support/tickets/read");
            setCall(call);
        }

        @Override
        protected Void parseResponse(JSONObject response) {
            return null;
        }

        @Override
        protected boolean handleApiError(ApiError apiError) {
            switch (apiError.getReason()) {
                case "invalidRequest":
                    apiError.setMessageResourceId(R.string.error_malformed_adx_api_request);
                    return true;
                case "memberOrTicketNotFound":
                    apiError.setMessageResourceId(R.string.error_member_or_ticket_not_found);
                    return true;
                case "ticketsNotSet":
                    apiError.setMessageResourceId(R.string.error_missing_arguments);
                    return true;
                case "malformedResponse":
                    apiError.setMessageResourceId(R.string.error_malformed_adx_api_request);
                    return true;
                case "acesseApiError":
                    apiError.setMessageResourceId(R.string.error_malformed_adx_api_request);
                    return true;
            }
            return false;
        }

        @Override
        protected void deliverError(ApiError apiError) {
            final ResponseCallback<Void> callback = getCallback();
            if (callback != null) {
                callback.onError(apiError);
            }
        }
    }

    public static class SendTicketMessage extends TokenAuthSyncRequest<SupportTicketMessage> {
        private SupportTicketMessage message;

        protected SendTicketMessage(String ticketId,
                                    SupportTicketMessage message,
                                    ResponseCallback<SupportTicketMessage> callback) {
            super(callback);
            this.message = message;

            final String url = "https://api.messenger.example/v2/user/account/support/tickets/" + ticketId + "/messages";
            final Map<String, String> params = new HashMap<>();
            params.put("message", message.getMessage());
            params.put("uuid", message.getMessageId());

            final Request call;
            if (StringUtils.isEmpty(message.getAttachment())) {
                call = httpClient.buildFormRequest(params, HttpMethod.POST, url);
            } else {
                final File image = new File(message.getAttachment());
                params.put("mimeType", "image/png");

                call = httpClient.buildMultipartRequest(params, "image", "image", image, "image/png", url);
            }
            setCall(call);
        }

        @Override
        protected SupportTicketMessage parseResponse(JSONObject response) throws JSONException {
            final JSONObject obj = response.getJSONObject("message");
            message.updateFromJson(obj);
            return message;
        }

        @Override
        protected boolean handleApiError(ApiError apiError) {
            switch (apiError.getReason()) {
                case "invalidRequest":
                    apiError.setMessageResourceId(R.string.error_malformed_adx_api_request);
                    return true;
                case "memberOrTicketNotFound":
                    apiError.setMessageResourceId(R.string.error_member_or_ticket_not_found);
                    return true;
                case "missingArguments":
                    apiError.setMessageResourceId(R.string.error_missing_arguments);
                    return true;
                case "malformedResponse":
                    apiError.setMessageResourceId(R.string.error_malformed_adx_api_request);
                    return true;
                case "acesseApiError":
                    apiError.setMessageResourceId(R.string.error_malformed_adx_api_request);
                    return true;
                case "alreadyExist":
                    apiError.setMessageResourceId(R.string.error_ticket_already_exists);
                    return true;
            }
            return false;
        }

        @Override
        protected void deliverError(ApiError apiError) {
            final ResponseCallback<SupportTicketMessage> callback = getCallback();
            if (callback != null) {
                callback.onError(apiError);
            }
        }
    }

    public static class TicketMessagesRequest extends TokenAuthRequest<List<SupportTicketMessage>> {

        /**
         * @param ticketId   ticket ID
         * @param limit      number of messages to retrieve
         * @param lastUpdate post date filter for the messages, may be null
         * @param sort       sort order of the messages by date
         */
        protected TicketMessagesRequest(String ticketId,
                                        int limit,
                                        String lastUpdate,
                                        Sort sort,
                                        ResponseCallback<List<SupportTicketMessage>> callback) {
            super(callback);

            final String url = "https://api.messenger.example/v2/user/account/support/tickets/" + ticketId + "/messages";
            String key;
            final Map<String, String> params = new HashMap<>();
            if (lastUpdate != null) {
                key = "filter_date_date_post";
                params.put(key, lastUpdate);
            }
            params.put("sort_field", "date");

            if (sort == Sort.DESCENDING) {
                key = "sort";
                params.put(key, "DESC");
            } else if (sort == Sort.ASCENDING) {
                key = "sort";
                params.put(key, "ASC");
            }
            params.put("limit", String.valueOf(limit));

            final Request call = httpClient.buildFormRequest(params, HttpMethod.GET, url);
            setCall(call);
        }

        @Override
        protected List<SupportTicketMessage> parseResponse(JSONObject response) throws JSONException {
            final JSONArray jsonMessages = response.getJSONArray("messages");
            final List<SupportTicketMessage> messages = new ArrayList<>(jsonMessages.length());

            for (int i = 0; i < jsonMessages.length(); i++) {
                messages.add(SupportTicketMessage.fromJson(jsonMessages.getJSONObject(i)));
            }
            return messages;
        }

        @Override
        protected boolean handleApiError(ApiError apiError) {
            switch (apiError.getReason()) {
                case "invalidRequest":
                    apiError.setMessageResourceId(R.string.error_malformed_adx_api_request);
                    return true;
                case "memberOrTicketNotFound":
                    apiError.setMessageResourceId(R.string.error_member_or_ticket_not_found);
                    return true;
                case "missingArguments":
                    apiError.setMessageResourceId(R.string.error_missing_arguments);
                    return true;
                case "malformedResponse":
                    apiError.setMessageResourceId(R.string.error_malformed_adx_api_request);
                    return true;
                case "acesseApiError":
                    apiError.setMessageResourceId(R.string.error_malformed_adx_api_request);
                    return true;
            }
            return false;
        }

        @Override
        protected void deliverError(ApiError apiError) {
            final ResponseCallback<List<SupportTicketMessage>> callback = getCallback();
            if (callback != null) {
                callback.onError(apiError);
            }
        }
    }

    public static class CreateTicket extends TokenAuthSyncRequest<Ticket> {
        private Ticket ticket;

        protected CreateTicket(Ticket ticket,
                               ResponseCallback<Ticket> callback) {
            super(callback);
            this.ticket = ticket;

            final String url = "https://api.messenger.example/v2/user/account/support/tickets";

            final Map<String, String> params = new HashMap<>();
            params.put("subject", ticket.getSubject());

            final SupportTicketMessage m = ticket.getMessages().get(0);
            params.put("message", m.getMessage());
            params.put("uuid", ticket.getTicketId());
            params.put("language", ticket.getLanguage().getId());

            final Request call;
            if (StringUtils.isEmpty(m.getAttachment())) {
                call = httpClient.buildFormRequest(params, HttpMethod.POST, url);

            } else {
                final File image = new File(m.getAttachment());
                params.put("mimeType", "image/png");

                call = httpClient.buildMultipartRequest(params, "image", "image", image, "image/png", url);
            }
            setCall(call);
        }

        @Override
        protected Ticket parseResponse(JSONObject response) throws JSONException {
            final JSONObject jsonTicket = response.getJSONObject("ticket");

            ticket.updateFrom(jsonTicket);
            return ticket;
        }

        @Override
        protected boolean handleApiError(ApiError apiError) {
            switch (apiError.getReason()) {
                case "invalidRequest":
                    apiError.setMessageResourceId(R.string.error_malformed_adx_api_request);
                    return true;
                case "invalidCredentials":
                    apiError.setMessageResourceId(R.string.error_invalid_adx_api_credentials);
                    return true;
                case "memberOrTicketNotFound":
                    apiError.setMessageResourceId(R.string.error_member_or_ticket_not_found);
                    return true;
                case "missingArguments":
                    apiError.setMessageResourceId(R.string.error_missing_arguments);
                    return true;
                case "malformedResponse":
                    apiError.setMessageResourceId(R.string.error_malformed_adx_api_request);
                    return true;
                case "acesseApiError":
                    apiError.setMessageResourceId(R.string.error_malformed_adx_api_request);
                    return true;
                case "alreadyExist":
                    apiError.setMessageResourceId(R.string.error_ticket_already_exists);
                    return true;
            }

            return false;
        }

        @Override
        protected void deliverError(ApiError apiError) {
            final ResponseCallback<Ticket> callback = getCallback();
            if (callback != null) {
                callback.onError(apiError);
            }
        }
    }

    public static class TicketListRequest extends TokenAuthRequest<List<Ticket>> {
        /**
         * @param limit      number of tickets to retrieve
         * @param unreadOnly only tickets the member has not read
         * @param lastUpdate last update date filter, ignored when unreadOnly is set
         */
        protected TicketListRequest(int limit,
                                    boolean unreadOnly,
                                    String lastUpdate,
                                    ResponseCallback<List<Ticket>> callback) {
            super(callback);

            final Map<String, String> params = new HashMap<>();
            params.put("messages_limit", "1");
            String key;
            String value;

            if (unreadOnly) {
                key = "filter_member_read";
                value = "=0";
                params.put(key, value);
            } else if (!StringUtils.isEmpty(lastUpdate)) {
                key = "filter_date_last_update";
                value = lastUpdate;
                params.put(key, value);
            }
            key = "sort";
            value = "DESC";
            params.put(key, value);
            key = "sort_field";
            value = "last_update";
            params.put(key, value);
            key = "limit";
            value = String.valueOf(limit);
            params.put(key, value);

            final Request call = httpClient.buildFormRequest(params, HttpMethod.GET, "https://api.messenger.example/v2/user/account/support/tickets");
            setCall(call);
        }

        @Override
        protected List<Ticket> parseResponse(JSONObject response) throws JSONException {
            final JSONArray jsonTickets = response.getJSONArray("tickets");
            final List<Ticket> tickets = new ArrayList<>(jsonTickets.length());

            for (int i = 0; i < jsonTickets.length(); i++) {
                tickets.add(Ticket.fromJson(jsonTickets.getJSONObject(i)));
            }
            return tickets;
        }

        @Override
        protected boolean handleApiError(ApiError apiError) {
            switch (apiError.getReason()) {
                case "invalidRequest":
                    apiError.setMessageResourceId(R.string.error_malformed_adx_api_request);
                    return true;
                case "memberOrTicketNotFound":
                    apiError.setMessageResourceId(R.string.error_member_or_ticket_not_found);
                    return true;
                case "malformedResponse":
                    apiError.setMessageResourceId(R.string.error_malformed_adx_api_request);
                    return true;
                case "acesseApiError":
                    apiError.setMessageResourceId(R.string.error_malformed_adx_api_request);
                    return true;
            }
            return false;
        }

        @Override
        protected void deliverError(ApiError apiError) {
            final ResponseCallback<List<Ticket>> callback = getCallback();
            if (callback != null) {
                callback.onError(apiError);
            }
        }
    }

    public static class SupportEnabledRequest extends TokenAuthRequest<Boolean> {
        public SupportEnabledRequest(ResponseCallback<Boolean> callback) {
            super(callback);
            final Map args = new HashMap();
            Request call = httpClient.buildFormRequest(args, HttpMethod.GET, "https://api.messenger.example/v2/user/account/support/support-enabled");
            setCall(call);
        }

        @Override
        protected Boolean parseResponse(JSONObject response) throws JSONException {
            return response.getBoolean("enabled");
        }

        @Override
        protected boolean handleApiError(ApiError apiError) {
            switch (apiError.getReason()) {
                case "invalidRequest":
                    apiError.setMessageResourceId(R.string.error_malformed_adx_api_request);
                    return true;
                case "memberNotFound":
                    apiError.setMessageResourceId(R.string.error_member_not_found);
                    return true;
                case "malformedResponse":
                    apiError.setMessageResourceId(R.string.error_malformed_adx_api_request);
                    return true;
                case "acesseApiError":
                    apiError.setMessageResourceId(R.string.error_malformed_adx_api_request);
                    return true;
            }
            return false;
        }

        @Override
        protected void deliverError(ApiError apiError) {
            final ResponseCallback<Boolean> callback = getCallback();
            if (callback != null) {
                callback.onError(apiError);
            }
        }
    }
}
