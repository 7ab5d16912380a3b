/*
 * Holds six flags for one participant's media: whether a microphone and a camera were found,
 * whether access to each was accepted, and whether each is muted. Instances come from Builder or
 * fromJson, go out through toJson, and are compared flag by flag in equals. Only the two mute
 * flags can be changed after construction.
 */
package com.cylevel.youchat.conference;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaState {

    private boolean microphoneFound = false;
    private boolean cameraFound = false;
    private boolean microphoneAccepted = false;
    private boolean cameraAccessAccepted = false;
    private boolean microphoneMuted = false;
    private boolean cameraMuted = false;

    /**
     * Each of the six keys is required and must hold a boolean or the string true or false. A
     * missing key or any other value makes getBoolean throw JSONException, so no partly filled
     * state is returned.
     */
    public static MediaState fromJson(JSONObject json) throws JSONException {
        MediaState mediaState = new MediaState();
        mediaState.microphoneFound = json.getBoolean("microphoneFound");
        mediaState.cameraFound = json.getBoolean("cameraFound");
        mediaState.microphoneAccepted = json.getBoolean("microphoneAccepted");
        mediaState.cameraAccessAccepted = json.getBoolean("cameraAccessAccepted");
        mediaState.microphoneMuted = json.getBoolean("microphoneMuted");
        mediaState.cameraMuted = json.getBoolean("cameraMuted");
        return mediaState;
    }

    /**
     * Writes the same six keys that fromJson reads, so fromJson(state.toJson()) gives a state
     * equal to the original.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("microphoneFound", microphoneFound);
        json.put("cameraFound", cameraFound);
        json.put("microphoneAccepted", microphoneAccepted);
        json.put("cameraAccessAccepted", cameraAccessAccepted);
        json.put("microphoneMuted", microphoneMuted);
        json.put("cameraMuted", cameraMuted);
        return json;
    }

    public void setCameraMuted(boolean muted) {
        this.cameraMuted = muted;
    }

    public void setMicrophoneMuted(boolean muted) {
        this.microphoneMuted = muted;
    }

    public boolean isCameraMuted() {
        return cameraMuted;
    }

    public boolean isMicrophoneMuted() {
        return microphoneMuted;
    }

    /**
     * Two states are equal only when all six flags match; a null or non-MediaState argument is
     * never equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj instanceof MediaState) {
            MediaState state = (MediaState)obj;
            return this.microphoneFound == state.microphoneFound
                    && this.cameraFound == state.cameraFound
                    && this.microphoneAccepted == state.microphoneAccepted
                    && this.cameraAccessAccepted == state.cameraAccessAccepted
                    && this.microphoneMuted == state.microphoneMuted
                    && this.cameraMuted == state.cameraMuted;
        }
        return false;
    }

    /**
     * Starts from an all-false state and sets flags one call at a time. build hands back the
     * instance the builder holds, not a copy, so setters called after build still change the
     * returned state.
     */
    public static class Builder {
        private MediaState state = new MediaState();

        public Builder microphoneFound(boolean found) {
            state.microphoneFound = found;
            return this;
        }

        public Builder cameraFound(boolean found) {
            state.cameraFound = found;
            return this;
        }

        public Builder microphoneAccepted(boolean accepted) {
            state.microphoneAccepted = accepted;
            return this;
        }

        public Builder cameraAccessAccepted(boolean accepted) {
            state.cameraAccessAccepted = accepted;
            return this;
        }

        public Builder microphoneMuted(boolean muted) {
            state.microphoneMuted = muted;
            return this;
        }

        public Builder cameraMuted(boolean muted) {
            state.cameraMuted = muted;
            return this;
        }

        public MediaState build() {
            return state;
        }

    }
}
