/*
 * Wraps the SupportApi request classes for tickets and their messages, turning paging cursors into
 * selection strings of the form ">"+seconds or "<"+seconds. submitTicket and sendReply create a
 * request, run execute(), and return the ApiResult that their callback stored in a one-element
 * array. The list and message fetchers pass their callbacks through, except fetchMessagesBefore,
 * which reverses a descending batch before handing it on. markRead picks one of two requests
 * according to the ticket's memberRead flag.
 */
package com.cylevel.youchat.support.model;

import android.util.Log;

import com.cylevel.youchat.api.ApiError;
import com.cylevel.youchat.api.http.ResponseCallback;
import com.cylevel.youchat.callback.ApiResult;

import io.realm.Sort;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONException;

class TicketRemoteSource implements TicketApi {

    @Override
    public ApiResult<Ticket> submitTicket(Ticket ticket) {
        // A one-element array lets the anonymous callback write a result that the enclosing method
        // can read and return after execute().
        final ApiResult[] result = new ApiResult[1];
        new SupportApi.CreateTicket(ticket, new ResponseCallback<Ticket>() {
            @Override
            public void onSuccess(Ticket newTicket) {
                result[0] = new ApiResult<>(newTicket);
            }

            @Override
            public void onError(ApiError e) {
                result[0] = new ApiResult<>(e);
            }
        }).execute();

        return result[0];
    }

    @Override
    public ApiResult<SupportTicketMessage> sendReply(String replyTicketId, SupportTicketMessage reply) {
        final ApiResult[] result = new ApiResult[1];
        new SupportApi.SendTicketMessage(replyTicketId, reply, new ResponseCallback<SupportTicketMessage>() {
            @Override
            public void onError(ApiError e) {
                result[0] = new ApiResult<>(e);
            }

            @Override
            public void onSuccess(SupportTicketMessage data) {
                result[0] = new ApiResult<>(data);
            }
        }).execute();

        return result[0];
    }

    @Override
    public void loadTickets(final ResponseCallback<List<Ticket>> cb) {
        new SupportApi.TicketListRequest(0, true, null, cb).execute();
    }

    public void fetchMessagesAfter(final String ticketId,
                                   String isoDate,
                                   final ResponseCallback<List<SupportTicketMessage>> callback) {
        // A non-null cursor becomes a ">" selection with count 0 in ascending order; a null cursor
        // sends no selection.
        final String selectionSql = isoDate != null ? ">" + isoDate : null;
        new SupportApi.TicketMessagesRequest(ticketId, 0, selectionSql, Sort.ASCENDING, callback).execute();
    }

    @Override
    public void loadNewerTickets(final Date latestRefresh, final ResponseCallback<List<Ticket>> callback) {
        // Milliseconds are turned into seconds: a latestRefresh of 1500000000000 ms gives
        // ">1500000000"; null sends no selection.
        final String latestRefreshSec = latestRefresh == null ? null : ">" + latestRefresh.getTime() / 1000;
        new SupportApi.TicketListRequest(0, false, latestRefreshSec, callback).execute();
    }

    /**
     * Both branches ignore success and only log failures under the TICKET_HTTP tag.
     */
    public void markRead(Ticket ticket) {
        if (ticket.isMemberRead()) {
            new SupportApi.MarkTicketsUnread(ticket.getTicketId(), new ResponseCallback<Void>() {
                @Override
                public void onSuccess(Void data) {
                    // Ignore
                }

                @Override
                public void onError(ApiError e) {
                    Log.e("TICKET_HTTP", e.getReason(), e);
                }
            }).execute();
        } else {
            new SupportApi.MarkTicketsRead(ticket.getTicketId(), new ResponseCallback<Void>() {
                @Override
                public void onSuccess(Void data) {
                    // Ignore
                }

                @Override
                public void onError(ApiError e) {
                    Log.e("TICKET_HTTP", e.getReason(), e);
                }
            }).execute();
        }
    }

    /**
     * Fetches up to 10 messages older than {@code before} and returns them in ascending order.
     */
    public void fetchMessagesBefore(String ticketId, String before,
                                    final ResponseCallback<List<SupportTicketMessage>> callback) {
        final String selectionSql = before != null ? "<" + before : null;
        // Asks for up to 10 messages older than the cursor, newest first, so that the 10 nearest
        // the cursor are the ones returned.
        new SupportApi.TicketMessagesRequest(ticketId, 10, selectionSql, Sort.DESCENDING,
                new ResponseCallback<List<SupportTicketMessage>>() {
                    @Override
                    public void onSuccess(List<SupportTicketMessage> data) {
                        // Reverses the list in place into ascending order: a batch of m9, m8, m7
                        // is passed on as m7, m8, m9.
                        Collections.reverse(data);

                        // The outer callback's onSuccess can throw JSONException, and here that
                        // exception is dropped.
                        try {
                            callback.onSuccess(data);
                        } catch (JSONException e) {
                            // Ignored
                        }
                    }

                    @Override
                    public void onError(ApiError e) {
                        callback.onError(e);
                    }
                }).execute();
    }

    @Override
    public void loadOlderTickets(Date earliestDate, final ResponseCallback<List<Ticket>> callback) {
        final String earliestUpdatedSinceEpochSec;
        // With no earliest date, the current time in seconds is the upper bound, so the first page
        // ends at the present.
        if (earliestDate == null) {
            long now = (new Date().getTime()) / 1000;
            earliestUpdatedSinceEpochSec = "<" + now;
        } else {
            earliestUpdatedSinceEpochSec = "<" + earliestDate.getTime() / 1000;
        }

        // Pages through at most 10 tickets updated before the bound.
        new SupportApi.TicketListRequest(10, false, earliestUpdatedSinceEpochSec, callback).execute();
    }
}
