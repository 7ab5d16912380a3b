/*
 * Actions the call history screen asks of its presenter, which is started and stopped with the
 * view.
 */
package com.cylevel.youchat.calls.ui.history;

import com.cylevel.youchat.callback2.Startable;

interface CallHistoryPresenter extends Startable {

    void stop();

    void showChat(String userId);

    void placeCall(String userId, boolean video);

    void openChat(String userId);
}
