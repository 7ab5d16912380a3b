/*
 * Lifecycle and answer actions the requests screen calls on its presenter.
 */
package com.cylevel.youchat.contacts;

public interface RequestsController {
    void start();

    void decline(String jid);

    void stop();

    void accept(String jid);
}
