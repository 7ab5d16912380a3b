/*
 * Checked exception thrown when a room enter or publish request to the server does not succeed.
 */
package com.cylevel.youchat.muc;

public class MucPublishException extends Exception {
    public MucPublishException() {
    }

    public MucPublishException(String message) {
        super(message);
    }

    public MucPublishException(Throwable cause) {
        super(cause);
    }
}
