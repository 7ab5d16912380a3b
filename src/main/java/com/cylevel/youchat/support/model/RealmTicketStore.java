/*
 * Keeps support tickets in Realm as Event rows, each holding a list of Session2 message rows, and
 * converts them to and from Ticket and SupportTicketMessage values. All work runs through one
 * SecondaryRealmThread. Single reads block on execute and turn failures into null, writes run
 * through executeTransaction, and list loads use postAsync and answer through a callback. The
 * order of messages in a ticket is the order of its session list, and addMessage, saveMessages and
 * appendMessages each reorder it in their own way.
 */
package com.cylevel.youchat.support.model;

import android.util.Log;

import com.cylevel.youchat.callback.ResultCallback;
import com.cylevel.youchat.message.Event;
import com.cylevel.youchat.message.Session2;
import com.cylevel.youchat.realmthread.RealmConsumer;
import com.cylevel.youchat.realmthread.RealmFunction;
import com.cylevel.youchat.realmthread.SecondaryRealmThread;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;

class RealmTicketStore implements TicketRepository {
  private final SecondaryRealmThread realmThread;

  RealmTicketStore(SecondaryRealmThread thread) {
    realmThread = thread;
  }

  @Override
  public Ticket getLatestTicket() {
    try {
      return realmThread.execute(new RealmFunction<Ticket>() {
        @Override
        public Ticket apply(Realm realm) {
          // Read tickets ("unread" false) are sorted by dateCreated ascending, so first() is the
          // earliest created one. The controller uses its updated date as the lower bound for
          // paging.
          Event event = realm.where(Event.class)
            .equalTo("unread", false)
            .sort("dateCreated").findAll().first();

          return event != null ? Ticket.fromRealm(event) : null;
        }
      });
    } catch (ExecutionException | InterruptedException e) {
      // An execution failure or an interrupted wait is logged and returned as null, the same
      // result as no match.
      Log.e("TICKET_LOCAL_ST", "First ticket read failed", e);
      return null;
    }
  }

  @Override
  public Ticket getTicket(final String ticketId) {
    try {
      return realmThread.execute(new RealmFunction<Ticket>() {
        @Override
        public Ticket apply(Realm realm) {
          Event event = realm.where(Event.class)
            .equalTo("id", ticketId)
            .findFirst();

          return event == null ? null : Ticket.fromRealm(event);
        }
      });
    } catch (ExecutionException | InterruptedException e) {
      Log.e("TICKET_LOCAL_ST", "Ticket save failed", e);
      return null;
    }
  }

  @Override
  public void listTickets(ResultCallback<List<Ticket>> callback) {
    // Only rows flagged unread are listed, newest first.
    realmThread.postAsync(new UnreadTicketsCallback(this, callback));
  }

  @Override
  public void saveTicket(final Ticket ticket) {
    realmThread.executeTransaction(new Realm.Transaction() {
      @Override
      public void execute(Realm realm) {
        Event event = realm.where(Event.class)
          .equalTo("id", ticket.getTicketId())
          .findFirst();

        // Replacing the whole row drops any stored messages that are not in the new ticket. The
        // sessions are deleted first because the list can't be reached once the event row is
        // deleted.
        if (event != null) {
          event.getSessionList().deleteAllFromRealm();
          event.deleteFromRealm();
        }
        realm.copyToRealmOrUpdate(Event.fromDto(realm, ticket));
      }
    });
  }

  @Override
  public void loadMessages(final String ticketId, final ResultCallback<List<SupportTicketMessage>> callback) {
    realmThread.postAsync(new RealmConsumer() {
      @Override
      public void accept(Realm realm) {

        Event event = realm.where(Event.class)
          .equalTo("id", ticketId)
          .findFirst();

        List<SupportTicketMessage> records;
        if (event == null) {
          records = new ArrayList<>();
        } else {
          records = new ArrayList<>();
          Iterator<Session2> iterator = event.getSessionList().iterator();
          while (iterator.hasNext()) {
            records.add(SupportTicketMessage.fromRecord(iterator.next()));
          }
        }

        // The callback runs inside the posted consumer instead of going through the primary
        // handler as the list loads do. An unknown ticket id gives an empty list.
        callback.onResult(records);
      }
    });
  }

  @Override
  public void addMessage(final String ticketId, final SupportTicketMessage message, final boolean primary) {
    realmThread.executeTransaction(new Realm.Transaction() {
      @Override
      public void execute(Realm realm) {
        Event event = realm.where(Event.class)
          .equalTo("id", ticketId)
          .findFirst();

        // Messages for an unknown ticket are dropped without notice.
        if (event == null) return;

        Session2 session = realm.copyToRealmOrUpdate(Session2.fromDto(message));
        // copyToRealmOrUpdate returns the managed row for the message id. Removing and then adding
        // it moves an existing message to the end instead of listing it twice.
        event.getSessionList().remove(session);
        event.getSessionList().add(session);
        // The message becomes the primary session when asked to, or when the ticket has none yet.
        if (primary || event.getPrimarySessionValue() == null) {
          event.setPrimarySessionValue(session);
        }
      }
    });
  }

  @Override
  public void saveMessages(final String ticketId, final List<SupportTicketMessage> messages) {
    realmThread.executeTransaction(new Realm.Transaction() {
      @Override
      public void execute(Realm realm) {
        Event event = realm.where(Event.class)
          .equalTo("id", ticketId)
          .findFirst();

        if (event == null) return;

        RealmList<Session2> sessions = event.getSessionList();
        for (SupportTicketMessage message : messages) {
          Session2 session = realm.copyToRealmOrUpdate(Session2.fromDto(message));
          // Same move-to-end as addMessage, but the primary session is left as it is.
          sessions.remove(session);
          sessions.add(session);
        }
      }
    });
  }

  @Override
  public void saveTickets(List<Ticket> tickets) {
    // The copy gives the transaction its own snapshot, even if the caller changes its list
    // afterwards.
    final ArrayList<Ticket> ticketsCopy = new ArrayList<>(tickets);
    realmThread.executeTransaction(new Realm.Transaction() {
      @Override
      public void execute(Realm realm) {
        for (Ticket ticket : ticketsCopy) {
          Event event = realm.where(Event.class)
            .equalTo("id", ticket.getTicketId())
            .findFirst();

          // Known tickets are updated in place, not deleted and rebuilt as in saveTicket.
          if (event != null) {
            event.updateFrom(ticket, realm);
          } else {
            realm.copyToRealmOrUpdate(Event.fromDto(realm, ticket));
          }
        }
      }
    });
  }

  @Override
  public Ticket getFirstTicket() {
    try {
      return realmThread.execute(new RealmFunction<Ticket>() {
        @Override
        public Ticket apply(Realm realm) {

          RealmResults<Event> results = realm.where(Event.class)
            .equalTo("unread", false)
            .sort("dateCreated").findAll();

          // With the same ascending sort, last() is the most recently created read ticket. An
          // empty result gives null.
          return results.size() > 0 ?
            Ticket.fromRealm(results.last()) : null;
        }
      });
    } catch (ExecutionException | InterruptedException e) {
      Log.e("TICKET_LOCAL_ST", "First ticket read failed", e);
      return null;
    }
  }

  @Override
  public void refreshTickets(ResultCallback<List<Ticket>> callback) {
    // Unlike listTickets, this loads every ticket whatever its unread flag, newest first.
    realmThread.postAsync(new AllTicketsCallback(this, callback));

  }

  @Override
  public void deleteTicket(final Ticket ticket) {
    final String ticketId = ticket.getTicketId();

    realmThread.executeTransaction(new Realm.Transaction() {
      @Override
      public void execute(Realm realm) {
        Event event = realm.where(Event.class)
          .equalTo("id", ticketId)
          .findFirst();

        if (event == null) return; // nothing to delete

        // Messages go before the event, because its session list can't be reached once the event
        // row is gone.
        event.getSessionList().deleteAllFromRealm();
        event.deleteFromRealm();
      }
    });
  }

  @Override
  public void deleteTicketById(final String ticketId) {

    realmThread.executeTransaction(new Realm.Transaction() {
      @Override
      public void execute(Realm realm) {
        // The id is matched against Session2 message rows, not Event rows, so this removes one
        // stored message. sendMessage passes a message id here.
        Session2 record = realm.where(Session2.class)
          .equalTo("id", ticketId)
          .findFirst();

        if (record == null) return; // nothing to delete

        record.deleteFromRealm();

      }
    });
  }

  @Override
  public void appendMessages(final String ticketId, final List<SupportTicketMessage> messages) {
    realmThread.executeTransaction(new Realm.Transaction() {
      @Override
      public void execute(Realm realm) {
        Event event = realm.where(Event.class)
          .equalTo("id", ticketId)
          .findFirst();

        if (event == null) return; // nothing to update

        RealmList<Session2> sessions = event.getSessionList();
        // Each message i is moved to index i, so the given messages come first, in order, ahead of
        // older ones. For example, stored [x, a] with messages [a, b] gives [a, x] at i=0 and [a,
        // b, x] at i=1. Index i never exceeds the list size, since the i earlier messages are
        // already in the list.
        for (int i = 0; i < messages.size(); i++) {
          Session2 session = realm.copyToRealmOrUpdate(Session2.fromDto(messages.get(i)));
          // remove message if it exists so it is re-inserted at position i
          sessions.remove(session);
          sessions.add(i, session);
        }
      }
    });

  }

  @Override
  public SupportTicketMessage getMessage(final String messageId) {
    try {
      return realmThread.execute(new RealmFunction<SupportTicketMessage>() {
        @Override
        public SupportTicketMessage apply(Realm realm) {

          Session2 entity = realm.where(Session2.class)
            .equalTo("id", messageId)
            .findFirst();

          // An unknown message id gives null, which sendMessage treats as nothing to send.
          return entity == null ? null : SupportTicketMessage.fromRecord(entity);
        }
      });
    } catch (ExecutionException | InterruptedException e) {
      Log.e("TICKET_LOCAL_ST", "Message sync read failed", e);
      return null;
    }

  }
}
