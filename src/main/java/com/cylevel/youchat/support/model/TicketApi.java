/*
 * Declares the ticket server calls: loads report back through callbacks, with an optional date
 * bound for newer or older pages, while submitTicket and sendReply return an ApiResult directly.
 */
package com.cylevel.youchat.support.model;

import com.cylevel.youchat.api.http.ResponseCallback;
import com.cylevel.youchat.callback.ApiResult;

import java.util.Date;
import java.util.List;

public interface TicketApi {
    void loadTickets(ResponseCallback<List<Ticket>> callback);
    void loadNewerTickets(Date afterDate, ResponseCallback<List<Ticket>> callback);
    void loadOlderTickets(Date beforeDate, ResponseCallback<List<Ticket>> callback);
    ApiResult<Ticket> submitTicket(Ticket ticket);
    ApiResult<SupportTicketMessage> sendReply(String ticketSerial, SupportTicketMessage message);
}
