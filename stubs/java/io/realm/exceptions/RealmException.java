// Stand-in for Realm's io.realm.exceptions.RealmException (Realm ships only as an Android AAR with
// a native core).
package io.realm.exceptions;

/**
 * Thrown when Realm is handed a class or object its schema does not hold.
 */
public class RealmException extends RuntimeException {

    public RealmException(String detailMessage) {
        super(detailMessage);
    }

    public RealmException(String detailMessage, Throwable exception) {
        super(detailMessage, exception);
    }
}
