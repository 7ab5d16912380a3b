package com.cylevel.youchat.support.model;

import android.widget.Toast;

import com.cylevel.youchat.App;
import com.cylevel.youchat.api.ApiError;
import com.cylevel.youchat.api.http.ResponseCallback;
import com.cylevel.youchat.callback.ApiResult;
import com.cylevel.youchat.callback.ResultCallback;
import com.cylevel.youchat.messages.paging.WorkerProvider;
import com.cylevel.youchat.messenger.domain.workers.SupportSyncItem;
import com.cylevel.youchat.messenger.domain.workers.TicketActPipelineItem;
import com.cylevel.youchat.util.ThreadUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Keeps one ticket list per attached view. Views are handed these same list objects, which keep
 * changing after onTicketsChanged returns.
 */
class TicketControllerImpl implements TicketController {
  private boolean enabled = false;
  private TicketApi api;
  private TicketRepository store;
  /**
   * Weak entries disappear once nothing else holds the ticket, so findCachedTicket can miss and
   * callers fall back to the store.
   */
  private Set<Ticket> cachedTickets = Collections.newSetFromMap(new WeakHashMap<Ticket, Boolean>());
  private Date newestDate;
  private Date oldestDate;
  private ResultCallback<Boolean> enabledCallback;
  /**
   * Remembers the ticket from the last getTicket call. sendMessage looks up messages in it.
   */
  private WeakReference<Ticket> lastTicket;

  /**
   * Each view must be linked to a list, each change in the list contents must be relayed to
   * the view using a callback
   */
  private Map<TicketListListener, List<Ticket>> listsByView = new WeakHashMap<>();

  private TicketListListener primaryView;
  private TicketListListener secondaryView;

  /**
   * Reads the store synchronously. With no stored ticket both dates stay null, so loadOlderTickets
   * does nothing until a newer load sets oldestDate.
   */
  public TicketControllerImpl() {
    api = TicketManager.getRemoteSource();
    store = TicketManager.getRepository();
    Ticket firstTicket = store.getFirstTicket();
    if (firstTicket != null) {
      // newest date
      newestDate = firstTicket.getUpdatedDate();
      // get oldest date
      Ticket latestTicket = store.getLatestTicket();
      if (latestTicket != null) {
        this.oldestDate = latestTicket.getUpdatedDate();
      }
    }
  }

  /**
   * Appends only tickets not already present by equals, and does not re-sort. If the view has no
   * list, nothing happens and no callback is made.
   */
  private synchronized void mergeIntoView(TicketListListener view, List<Ticket> tickets) {
    List<Ticket> list = listsByView.get(view);

    if (list == null) {
      return; // no view
    }

    for (Ticket ticket : tickets) {
      // linear search, skip tickets already in the list
      if (!list.contains(ticket)) {
        list.add(ticket);
      }
    }

    view.onTicketsChanged(list);
    cachedTickets.addAll(list);
  }

  // replaces tickets in the primary view's list with the secondary view's instances,
  // then notifies every view

  private void syncViews() {
    // Both views must be attached. Tickets found only in the secondary list are not added to the
    // primary list.
    if (primaryView != null && secondaryView != null) {
      List<Ticket> newList = listsByView.get(primaryView);

      List<Ticket> currentList = listsByView.get(secondaryView);

      if (currentList != null) {
        for (Ticket newTicket : currentList) {
          if (newList != null) {
            int index = newList.indexOf(newTicket);
            if (index != -1) {
              newList.set(index, newTicket); // replace
            }
          }
        }
      }
    }

    // update views with updated lists
    for (TicketListListener view : listsByView.keySet()) {
      List<Ticket> currentList = listsByView.get(view);
      if (currentList != null) {
        // sync the contents
        view.onTicketsChanged(currentList);
      }
    }
  }

  /**
   * Returns the cached ticket or loads it from the store
   */
  @Override
  public Ticket getTicket(String ticketId) {
    Ticket ticket = findCachedTicket(ticketId);

    if (ticket == null) {
      ticket = store.getTicket(ticketId);
    }

    // A null ticket is wrapped too. sendMessage then looks up the message in the store.
    lastTicket = new WeakReference<>(ticket);

    return ticket;
  }

  @Override
  public void detachPrimaryView() {
    // remove list of items
    listsByView.remove(primaryView);

    // no more view
    primaryView = null;
  }

  @Override
  public void setEnabledCallback(ResultCallback<Boolean> callback) {
    this.enabledCallback = callback;
    SupportSyncItem syncItem = SupportSyncItem.create();
    WorkerProvider.getMessageWorker().enqueue(syncItem);
  }

  @Override
  public void addTicket(Ticket ticket) {
    // Tickets with no messages are neither saved nor posted.
    if (ticket.getMessages().size() == 0) {
      return;
    }

    store.saveTicket(ticket);

    if (primaryView != null) {
      List<Ticket> list = listsByView.get(primaryView);
      if (list != null) {
        list.add(0, ticket);

        // Where the ticket was inserted does not matter: sort then reverse leaves the list in
        // descending Ticket order.
        Collections.sort(list);
        Collections.reverse(list);

        primaryView.onTicketsChanged(list);

        cachedTickets.add(ticket);
      }
    } else {
      cachedTickets.add(ticket);
    }

    // schedule posting of the ticket
    TicketActPipelineItem item = TicketActPipelineItem.create(ticket.getTicketId(), null, TicketActPipelineItem.Action.POST);
    WorkerProvider.getMessageWorker().enqueue(item);
  }

  @Override
  public void attachPrimaryView(TicketListListener view) {
    // store so we can reference it later
    primaryView = view;
    //  we now have a view, and want to maintain a list of contents
    listsByView.put(primaryView, new ArrayList<Ticket>());
  }

  @Override
  public void updateEnabled(boolean enabled) {
    setEnabled(enabled);

    if (enabledCallback != null) {
      enabledCallback.onResult(enabled);
    }
  }

  @Override
  public boolean sendMessage(final String ticketId, final String messageId) {
    // lookup message inside ticket
    SupportTicketMessage lastMessage = null;

    if (lastTicket != null) {
      Ticket ticket = lastTicket.get();
      if (ticket != null) {
        // search from the last message
        List<SupportTicketMessage> messages = ticket.getMessages();
        ListIterator<SupportTicketMessage> iterator = messages.listIterator(messages.size());

        while (iterator.hasPrevious()) {
          SupportTicketMessage lookup = iterator.previous();
          if (lookup.getMessageId().equals(messageId)) {
            lastMessage = lookup;
            break;
          }
        }
      }
    }
    if (lastMessage == null) {
      // not in the open ticket, look up message in repository
      lastMessage = store.getMessage(messageId);
    }

    if (lastMessage == null) {
      return true; // nothing sent
    }

    final SupportTicketMessage sent = lastMessage;

    ApiResult<SupportTicketMessage> result = api.sendReply(ticketId, sent);
    if (!result.isSuccess()) {
      final ApiError error = result.getError();

      boolean retry = false;
      // 409 alreadyExist and 404 memberOrTicketNotFound both end the send. The local copy is
      // dropped instead of being retried.
      if (error.getCode() == 409 && "alreadyExist"
        .equals(error.getReason())) {
        retry = true;
      }

      // member or ticket not found
      if (error.getCode() == 404 && "memberOrTicketNotFound"
        .equals(error.getReason())) {
        retry = true;
      }

      if (retry) {
        // can mean that this message already exists and we get resource conflict,
        // there is no point in resending
        // also can mean that ticket does not exist
        if (lastTicket != null) {
          Ticket item = lastTicket.get();
          if (item != null) {
            item.getMessages().remove(sent);
            item.refreshPreview();
          }
        }

        // drop the message from the store
        store.deleteTicketById(messageId);
      } else {
        return false;
      }
    } else {
      // store the server copy of the message
      final SupportTicketMessage response = result.getValue();

      ThreadUtils.runOnMainThread(new Runnable() {
        @Override
        public void run() {
          // primary is false, so this reply becomes primary only if the ticket has no primary
          // message yet.
          store.addMessage(ticketId, response, false);

          if (lastTicket != null) {
            Ticket item = lastTicket.get();
            if (item == null) {
              return;
            }

            item.refreshPreview();
          }
        }
      });
    }

    return true; // nothing to retry
  }

  /**
   * Finds ticket by id among cached tickets
   */
  @Override
  public Ticket findCachedTicket(String ticketId) {
    // Linear scan. ticketId must be non-null, because equals is called on it.
    for (Ticket ticket : cachedTickets) {
      if (ticketId.equals(ticket.getTicketId())) {
        return ticket;
      }
    }

    return null;
  }

  @Override
  public void detachSecondaryView() {
    // remove list of items
    listsByView.remove(secondaryView);

    // no more view
    this.secondaryView = null;
  }

  @Override
  public void loadOlderTickets(final ResultCallback<List<Ticket>> callback) {
    if (oldestDate == null) {
      // no stored tickets to page from
      return;
    }

    api.loadOlderTickets(oldestDate, new ResponseCallback<List<Ticket>>() {
      @Override
      public void onError(final ApiError error) {
        ThreadUtils.runOnMainThread(new Runnable() {
          @Override
          public void run() {
            Toast.makeText(App.getAppContext(), error.getMessageResourceId(), Toast.LENGTH_SHORT).show();
          }
        });
      }

      @Override
      public void onSuccess(List<Ticket> elements) {
        if (elements.size() == 0) {
          return;
        }

        // The last element's updated date becomes the paging cursor for the next older load.
        oldestDate = elements.get(elements.size() - 1).getUpdatedDate();

        store.saveTickets(elements);

        if (primaryView == null) {
          return; // no view
        }

        List<Ticket> list = listsByView.get(primaryView);

        if (list == null) {
          return;
        }

        // Removing first swaps any equal stale instances for the loaded ones before re-sorting.
        list.removeAll(elements);
        list.addAll(0, elements);

        Collections.sort(list);
        Collections.reverse(list);

        primaryView.onTicketsChanged(list);
      }
    });
  }

  @Override
  public void removeTicket(Ticket ticket) {
    // each list is attached to a view
    for (List<Ticket> list : listsByView.values()) {
      list.remove(ticket);
    }
  }

  @Override
  public void attachSecondaryView(TicketListListener view) {
    // store so we can reference it later
    secondaryView = view;
    listsByView.put(secondaryView, new ArrayList<Ticket>());
  }

  @Override
  public void loadNewerTickets(final boolean remote) {

    final ResponseCallback<List<Ticket>> callback = new ResponseCallback<List<Ticket>>() {
      @Override
      public void onError(final ApiError error) {
        ThreadUtils.runOnMainThread(new Runnable() {
          @Override
          public void run() {
            Toast.makeText(App.getAppContext(), error.getMessageResourceId(), Toast.LENGTH_SHORT).show();
          }
        });

        if (primaryView == null) {
          return;
        }

        // On error the view gets an empty list instead of its current one.
        primaryView.onTicketsChanged(new ArrayList<Ticket>());
      }

      @Override
      public void onSuccess(List<Ticket> elements) {

        if (elements.size() > 0) {
          // save newest date
          newestDate = elements.get(0).getUpdatedDate();
          // Seeded only when unset, so newer loads never move the paging cursor for older tickets.
          if (oldestDate == null) {
            oldestDate = elements.get(elements.size() - 1).getUpdatedDate();
          }

          store.saveTickets(elements);
        }

        if (primaryView == null) {
          return; // no view
        }

        List<Ticket> list = listsByView.get(primaryView);

        if (list == null) {
          return;
        }

        list.removeAll(elements);
        list.addAll(0, elements);

        Collections.sort(list);
        Collections.reverse(list);

        cachedTickets.removeAll(list);
        cachedTickets.addAll(list);

        // syncViews notifies every attached view, not only the primary one.
        syncViews();
      }
    };

    if (remote) {
      api.loadNewerTickets(newestDate, callback);
    } else {
      store.refreshTickets(new ResultCallback<List<Ticket>>() {
        @Override
        public void onResult(List<Ticket> value) {
          // With no primary view, nothing loads, not even the server fallback below.
          if (primaryView == null) {
            return; // no view
          }

          if (value.size() == 0) {
            // An empty store result falls back to the server, using the same callback as a remote
            // load.
            api.loadNewerTickets(newestDate, callback);
            return;
          }

          List<Ticket> list = listsByView.get(primaryView);

          if (list == null) {
            return;
          }

          //replace old ticket with fresh ticket
          list.removeAll(value);
          list.addAll(0, value);

          Collections.sort(list);
          Collections.reverse(list);

          primaryView.onTicketsChanged(list);

          // A set keeps its existing equal element on add, so the old instances are removed first
          // to let the fresh ones in.
          cachedTickets.removeAll(list);
          cachedTickets.addAll(list);
        }
      });
    }
  }

  @Override
  public void reloadAllTickets(boolean remote) {
    // Secondary is used to show the full list of tickets

    final ResponseCallback<List<Ticket>> callback = new ResponseCallback<List<Ticket>>() {

      @Override
      public void onError(final ApiError error) {
        ThreadUtils.runOnMainThread(new Runnable() {
          @Override
          public void run() {
            Toast.makeText(App.getAppContext(), error.getMessageResourceId(), Toast.LENGTH_SHORT).show();
          }
        });
      }

      @Override
      public void onSuccess(List<Ticket> elements) {
        store.saveTickets(elements);

        if (secondaryView == null) {
          return;
        }

        List<Ticket> list = listsByView.get(secondaryView);

        if (list == null) {
          return; // no view
        }

        // merge local items and server items by replacing them
        // items existing in memory but not on server must be deleted from memory
        for (Ticket ticket : list) {
          // Tickets absent from the server result are marked not read by the member and saved,
          // before the list is cleared.
          if (!elements.contains(ticket)) {
            ticket.setMemberRead(false);
            store.saveTicket(ticket);
          }
        }

        list.clear();
        // Sorts the server's list in place, and then that same list's contents fill the view.
        Collections.sort(elements);
        Collections.reverse(elements); // newest first
        list.addAll(elements);

        cachedTickets.addAll(elements);

        // alert views that somethings changed
        syncViews();
      }
    };

    if (remote) {
      api.loadTickets(callback);
    } else {
      store.listTickets(new ResultCallback<List<Ticket>>() {
        @Override
        public void onResult(List<Ticket> value) {
          if (secondaryView != null) {
            // Stored unread tickets are shown first, and then the server is always asked.
            mergeIntoView(secondaryView, value);
          }

          api.loadTickets(callback);
        }

      });
    }
  }

  /** Posts a new ticket to the server.
   */
  @Override
  public boolean postTicket(String ticketId) {

    // find memory or local instance
    Ticket ticket = findCachedTicket(ticketId);
    if (ticket == null) {
      ticket = store.getTicket(ticketId);
    }

    // upload ticket to server
    ApiResult<Ticket> response = api.submitTicket(ticket);
    // Both handled errors drop the ticket from the view, the cache and the store, and return true
    // so it is not retried. Other errors return false.
    if (!response.isSuccess()) {
      if (response.getError().getCode() == 409 && "alreadyExist"
        .equals(response.getError().getReason())) {
        // ok, stop send. delete item
        if (primaryView != null) {
          List<Ticket> list = listsByView.get(primaryView);
          if (list != null) {
            list.remove(ticket);

            primaryView.onTicketsChanged(list);

            // remove from cache
            cachedTickets.remove(ticket);
          }
        }

        // ticket should be deleted from store
        store.deleteTicket(ticket);
        return true;
      }

      if (response.getError().getCode() == 404
        && "memberOrTicketNotFound".equals(response.getError().getReason())) {
        // member or ticket not found
        if (primaryView != null) {
          List<Ticket> list = listsByView.get(primaryView);
          if (list != null) {
            list.remove(ticket);

            primaryView.onTicketsChanged(list);

            // remove from cache
            cachedTickets.remove(ticket);
          }
        }

        // should be deleted from store
        store.deleteTicket(ticket);
        return true;
      }

      return false;
    }

    Ticket responseTicket = response.getValue();

    if (primaryView != null) {
      // put item inside primary view
      List<Ticket> list = listsByView.get(primaryView);
      // The check uses the local ticket but adds the server's instance. If the local ticket is
      // already listed, the list is left untouched.
      if (list != null && !list.contains(ticket)) {
        // add the ticket returned by the server
        list.add(0, responseTicket);

        Collections.sort(list);
        Collections.reverse(list);

        primaryView.onTicketsChanged(list);

        // ticket should be saved as cached
        cachedTickets.add(responseTicket);
      }
    }

    return true;
  }

  @Override
  public boolean isEnabled() {
    return enabled;
  }

  @Override
  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }
}
