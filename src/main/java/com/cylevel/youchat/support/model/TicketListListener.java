/*
 * Receives a view's whole current ticket list each time the controller changes it.
 */
package com.cylevel.youchat.support.model;

import java.util.List;

public interface TicketListListener {

  void onTicketsChanged(List<Ticket> tickets);
}
