/*
 * Stand-in for org.webrtc.Logging (the WebRTC media engine, native and not served here): the engine's log, written to android.util.Log.
 */
package org.webrtc;


import android.util.Log;

public class Logging {

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }
}
