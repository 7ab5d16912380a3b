package com.cylevel.youchat.calls.ui.utils;

import android.app.Fragment;

import com.cylevel.youchat.calls.util.CallAudioRouter;

/**
 * The layer above the call controls, in hud_fragment_container. It draws no view of its own and
 * keeps the screen's audio router.
 */
public class CallHudFragment extends Fragment {

    private CallAudioRouter audioRouter;

    public void setAudioRouter(CallAudioRouter audioRouter) {
        this.audioRouter = audioRouter;
    }
}
