package com.cylevel.youchat.support.model;

import com.cylevel.youchat.callback.ResultCallback;

import java.util.List;

public interface TicketController {

  /**
   * Returns the cached ticket or loads it from the store
   */
  Ticket getTicket(String ticketId);

  void detachPrimaryView();

  void setEnabledCallback(ResultCallback<Boolean> callback);

  void addTicket(Ticket ticket);

  void attachPrimaryView(TicketListListener view);

  void updateEnabled(boolean enabled);

  /**
   * In TicketControllerImpl, false means the send should be retried. True covers sent, nothing to send,
   * and dropped.
   */
  boolean sendMessage(String ticketId, String messageId);

  /**
   * Finds ticket by id among cached tickets
   */
  Ticket findCachedTicket(String ticketId);

  void detachSecondaryView();

  void removeTicket(Ticket ticket);

  void loadNewerTickets(boolean remote);

  void loadOlderTickets(ResultCallback<List<Ticket>> callback);

  void attachSecondaryView(TicketListListener view);

  /**
   * TicketControllerImpl treats true as server only, and false as store first, then server.
   */
  void reloadAllTickets(boolean networkFalse);

  /**
   * Same return rule as sendMessage: false only when a retry makes sense.
   */
  boolean postTicket(String ticketId);

  boolean isEnabled();

  void setEnabled(boolean b);
}
