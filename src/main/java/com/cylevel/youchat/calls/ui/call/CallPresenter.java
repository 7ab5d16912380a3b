/*
 * Mediates between CallActivity, the CallSession and the controls presenter. It receives session
 * events as a SessionListener, then picks video layouts on the view and status changes on the
 * controls. The activity must call setControlsPresenter before any event arrives, because most
 * paths use controlsPresenter without a null check. setCallActive(true) leads to start, which
 * attaches the renderers and this listener to the session. finishCall clears the listener, shows a
 * status message for the given reason and closes the view 700 ms later.
 */
package com.cylevel.youchat.calls.ui.call;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.cylevel.youchat.App;
import com.cylevel.youchat.R;
import com.cylevel.youchat.call.AppFlags;
import com.cylevel.youchat.call.CallSignaling.PeerInfo;
import com.cylevel.youchat.calls.service.CallSession;
import com.cylevel.youchat.calls.ui.controls.CallPresenterImpl;
import com.cylevel.youchat.util.ThreadUtils;

import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;

public class CallPresenter implements CallPresenterContract,
        com.cylevel.youchat.calls.ui.controls.CallView,
        CallSession.SessionListener {

    private static final String TAG = "a";

    private final CallView view;
    private CallPresenterImpl controlsPresenter;

    /**
     * The session is looked up by id in the constructor; it stays null when the id is unknown, in
     * which case the constructor has already scheduled a close.
     */
    private CallSession callSession;
    /**
     * These are the session arguments; the muted and isVideo fields choose the layout when a call
     * is accepted or restored.
     */
    private final PeerInfo sessionState;
    /**
     * Only one toast is kept, and it is cancelled before the next one is shown so that messages do
     * not pile up.
     */
    private Toast toast;

    /**
     * This flag is public because CallActivity's orientation listener reads it to set mirroring;
     * switchCamera flips it.
     */
    public boolean isSingleCamera = false;
    /**
     * It is set only by refreshStatus and never cleared in this class, so after one bad-connection
     * event toggleVideo refuses to turn video back on.
     */
    private boolean badConnection = false;

    public CallPresenter(CallView view, String sessionId) {
        this.view = view;
        this.callSession = CallSession.getSession(sessionId);
        if (callSession == null || !callSession.validateArgs()) {
            showMessage("Call session is missing. Unable to start call");
            // At this point controlsPresenter is still null, so no status text is shown; only the
            // toast appears, and then the delayed close.
            finishCall(5);
        }
        this.sessionState = callSession == null ? null : callSession.getArgs();

        detectCameras();
    }

    private void showMessage(String message) {
        showToast(message, Toast.LENGTH_SHORT);
    }

    private void showToast(final String message, int duration) {
        Log.d(TAG, message);
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(App.getAppContext(), message, duration);
        toast.show();
    }

    private void finishCall(int reason) {
        if (toast != null) {
            toast.cancel();
        }

        if (callSession != null) {
            callSession.clearListener();
        }
        if (controlsPresenter != null) {
            switch (reason) {
                case 0:
                    controlsPresenter.onStatusChanged(R.string.call_ended);
                    break;
                case 2:
                    controlsPresenter.onStatusChanged(R.string.call_declined);
                    break;
                case 4:
                    controlsPresenter.onStatusChanged(R.string.call_time_out);
                    break;
                case 5:
                    controlsPresenter.onStatusChanged(R.string.call_failed);
                    break;
            }
        }
        // The view closes 700 ms later through ThreadUtils for every reason, which leaves the
        // status text briefly visible; reasons other than 0, 2, 4 and 5 close without any status
        // change.
        ThreadUtils.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.close();
            }
        }, 700);
    }

    /**
     * There are four cases. A video call with video on gives the split view, and a video call with
     * video off shows the remote view full screen. A non-video call with video on shows the local
     * view full screen, and one with video off only updates the speaker state.
     */
    private void updateVideoView(boolean videoCall) {
        boolean videoOn = callSession.isVideoOn();
        if (videoCall) {
            if (videoOn) {
                view.showConnected();
            } else {
                view.showRemoteFullScreen();
            }
        } else {
            if (videoOn) {
                view.showLocalFullScreen();
            } else {
                controlsPresenter.onSpeakerChanged(videoCall);
            }
        }
    }

    // isSingleCamera is true only when the device has exactly one camera and it is not front-facing.
    private void detectCameras() {
        // Camera2 is used when the activity reports it as supported, with Camera1 as the fallback.
        // A device with one rear camera gives true, while one front camera or a front and a rear
        // camera give false.
        CameraEnumerator cameraEnumerator;
        if (Camera2Enumerator.isSupported(((Activity) view))) {
            cameraEnumerator = new Camera2Enumerator(((Activity) view));
        } else {
            cameraEnumerator = new Camera1Enumerator(true);
        }
        String[] deviceNames = cameraEnumerator.getDeviceNames();
        isSingleCamera = deviceNames.length == 1;
        for (String deviceName : deviceNames) {
            if (cameraEnumerator.isFrontFacing(deviceName)) {
                isSingleCamera = false;
            }
        }
    }

    /**
     * Unlike the view method of the same name, this private helper changes no layout; it only sets
     * the speaker state to false.
     */
    private void showRemoteFullScreen() {
        controlsPresenter.onSpeakerChanged(false);
    }

    /**
     * This rebuilds the controls for a call that is already active, such as when the activity is
     * recreated. A call that is not yet active shows the incoming state, and a video call joins at
     * once.
     */
    private void restoreCallState() {
        if (callSession.isActive()) {
            updateVideoView(callSession.isVideoCall());
            controlsPresenter.onConnected();
            controlsPresenter.onPaused();
            controlsPresenter.onSpeakerChanged(callSession.isVideoCall());
            controlsPresenter.getViewModel().setSpeakerOn(callSession.isVideoOn());
        } else {
            controlsPresenter.onIncoming();
            if (sessionState.isVideo) {
                callSession.joinCall();
            }
        }
    }

    @Override
    public void switchCamera() {
        // The flag is flipped rather than recomputed, so the mirroring in the orientation listener
        // follows each switch.
        isSingleCamera = !isSingleCamera;
        callSession.switchCamera();
    }

    @Override
    public void onSourceSelected(int audioSourceId) {
        callSession.setSpeakerType(audioSourceId);
    }

    public void setControlsPresenter(CallPresenterImpl controlsPresenter) {
        this.controlsPresenter = controlsPresenter;
    }

    @Override
    public void showVideo(boolean isRemote) {
        controlsPresenter.getViewModel().setVideoEnabled(isRemote);
    }

    @Override
    public void showSpeakerState(boolean[] currentFlags, int changedFlagIndex) {
        controlsPresenter.getViewModel().setSources(currentFlags, changedFlagIndex);
    }

    /**
     * This ends the call through the service and shows a toast; unlike onEndCall, it neither
     * rejects the call nor calls finishCall itself.
     */
    @Override
    public void onHangUp() {
        ThreadUtils.post(new Runnable() {
            @Override
            public void run() {
                showMessage("Hung up");
                callSession.endCallOnService();
            }
        });
    }

    @Override
    public void showStep(int errorReason) {
        finishCall(errorReason);
    }

    @Override
    public void setConnected(boolean callActive) {
        if (callActive) {
            // A call state of 2 takes the accept path; any other state with an active connection
            // restores the existing call UI.
            if (callSession.getCallState() == 2) {
                acceptCall();
            } else {
                restoreCallState();
            }
        } else {
            controlsPresenter.onIdle();
        }
    }

    @Override
    public void showConnected() {
        controlsPresenter.onConnected();
    }

    @Override
    public void setVideoMode(final boolean videoCall) {
        ThreadUtils.post(new Runnable() {
            @Override
            public void run() {
                updateVideoView(videoCall);
                controlsPresenter.onSpeakerChanged(videoCall);
            }
        });
    }

    @Override
    public void acceptCall() {
        callSession.acceptCall();

        // When the session arguments are not muted, only the speaker state changes and the layout
        // is left as it was.
        if (!sessionState.muted) {
            showRemoteFullScreen();
        } else {
            view.showLocalFullScreen();
        }
    }

    /**
     * A grant starts the session binding. A denial shows the message, aborts the call and finishes
     * with reason 5, all posted through ThreadUtils.
     */
    public void setCallActive(boolean isActive) {
        if (isActive) {
            start();
        } else {
            ThreadUtils.post(new Runnable() {
                @Override
                public void run() {
                    view.showPermissionDeniedMessage();
                    callSession.abortCall();
                    finishCall(5);
                }
            });
        }
    }

    @Override
    public boolean isRemoteMuted() {
        return callSession.isRemoteMuted();
    }

    @Override
    public boolean toggleVideo() {
        // While badConnection is set and video is off, the request is refused and the unchanged
        // video state is returned.
        if ((badConnection) && !callSession.isVideoOn()) {
            showMessage(App.getAppContext().getString(R.string.call_bad_connection));
            return callSession.isVideoOn();
        }
        // The value returned by updateAudioRoute is what the caller receives; the layout refresh
        // is posted separately.
        boolean videoOn = callSession.updateAudioRoute();
        final boolean videoCall = callSession.isVideoCall();
        ThreadUtils.post(new Runnable() {
            @Override
            public void run() {
                updateVideoView(videoCall);
            }
        });
        return videoOn;
    }

    @Override
    public void refreshStatus() {
        // This applies only to an active call with video on: video is toggled off, the speaker
        // flag is synced, and badConnection blocks video from being re-enabled later.
        if ((callSession != null) && callSession.isActive() && callSession.isVideoOn()) {
            toggleVideo();
            controlsPresenter.getViewModel().setSpeakerOn(callSession.isVideoOn());
            showMessage(App.getAppContext().getString(R.string.call_bad_connection));
            badConnection = true;
        }
    }

    @Override
    public void showInProgress() {
        ThreadUtils.post(new Runnable() {
            @Override
            public void run() {
                controlsPresenter.onPaused();
                // Not muted changes only the speaker state; muted video calls use the split or
                // remote layout depending on AppFlags.swapVideoViews, and other muted calls show
                // local full screen.
                if (!sessionState.muted) {
                    showRemoteFullScreen();
                } else if (callSession.isVideoCall()) {
                    if (AppFlags.swapVideoViews) {
                        view.showConnected();
                    } else {
                        view.showRemoteFullScreen();
                    }
                } else {
                    view.showLocalFullScreen();
                }
            }
        });
    }

    @Override
    public void onEndCall() {
        ThreadUtils.post(new Runnable() {
            @Override
            public void run() {
                // This rejects the call on the session, then closes with reason 0, the ended
                // status.
                showMessage("Hung up");
                callSession.rejectCall();
                finishCall(0);
            }
        });
    }

    public CallSession getSession() {
        return callSession;
    }

    /**
     * This is called by the activity's close and back paths; a call that never became active is
     * rejected so the session does not stay pending.
     */
    public void release() {
        if (callSession != null) {
            callSession.detachViews();
            callSession.clearListener();
            if (!callSession.isActive()) {
                callSession.rejectCall();
            }
        }
    }

    @Override
    public void start() {
        // A closed session schedules the failed close, yet the renderers and listener are still
        // attached here for the 700 ms before the view closes.
        if (callSession.isClosed()) {
            finishCall(5);
        }
        callSession.setVideoViews(view.getLocalRenderer(), view.getRemoteRenderer());
        callSession.attachListener(this);
    }
}
