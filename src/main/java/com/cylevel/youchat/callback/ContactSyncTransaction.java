/*
 * Runs on a Realm thread and wraps the delete of one game record in a write transaction, returning
 * null because there is no result.
 */
package com.cylevel.youchat.callback;

import com.cylevel.youchat.realmthread.RealmFunction;
import com.cylevel.youchat.stepclub.model.StepClubGame;
import com.cylevel.youchat.stepclub.model.db.StepClubRepository;

import io.realm.Realm;

final class ContactSyncTransaction implements RealmFunction<Void> {
    final StepClubRepository repository;
    final StepClubGame factory;

    ContactSyncTransaction(final StepClubRepository realmRepository, final StepClubGame factory) {
        this.repository = realmRepository;
        this.factory = factory;
    }

    @Override
    public Void apply(final Realm realm) {
        // executeTransaction commits when the callback returns and rolls back if it throws.
        realm.executeTransaction(new ContactSyncCallback(this));
        return null;
    }
}
