/*
 * Realm transaction body that deletes the repository record whose id is the current game's uuid,
 * using the fields of the enclosing transaction.
 */
package com.cylevel.youchat.callback;

import io.realm.Realm;

class ContactSyncCallback implements Realm.Transaction {
    final ContactSyncTransaction transaction;

    ContactSyncCallback(final ContactSyncTransaction transaction) {
        this.transaction = transaction;
    }

    @Override
    public void execute(final Realm realm) {
        transaction.repository.deleteById(realm, transaction.factory.getUuid());
    }
}
