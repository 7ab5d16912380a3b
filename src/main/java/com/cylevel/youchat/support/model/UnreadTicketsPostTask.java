/*
 * Runs on the primary handler. It converts each detached unread Event into a Ticket, keeping the
 * newest-first order, and passes the list to the owner's callback.
 */
package com.cylevel.youchat.support.model;

import com.cylevel.youchat.message.Event;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class UnreadTicketsPostTask implements Runnable {
  final UnreadTicketsCallback owner;
  final List tickets;

  UnreadTicketsPostTask(UnreadTicketsCallback owner, List tickets) {
    this.owner = owner;
    this.tickets = tickets;
  }

  @Override
  public void run() {
    ArrayList<Ticket> items = new ArrayList<>(tickets.size());
    Iterator iterator = tickets.iterator();

    while (iterator.hasNext()) {
      Event event = (Event) iterator.next();
      items.add(Ticket.fromRealm(event));
    }

    // With no callback, the converted list is thrown away.
    if (owner.callback != null) {
      owner.callback.onResult(items);
    }
  }
}
