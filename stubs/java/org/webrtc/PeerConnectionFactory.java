/*
 * Stand-in for org.webrtc.PeerConnectionFactory (the WebRTC media engine, native and not served
 * here): makes peer connections, local streams, tracks and sources. Its peer connections do their
 * work and call their observers on one signalling thread, as the engine does.
 */
package org.webrtc;

import android.content.Context;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class PeerConnectionFactory {

    private static volatile boolean initialized;

    private final ExecutorService signalingThread = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(final Runnable runnable) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    PeerConnection.ON_SIGNALING_THREAD.set(Boolean.TRUE);
                    runnable.run();
                }
            }, "signaling_thread");
            thread.setDaemon(true);
            return thread;
        }
    });

    private PeerConnectionFactory() {
    }

    /**
     * Prepares the engine once per process; a factory can be built after it.
     */
    public static void initialize(InitializationOptions options) {
        // Options are ignored and only a flag is set; the real engine loads its native library
        // here.
        initialized = true;
    }

    public static Builder builder() {
        return new Builder();
    }

    public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers, PeerConnection.Observer observer) {
        return new PeerConnection(signalingThread, iceServers, observer);
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream(label);
    }

    /**
     * The capturer is ignored; a real source takes its frames.
     */
    public VideoSource createVideoSource(VideoCapturer capturer) {
        return new VideoSource();
    }

    /**
     * The source is ignored; a real track carries its frames.
     */
    public VideoTrack createVideoTrack(String id, VideoSource source) {
        return new VideoTrack(id);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource();
    }

    /**
     * The source is ignored, unlike the real engine.
     */
    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(id);
    }

    /** Options of the engine as a whole. */
    public static class InitializationOptions {

        final boolean enableVideoHwAcceleration;

        private InitializationOptions(boolean enableVideoHwAcceleration) {
            this.enableVideoHwAcceleration = enableVideoHwAcceleration;
        }

        /**
         * The context is dropped; the real builder keeps it.
         */
        public static Builder builder(Context applicationContext) {
            return new Builder();
        }

        public static class Builder {

            private boolean enableVideoHwAcceleration;

            Builder() {
            }

            public Builder setEnableVideoHwAcceleration(boolean enableVideoHwAcceleration) {
                this.enableVideoHwAcceleration = enableVideoHwAcceleration;
                return this;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions(enableVideoHwAcceleration);
            }
        }
    }

    /** Options of one factory. */
    public static class Options {
    }

    public static class Builder {

        private Options options;

        private Builder() {
        }

        public Builder setOptions(Options options) {
            this.options = options;
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            if (!initialized) {
                throw new IllegalStateException("PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory.");
            }
            return new PeerConnectionFactory();
        }
    }
}
