/*
 * Operations the call details screen asks of its presenter, started and stopped with the screen.
 */
package com.cylevel.youchat.calls.ui.history.details;

import com.cylevel.youchat.callback2.Startable;

interface CallDetailsActions extends Startable {

    String getContactAddress();

    void startCall();

    void openProfile();

    void stop();
}
