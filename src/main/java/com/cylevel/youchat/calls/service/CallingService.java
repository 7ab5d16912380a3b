/*
 * Holds the media of one call: the peer connection, the local microphone and camera tracks, and
 * the renderers that draw them. setRtcClient makes this service the signalling client's observer.
 * setCallSession then creates the connection, adds the local stream, and replays any description
 * and candidates the session already carries; the outgoing side creates an offer. localSdpObserver
 * applies each local description and only then sends it. A remote description that is set flushes
 * the queued candidates, and an offer gets an answer. setPeerInfo and the views are best given
 * before setCallSession, and onSessionClosed undoes all of it so the service can take a new call.
 */
package com.cylevel.youchat.calls.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.cylevel.youchat.call.CallSignaling;
import com.cylevel.youchat.call.XmppRtcClient;
import com.cylevel.youchat.groupcall.session.GroupCallProvider;
import com.cylevel.youchat.util.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DataChannel;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * The bound service that holds the media of a 1:1 call: the peer connection to the partner, the
 * local microphone and camera tracks and the two video views. CallSession binds it and hands it
 * the signalling client, the partner and the ICE servers; the offer, the answer and the ICE
 * candidates travel through the signalling client. What happens to the connection goes back to
 * the session on the main thread.
 */
public class CallingService extends Service implements CallSignaling.IceCandidateListener {

    private static final String TAG = "CallingService";

    /**
     * Told on the main thread what happens to the media connection.
     */
    public interface CallEventListener {
        /**
         * The media connection to the partner is up, the first time or again.
         */
        void onMediaConnected();

        /**
         * The media connection failed and can't be restored.
         */
        void onMediaFailed();

        /**
         * The media connection was lost and is being restored.
         */
        void onMediaLost();

        /**
         * Media stopped arriving: the connection is too poor for video.
         */
        void onMediaStalled();

        /**
         * micEnabled is the microphone state after isRemoteMuted switched it.
         */
        void onAudioToggle(boolean micEnabled);
    }

    public class ServiceBinder extends Binder {
        /**
         * Returned from onBind; in-process clients use it to reach this instance directly.
         */
        public CallingService getService() {
            return CallingService.this;
        }
    }

    private final ServiceBinder binder = new ServiceBinder();
    /**
     * Set to null in onSessionClosed, so runnables posted after the close tell no one.
     */
    private CallEventListener listener;
    private EglBase eglBase;
    /**
     * Null before setRtcClient and after onSessionClosed. The callbacks copy it to a local before
     * use, so it cannot turn null between the check and the send.
     */
    private XmppRtcClient rtcClient;
    private CallSignaling.PeerInfo peerInfo;
    private PeerConnection peerConnection;
    /**
     * Guarded by pendingCandidates together with the list. Candidates can be added to the
     * connection only once this is true.
     */
    private boolean remoteDescriptionSet;
    /**
     * Candidates that arrive before the connection exists or before the partner's description is
     * set. They are flushed in onSetSuccess and dropped on close.
     */
    private final List<IceCandidate> pendingCandidates = new ArrayList<>();
    private CameraVideoCapturer capturer;
    private MediaStream localStream;
    private AudioSource audioSource;
    private VideoSource videoSource;
    private VideoRenderer localRenderer;
    private VideoRenderer remoteRenderer;
    private AudioTrack localAudioTrack;
    private VideoTrack localVideoTrack;
    private VideoTrack remoteVideoTrack;
    private SurfaceViewRenderer localView;
    private SurfaceViewRenderer remoteView;

    /**
     * What happens to the peer connection, on its signalling thread.
     */
    private final PeerConnection.Observer peerObserver = new PeerConnection.Observer() {

        @Override
        public void onSignalingChange(PeerConnection.SignalingState newState) {
        }

        @Override
        public void onIceConnectionChange(final PeerConnection.IceConnectionState newState) {
            // The observer runs on a WebRTC thread; ThreadUtils.post moves the report to the
            // thread the listener expects.
            post(new Runnable() {
                @Override
                public void run() {
                    // Read once, so a close between the check and the call cannot cause a null
                    // dereference.
                    CallEventListener callListener = listener;
                    if (callListener == null) {
                        return;
                    }
                    switch (newState) {
                        case CONNECTED:
                            callListener.onMediaConnected();
                            break;
                        case DISCONNECTED:
                            callListener.onMediaLost();
                            break;
                        case FAILED:
                            callListener.onMediaFailed();
                            break;
                        // Other states, COMPLETED and CLOSED among them, are not passed on.
                        default:
                            break;
                    }
                }
            });
        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {
            // Only the loss of receiving is reported; receiving again (true) is not.
            if (!receiving) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onMediaStalled();
                        }
                    }
                });
            }
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
        }

        @Override
        public void onIceCandidate(IceCandidate candidate) {
            // Each local candidate is sent as soon as it is gathered, without waiting for
            // gathering to finish.
            XmppRtcClient client = rtcClient;
            if (client != null) {
                client.sendIceCandidate(candidate);
            }
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] candidates) {
            XmppRtcClient client = rtcClient;
            if (client != null) {
                client.sendIceCandidates(candidates);
            }
        }

        @Override
        public void onAddStream(final MediaStream stream) {
            post(new Runnable() {
                @Override
                public void run() {
                    // Only the first video track is used. An audio-only stream leaves
                    // remoteVideoTrack unchanged.
                    if (!stream.videoTracks.isEmpty()) {
                        remoteVideoTrack = stream.videoTracks.get(0);
                        // Without a view yet, setRemoteView attaches the renderer when the view
                        // arrives.
                        if (remoteView != null) {
                            remoteRenderer = new VideoRenderer(remoteView);
                            remoteVideoTrack.addRenderer(remoteRenderer);
                        }
                    }
                }
            });
        }

        @Override
        public void onRemoveStream(MediaStream stream) {
        }

        @Override
        public void onDataChannel(DataChannel dataChannel) {
        }

        @Override
        public void onRenegotiationNeeded() {
        }

        @Override
        public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        }
    };

    /**
     * Sets the local description it is handed and sends it to the partner: an offer as the
     * caller, an answer as the callee.
     */
    private final SdpObserver localSdpObserver = new SdpObserver() {
        @Override
        public void onCreateSuccess(final SessionDescription description) {
            // The connection may have been closed and cleared between the create request and this
            // callback.
            final PeerConnection connection = peerConnection;
            if (connection == null) {
                return;
            }
            // The description is sent only after it has been applied here, so the partner never
            // gets one this side failed to set.
            connection.setLocalDescription(new SdpObserver() {
                @Override
                public void onCreateSuccess(SessionDescription sessionDescription) {
                }

                @Override
                public void onSetSuccess() {
                    XmppRtcClient client = rtcClient;
                    if (client == null) {
                        return;
                    }
                    if (description.type == SessionDescription.Type.OFFER) {
                        client.sendOffer(description);
                    } else {
                        client.sendAnswer(description);
                    }
                }

                @Override
                public void onCreateFailure(String error) {
                }

                @Override
                public void onSetFailure(String error) {
                    Log.w(TAG, "Local description not set: " + error);
                }
            }, description);
        }

        @Override
        public void onSetSuccess() {
        }

        @Override
        public void onCreateFailure(String error) {
            Log.w(TAG, "Description not created: " + error);
        }

        @Override
        public void onSetFailure(String error) {
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        onSessionClosed();
        super.onDestroy();
    }

    private void post(Runnable runnable) {
        ThreadUtils.post(runnable);
    }

    /**
     * The microphone track always; the camera track when the device has a camera, sending from the
     * start only in a video call.
     */
    private MediaStream createLocalStream(PeerConnectionFactory factory) {
        MediaStream stream = factory.createLocalMediaStream("ARDAMS");
        MediaConstraints constraints = new MediaConstraints();
        audioSource = factory.createAudioSource(constraints);
        localAudioTrack = factory.createAudioTrack("ARDAMSa0", audioSource);
        stream.addTrack(localAudioTrack);

        // The false argument asks for frames in byte buffers rather than textures.
        CameraEnumerator enumerator = new Camera1Enumerator(false);
        String cameraName = null;
        for (String deviceName : enumerator.getDeviceNames()) {
            // The first camera is taken, and any front-facing one replaces it. Example: names
            // [back, front] end with front; if no camera faces front, the first one stays.
            if (cameraName == null || enumerator.isFrontFacing(deviceName)) {
                cameraName = deviceName;
            }
        }
        if (cameraName != null) {
            capturer = enumerator.createCapturer(cameraName, null);
        }
        if (capturer != null) {
            videoSource = factory.createVideoSource(capturer);
            localVideoTrack = factory.createVideoTrack("ARDAMSv0", videoSource);
            // Reads peerInfo at this moment. Without setPeerInfo before setCallSession, the camera
            // track starts disabled.
            localVideoTrack.setEnabled(peerInfo != null && peerInfo.muted);
            stream.addTrack(localVideoTrack);
            // The local view may come before or after the track; setLocalView covers the other
            // order.
            if (localView != null) {
                localRenderer = new VideoRenderer(localView);
                localVideoTrack.addRenderer(localRenderer);
            }
        }
        return stream;
    }

    public void setSession(CallSession session) {
        this.listener = session;
    }

    public void setEglBase(EglBase eglBase) {
        this.eglBase = eglBase;
    }

    public void setRtcClient(XmppRtcClient rtcClient) {
        this.rtcClient = rtcClient;
        // From now on, the partner's descriptions and candidates arrive through this service's
        // overrides.
        rtcClient.setObserver(this);
    }

    public void setPeerInfo(CallSignaling.PeerInfo peerInfo) {
        this.peerInfo = peerInfo;
    }

    /**
     * Opens the peer connection with the session's ICE servers. The caller's side makes the offer
     * at once; the callee's side waits for it.
     */
    public synchronized void setCallSession(CallSignaling.CallSession callSession) {
        // Only one connection per call; a second session is ignored until onSessionClosed clears
        // the field.
        if (peerConnection != null) {
            return;
        }
        PeerConnectionFactory factory = GroupCallProvider.getPeerConnectionFactory();
        // Created under the lock, so onIceCandidate sees either no connection and queues, or the
        // finished connection.
        synchronized (pendingCandidates) {
            peerConnection = factory.createPeerConnection(callSession.iceServers, peerObserver);
        }
        localStream = createLocalStream(factory);
        peerConnection.addStream(localStream);
        // Candidates replayed here still queue in onIceCandidate until the replayed description
        // has been set.
        if (callSession.sessionDescription != null) {
            onSessionDescription(callSession.sessionDescription);
        }
        for (IceCandidate candidate : callSession.iceCandidates) {
            onIceCandidate(candidate);
        }
        // The incoming side answers only once the partner's offer has been set, in
        // onSessionDescription.
        if (callSession.outgoing) {
            peerConnection.createOffer(localSdpObserver, new MediaConstraints());
        }
    }

    public void setLocalView(SurfaceViewRenderer localView) {
        this.localView = localView;
        if (localVideoTrack != null) {
            localRenderer = new VideoRenderer(localView);
            localVideoTrack.addRenderer(localRenderer);
        }
    }

    public void setRemoteView(SurfaceViewRenderer remoteView) {
        this.remoteView = remoteView;
        if (remoteVideoTrack != null) {
            remoteRenderer = new VideoRenderer(remoteView);
            remoteVideoTrack.addRenderer(remoteRenderer);
        }
    }

    public void clearViews() {
        // The renderers must be detached while the track fields still point at the tracks.
        if (localVideoTrack != null && localRenderer != null) {
            localVideoTrack.removeRenderer(localRenderer);
        }
        if (remoteVideoTrack != null && remoteRenderer != null) {
            remoteVideoTrack.removeRenderer(remoteRenderer);
        }
        localRenderer = null;
        remoteRenderer = null;
        localView = null;
        remoteView = null;
    }

    /**
     * Whether the service was put in the foreground with a call notification. startForeground is
     * the framework's own, so the framework is asked.
     */
    public boolean isForeground() {
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Integer.MAX_VALUE lists every running service; this one is found by class name, and
        // false means it is not running.
        for (ActivityManager.RunningServiceInfo info : activityManager.getRunningServices(Integer.MAX_VALUE)) {
            if (info.service.getClassName().equals(CallingService.class.getName())) {
                return info.foreground;
            }
        }
        return false;
    }

    /**
     * Switches the microphone on or off and tells which it is now.
     */
    public boolean isRemoteMuted() {
        if (localAudioTrack == null) {
            return true;
        }
        // The new state is the opposite of the current one. The caller gets it at once; the
        // listener hears of it later, on the posted thread.
        final boolean micEnabled = !localAudioTrack.enabled();
        localAudioTrack.setEnabled(micEnabled);
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAudioToggle(micEnabled);
                }
            }
        });
        return micEnabled;
    }

    public boolean isAudioOn() {
        // No track counts as on, so the UI shows the microphone as on before setCallSession.
        return localAudioTrack == null || localAudioTrack.enabled();
    }

    public boolean isVideoOn() {
        return localVideoTrack != null && localVideoTrack.enabled();
    }

    /**
     * Switches the camera on or off, tells the partner which media it now sends and tells whether
     * the camera is on.
     */
    public boolean updateAudioRoute() {
        if (localVideoTrack == null) {
            return false;
        }
        boolean videoOn = !localVideoTrack.enabled();
        localVideoTrack.setEnabled(videoOn);
        if (rtcClient != null) {
            // The partner is told whether video is now sent, so it can show or hide its remote
            // view.
            rtcClient.sendMediaType(videoOn);
        }
        return videoOn;
    }

    public void switchCamera() {
        if (capturer != null) {
            // A null handler, so the outcome of the switch is not reported.
            capturer.switchCamera(null);
        }
    }

    /**
     * Ends the media at once; the session sends the end of the call itself.
     */
    public synchronized void hangUp() {
        if (peerConnection != null) {
            // Only closes; the objects stay until onSessionClosed, which closes again and disposes
            // them.
            peerConnection.close();
        }
    }

    /**
     * Releases the connection, the tracks and the camera; the service is done with this call.
     */
    public synchronized void onSessionClosed() {
        // Cleared first, so callbacks still in flight neither report nor send anything for this
        // call.
        listener = null;
        rtcClient = null;
        if (peerConnection != null) {
            peerConnection.close();
            if (localStream != null) {
                // The stream is removed between close and dispose, while the connection object is
                // still valid.
                peerConnection.removeStream(localStream);
                localStream = null;
            }
            peerConnection.dispose();
            peerConnection = null;
        }
        synchronized (pendingCandidates) {
            // Reset so the next call queues its early candidates again.
            remoteDescriptionSet = false;
            pendingCandidates.clear();
        }
        if (capturer != null) {
            capturer.dispose();
            capturer = null;
        }
        if (localAudioTrack != null) {
            localAudioTrack.dispose();
            localAudioTrack = null;
        }
        if (localVideoTrack != null) {
            localVideoTrack.dispose();
            localVideoTrack = null;
        }
        if (audioSource != null) {
            audioSource.dispose();
            audioSource = null;
        }
        if (videoSource != null) {
            videoSource.dispose();
            videoSource = null;
        }
        remoteVideoTrack = null;
        // The track fields are already null here, so clearViews only drops the renderer and view
        // references.
        clearViews();
    }

    // --- the partner's descriptions and candidates, from the signalling client ---

    /**
     * Candidates that come before the partner's description wait for it.
     */
    @Override
    public void onIceCandidate(IceCandidate iceCandidate) {
        PeerConnection connection;
        synchronized (pendingCandidates) {
            connection = peerConnection;
            // Queued when there is no connection yet or the partner's description is not set.
            if (connection == null || !remoteDescriptionSet) {
                pendingCandidates.add(iceCandidate);
                return;
            }
        }
        // Added outside the lock, so a slow add does not block other signalling.
        connection.addIceCandidate(iceCandidate);
    }

    @Override
    public void onIceCandidates(IceCandidate[] iceCandidates) {
        // The candidates handed in here are removed from the connection rather than added.
        if (peerConnection != null) {
            peerConnection.removeIceCandidates(iceCandidates);
        }
    }

    /**
     * An offer is answered; an answer completes the negotiation.
     */
    @Override
    public void onSessionDescription(final SessionDescription sessionDescription) {
        // Dropped without a connection; a description that comes in before setCallSession is
        // replayed from the session instead.
        final PeerConnection connection = peerConnection;
        if (connection == null) {
            return;
        }
        connection.setRemoteDescription(new SdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription description) {
            }

            @Override
            public void onSetSuccess() {
                List<IceCandidate> waiting;
                synchronized (pendingCandidates) {
                    // Flag and list change together under the lock, so no candidate can be queued
                    // after the copy and then be left behind.
                    remoteDescriptionSet = true;
                    waiting = new ArrayList<>(pendingCandidates);
                    pendingCandidates.clear();
                }
                for (IceCandidate candidate : waiting) {
                    connection.addIceCandidate(candidate);
                }
                // Created after the flush, so the answer follows the remote candidates being
                // added.
                if (sessionDescription.type == SessionDescription.Type.OFFER) {
                    connection.createAnswer(localSdpObserver, new MediaConstraints());
                }
            }

            @Override
            public void onCreateFailure(String error) {
            }

            @Override
            public void onSetFailure(String error) {
                Log.w(TAG, "Remote description not set: " + error);
            }
        }, sessionDescription);
    }
}
