package com.cylevel.youchat.message;

import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;

/**
 * Realm model of the account a Participant2 belongs to. Nothing reads or writes its columns yet, so
 * it holds none.
 */
public class Owner extends RealmObject {

    public Owner() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }
}
