/*
 * Links the call screen, the call media actions in CallView and the bound CallViewModel. The
 * constructor registers itself with the screen, builds the view model from the peer info and
 * creates two timers, each with its own single-thread scheduler. One writes the elapsed call time
 * into the status text every second. The other hides the controls five seconds after the latest
 * interaction while the call is connected. Timer tasks hop to the UI thread and reach the view
 * model only through weak references, and release must run at the end to stop both scheduler
 * threads.
 */
package com.cylevel.youchat.calls.ui.controls;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Observer;

import com.cylevel.youchat.call.CallSignaling;
import com.cylevel.youchat.calls.service.CallSession;
import com.cylevel.youchat.util.ThreadUtils;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class CallPresenterImpl implements CallPresenter {

    private CallScreen view;
    private CallView callView;
    private CallViewModel viewModel;
    private CallDurationTimer durationTimer;
    private HideControlsTimer hideTimer;

    public CallPresenterImpl(
            CallScreen view,
            CallView callView,
            CallSignaling.PeerInfo callInfo,
            boolean videoEnabled) {
        this.view = view;
        this.callView = callView;
        // The screen receives the presenter before the view model exists; CallFragment reads
        // getViewModel only later, in onCreateView. callInfo must be non-null, as it is
        // dereferenced here and in CallViewModel.
        this.view.accept(this);
        viewModel = new CallViewModel(false, callInfo, videoEnabled);
        // peerId is the key refreshStart uses to find the CallSession and its connect time.
        durationTimer = new CallDurationTimer(callInfo.peerId, viewModel);
        hideTimer = new HideControlsTimer(viewModel);
    }

    @Override
    public void start() {
    }

    @Override
    public void toggleMute() {
        // Restarts the five-second hide countdown so the controls stay visible while in use.
        hideTimer.scheduleHide();
        callView.switchCamera();
        viewModel.toggleMuted();
    }

    @Override
    public void onSourceChanged(int selection) {
        callView.onSourceSelected(selection);
        view.collapseSheet();
    }

    /**
     * Example: if the view model's speakerOn is false and speakerOn arrives false, the controls
     * are forced visible with no countdown; any other pair restarts the countdown. In every case
     * the argument is then stored as the video flag.
     */
    public void onSpeakerChanged(boolean speakerOn) {
        boolean speakerWasOff = !viewModel.getSpeakerOn();
        if (speakerWasOff && !speakerOn)
            viewModel.setActive(true);
        else
            hideTimer.scheduleHide();

        viewModel.setVideo(speakerOn);
    }

    @Override
    public void onCallStarted() {
        // Hangs up and stops the elapsed-time ticks before waiting for authentication;
        // observeForever must be called on the main thread, which the click path provides.
        callView.onHangUp();
        durationTimer.stopTimer();
        // The observer removes itself on the first true value, so onEndCall runs at most once
        // per call. Null and false keep it waiting. Values arriving after detach are dropped
        // without removing the observer.
        final LiveData<Boolean> authenticated = viewModel.getAuthenticated();
        authenticated.observeForever(new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean aBoolean) {
                if (!view.isAttached()) return;
                if (aBoolean == null) return;
                if (aBoolean) {
                    authenticated.removeObserver(this);
                    callView.onEndCall();
                }
            }
        });
    }

    public void onStatusChanged(int status) {
        viewModel.setConnectionStatus(status);
        // Freezes the elapsed-time text once a connection status is shown.
        durationTimer.stopTimer();
    }

    public void onConnected() {
        viewModel.setConnected();
    }

    @Override
    public void onAnswered() {
        callView.acceptCall();
        // setConnected writes state 2 directly, even if the state was already higher.
        viewModel.setConnected();
    }

    @Override
    public void onCallEnded() {
        hideTimer.scheduleHide();
        // The remote mute flag is copied into the view model's videoEnabled.
        viewModel.setVideoEnabled(callView.isRemoteMuted());
        view.collapseSheet();
    }

    @Override
    public void onVideoToggled() {
        hideTimer.scheduleHide();
        // The value toggleVideo returns becomes the view model's speakerOn.
        viewModel.setSpeakerOn(callView.toggleVideo());
    }

    @Override
    public CallViewModel getViewModel() {
        return viewModel;
    }

    public void onPaused() {
        // Order matters: scheduleHide returns early unless the model is in state 3 and active, so
        // the state is raised first. refreshStart then restarts the ticks from the session's
        // connect time.
        viewModel.setAnswered();
        durationTimer.refreshStart();
        hideTimer.scheduleHide();
    }

    public void onIncoming() {
        viewModel.setIncoming();
    }

    @Override
    public void onRejected() {
        hideTimer.scheduleHide();
        view.expandSheet();
    }

    public void onToggleActive() {
        viewModel.toggleActive();
        hideTimer.scheduleHide();
        view.collapseSheet();
    }

    public void onIdle() {
        viewModel.setIdle();
    }

    @Override
    public void stop() {
        if (durationTimer != null)
            durationTimer.stopTimer();
    }

    /**
     * Shuts down both timers' threads. The call screen calls it when it is destroyed, as start
     * cannot bring them back.
     */
    public void release() {
        durationTimer.executor.shutdownNow();
        hideTimer.executor.shutdownNow();
    }

    private static class CallDurationTimer {

        private final String callId;
        /**
         * Stays null when no view model was given, which makes every tick return early.
         */
        private WeakReference<CallViewModel> viewModelRef;
        private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
        private ScheduledFuture<?> timerTask;
        private DecimalFormat twoDigitFormat;
        private Date startTime;

        private CallDurationTimer(String callId, CallViewModel viewModel) {
            this.callId = callId;
            // Placeholder start; refreshStart replaces it with the session's connect time when a
            // session exists.
            this.startTime = new Date();

            if (viewModel != null)
                this.viewModelRef = new WeakReference<>(viewModel);
            twoDigitFormat = new DecimalFormat("00");
        }

        private void startTimer() {
            Runnable timerTaskRun = new Runnable() {
                @Override
                public void run() {
                    ThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (viewModelRef == null)
                                return;
                            CallViewModel viewModel = viewModelRef.get();

                            if (viewModel != null && startTime != null) {
                                Date now = new Date();
                                // Example: 3,725,000 ms gives 5 seconds, 2 minutes and 1 hour,
                                // shown as 01 : 02 : 05; under one hour only the minutes and
                                // seconds appear, as in 02 : 05.
                                long duration = now.getTime() - startTime.getTime();
                                long seconds = duration / 1000 % 60;
                                long minutes = duration / (60 * 1000) % 60;
                                long hours = duration / (60 * 60 * 1000);
                                String durationStr = twoDigitFormat.format(minutes) + " : " + twoDigitFormat.format(seconds);

                                if (hours > 0) {
                                    durationStr = twoDigitFormat.format(hours) + " : " + durationStr;
                                }
                                viewModel.setStatusText(durationStr);
                            }
                        }
                    });
                }
            };
            // First tick one second after start, then every second; timerTask is overwritten, so
            // callers stop the previous task first, as refreshStart does.
            timerTask = executor.scheduleAtFixedRate(timerTaskRun, 1, 1, TimeUnit.SECONDS);
        }

        /**
         * Without a session the earlier startTime is kept; stopping before starting leaves a
         * single periodic task.
         */
        private synchronized void refreshStart() {
            CallSession session = CallSession.getSession(callId);

            if (session != null) {
                this.startTime = session.getConnectTime();
            }

            stopTimer();
            startTimer();
        }

        /**
         * Only the task is cancelled; release shuts the executor thread down.
         */
        private synchronized void stopTimer() {
            if (timerTask != null) {
                // cancel(true) may interrupt a running tick, but an update already posted to the
                // UI thread still runs.
                timerTask.cancel(true);
            }
        }
    }

    /**
     * Turns the controls inactive five seconds after the last scheduleHide call, provided the call
     * is still connected then.
     */
    private static class HideControlsTimer {

        private ScheduledFuture<?> scheduledHide;
        private WeakReference<CallViewModel> viewModelRef;
        private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);

        private HideControlsTimer(CallViewModel viewModel) {
            if (viewModel != null)
                this.viewModelRef = new WeakReference<>(viewModel);
        }

        private void scheduleHide() {
            // Cancelling first makes each call restart the countdown instead of stacking hides.
            cancelHide();
            CallViewModel viewModel = viewModelRef.get();
            if (viewModel == null) return;
            // Nothing is scheduled outside state 3 or while the controls are already inactive,
            // since isConnected needs both.
            if (!viewModel.isConnected()) return;

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    ThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (viewModelRef == null)
                                return;
                            CallViewModel viewModel = viewModelRef.get();
                            // Rechecked on the UI thread because the state may change during the
                            // delay. toggleActive turns active off only when speakerOn or video is
                            // true; otherwise the controls stay up.
                            if (viewModel != null && viewModel.isConnected()) {
                                viewModel.toggleActive();
                            }
                        }
                    });
                }
            };

            scheduledHide = executor.schedule(runnable, 5, TimeUnit.SECONDS);
        }

        private synchronized void cancelHide() {
            if (scheduledHide != null)
                scheduledHide.cancel(true);
        }
    }
}
