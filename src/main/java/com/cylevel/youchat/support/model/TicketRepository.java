/*
 * Declares the storage operations for tickets and their messages, keyed by ticket id; the list and
 * load methods report through a ResultCallback, while single lookups return their value directly.
 */
package com.cylevel.youchat.support.model;

import com.cylevel.youchat.callback.ResultCallback;

import java.util.List;

public interface TicketRepository {

    void saveTicket(Ticket ticket);

    void listTickets(ResultCallback<List<Ticket>> callback);

    Ticket getLatestTicket();

    Ticket getFirstTicket();

    void loadMessages(String ticketId, ResultCallback<List<SupportTicketMessage>> callback);

    void deleteTicket(Ticket ticket);

    void deleteTicketById(String ticketId);

    /**
     * Ticket.addMessage passes true for checkExisting.
     */
    void addMessage(String ticketId, SupportTicketMessage message, boolean checkExisting);

    /**
     * Used by Ticket.loadOlderMessages for older batches, while saveMessages receives newer
     * batches from loadNewerMessages.
     */
    void appendMessages(String ticketId, List<SupportTicketMessage> messages);

    void saveMessages(String ticketId, List<SupportTicketMessage> messages);

    void refreshTickets(ResultCallback<List<Ticket>> callback);

    void saveTickets(List<Ticket> tickets);

    SupportTicketMessage getMessage(String lastMessageId);

    Ticket getTicket(String ticketId);
}
