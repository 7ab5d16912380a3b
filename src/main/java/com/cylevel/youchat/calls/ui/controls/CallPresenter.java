/*
 * Actions the call controls forward, plus the view model they bind; stop pairs with Startable's
 * start on pause and resume.
 */
package com.cylevel.youchat.calls.ui.controls;

import com.cylevel.youchat.callback2.Startable;

public interface CallPresenter extends Startable {

    CallViewModel getViewModel();

    void onCallStarted();

    void onSourceChanged(int selection);

    void toggleMute();

    void onCallEnded();

    void onVideoToggled();

    void onAnswered();

    void onRejected();

    void stop();
}
