/*
 * Loads every stored ticket row on the Realm thread, newest dateCreated first, and hands the rows
 * to AllTicketsPostTask on the primary handler, which turns them into tickets for the caller.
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

class AllTicketsCallback implements RealmConsumer {
  final ResultCallback callback;

  AllTicketsCallback(RealmTicketStore store, ResultCallback callback) {
    this.callback = callback;
  }

  @Override
  public void accept(Realm realm) {
    RealmResults<Event> results = realm.where(Event.class)
      .sort("dateCreated", Sort.DESCENDING)
      .findAll();

    // copyFromRealm gives unmanaged copies, so the rows can still be read on the handler thread,
    // outside this Realm.
    final List<Event> tickets = realm.copyFromRealm(results);

    App.getPrimaryHandler().post(new AllTicketsPostTask(this, tickets));
  }
}
