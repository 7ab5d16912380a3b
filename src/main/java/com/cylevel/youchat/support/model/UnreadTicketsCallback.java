/*
 * Loads only the ticket rows flagged unread on the Realm thread, newest dateCreated first. It
 * posts detached copies to UnreadTicketsPostTask on the primary handler, which converts them and
 * passes them on.
 */
package com.cylevel.youchat.support.model;

import com.cylevel.youchat.App;
import com.cylevel.youchat.callback.ResultCallback;
import com.cylevel.youchat.message.Event;
import com.cylevel.youchat.realmthread.RealmConsumer;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.List;

class UnreadTicketsCallback implements RealmConsumer {
  final ResultCallback callback;

  UnreadTicketsCallback(RealmTicketStore store, ResultCallback callback) {
    this.callback = callback;
  }

  @Override
  public void accept(Realm realm) {
    RealmResults<Event> results = realm.where(Event.class)
      .equalTo("unread", true)
      .sort("dateCreated", Sort.DESCENDING)
      .findAll();

    // These are unmanaged copies, so the handler thread can read them outside this Realm.
    final List<Event> tickets = realm.copyFromRealm(results);

    App.getPrimaryHandler().post(new UnreadTicketsPostTask(this, tickets));
  }
}
