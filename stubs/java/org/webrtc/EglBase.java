/*
 * Stand-in for org.webrtc.EglBase (the WebRTC media engine, native and not served here): the OpenGL context that renderers share; the stand-in draws nothing, so it holds no GL state.
 */
package org.webrtc;


public class EglBase {

    /** The shared context handed to renderers. */
    public interface Context {
    }

    private final Context context = new Context() {
    };
    private boolean released;

    private EglBase() {
    }

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        if (released) {
            throw new IllegalStateException("EglBase released");
        }
        return context;
    }

    public void release() {
        released = true;
    }
}
