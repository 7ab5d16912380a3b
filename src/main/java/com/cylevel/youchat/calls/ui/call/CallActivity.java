/*
 * Runs the full-screen call screen, which can show over the lock screen and turn the screen on.
 * onCreate reads a session id from the launching intent and finishes at once if that session is
 * missing or fails validateArgs. Otherwise it sets up the two WebRTC renderers, the CallPresenter,
 * the controls presenter and, on first creation, the controls and HUD fragments, then asks for
 * permissions. A full grant calls setCallActive(true), which attaches the renderers to the
 * session. The presenter then calls back through the CallView methods to arrange the video
 * layouts, and close, back and destroy release the renderers while holding the presenter's lock.
 */
package com.cylevel.youchat.calls.ui.call;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.cylevel.youchat.R;
import com.cylevel.youchat.calls.service.CallSession;
import com.cylevel.youchat.calls.ui.PercentFrameLayout;
import com.cylevel.youchat.calls.ui.controls.CallFragment;
import com.cylevel.youchat.calls.ui.controls.CallPresenterImpl;
import com.cylevel.youchat.calls.ui.utils.CallHudFragment;
import com.cylevel.youchat.calls.util.CallAudioRouter;
import com.cylevel.youchat.util.PermissionHelper;
import com.cylevel.youchat.util.StringUtils;

import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

public class CallActivity extends AppCompatActivity implements
        CallView {

    /**
     * Both tags hold the same simple class name; ERROR_TAG is used only to log a missing or
     * invalid session before finishing.
     */
    private static final String ERROR_TAG = CallActivity.class.getSimpleName();
    private static final String TAG = CallActivity.class.getSimpleName();

    /**
     * These are bound from the layout in onCreate and set to null once released, so any code that
     * can run after close, back or destroy must null-check them, as the orientation listener does.
     */
    private SurfaceViewRenderer remoteRenderer;
    private SurfaceViewRenderer localRenderer;
    private PercentFrameLayout remoteVideoLayout;
    private PercentFrameLayout localVideoLayout;
    private RendererCommon.ScalingType scalingType;
    private CallFragment controlsFragment;
    private CallHudFragment hudFragment;
    /**
     * controlsPresenter drives the controls fragment, while callPresenter owns the call session
     * and also serves as the monitor that guards renderer release.
     */
    private CallPresenterImpl controlsPresenter;
    private CallPresenter callPresenter;

    /**
     * Both stay null when onCreate finishes early on an invalid session; finishing inside onCreate
     * skips onResume and onPause, so those methods never see the null values.
     */
    private OrientationEventListener orientationListener;
    private CallAudioRouter audioRouter;

    /**
     * Keeps the window awake, above the keyguard and fullscreen, and uses sticky immersive mode so
     * swiped-in system bars hide again; it runs from onCreate and again on every focus change.
     */
    private void hideSystemUi() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // setSystemUiVisibility replaces the whole flag set, so this also clears the layout flags
        // that onCreate applies afterwards on API 19 and up.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * The session id extra set here is the key onCreate uses to look up the CallSession again; the
     * action is just the class name.
     */
    public static Intent createIntent(Context context, String sessionId) {
        Intent intent = new Intent();
        intent.setClass(context, CallActivity.class);
        intent.setAction(CallActivity.class.getName());
        intent.putExtra("com.cylevel.youchat.calls.SID", sessionId);
        return intent;
    }

    /**
     * Uses the same existence and validateArgs check as onCreate, so an invalid session never
     * launches the screen.
     */
    public static void start(Activity activity, String sessionId) {
        CallSession currentSession = CallSession.getSession(sessionId);
        if (currentSession != null && currentSession.validateArgs()) {
            Intent intent = createIntent(activity, sessionId);
            activity.startActivity(intent);
        }
    }

    /**
     * Only the all-granted path acts; single grants and denials are ignored here. After a grant
     * the call is activated, and the answer action, if present, is consumed.
     */
    public void checkPermissionsAndAnswer() {
        PermissionHelper.requestCameraAudioAndPhoneStatePermissions(this, new PermissionHelper.MultiPermissionCallback() {
            @Override
            public void onPermissionDenied(String permission) {
            }

            @Override
            public void onPermissionGranted(String permission) {
            }

            @Override
            public void onAllPermissionsGranted() {
                callPresenter.setCallActive(true);
                // The action extra is optional; without it, granting permissions only activates
                // the call and does not answer it.
                String action = getIntent().getStringExtra("com.cylevel.youchat.call.service.action");
                if (StringUtils.isEmpty(action)) {
                    return;
                }
                if (action.equals("com.cylevel.youchat.call.service.action.answer.call")) {
                    // The extra is removed before onAnswered so that a second grant callback on
                    // this same intent, such as the one in onRequestPermissionsResult, cannot
                    // answer the call twice.
                    getIntent().removeExtra("com.cylevel.youchat.call.service.action");
                    controlsPresenter.onAnswered();
                }
            }
        });
    }

    @Override
    public void close() {
        // This lock is the same monitor used by onBackPressed and onDestroy, so only one of these
        // release sequences runs at a time.
        synchronized (callPresenter) {
            orientationListener.disable();
            callPresenter.release();
            if (remoteRenderer != null) {
                remoteRenderer.release();
                // Nulling the renderer after release lets the later paths skip it; onDestroy then
                // finds localRenderer null and skips its whole block.
                remoteRenderer = null;
            }
            if (localRenderer != null) {
                localRenderer.release();
                localRenderer = null;
            }
        }
        finish();
    }

    @Override
    public void accept(CallPresenterContract presenter) {
        // The cast assumes the presenter is a CallPresenter; any other CallPresenterContract
        // implementation would throw ClassCastException here.
        callPresenter = (CallPresenter) presenter;
    }

    @Override
    public void showLocalFullScreen() {
        // The remote view is hidden and the local layout is stretched to the full 0,0,100,100
        // percentages; requestLayout makes the renderer pick up the new bounds.
        remoteRenderer.setVisibility(View.INVISIBLE);
        localVideoLayout.setPercentages(0, 0, 100, 100);
        localRenderer.requestLayout();
        localRenderer.setVisibility(View.VISIBLE);
    }

    @Override
    public void showConnected() {
        // Per CallView, the remote view fills the screen and the local view becomes a small
        // overlay placed by the 72,1,25,25 percentages; both renderers are relaid out and made
        // visible.
        localVideoLayout.setPercentages(72, 1, 25, 25);
        remoteVideoLayout.setPercentages(0, 0, 100, 100);
        localRenderer.requestLayout();
        remoteRenderer.requestLayout();
        localRenderer.setVisibility(View.VISIBLE);
        remoteRenderer.setVisibility(View.VISIBLE);
    }

    @Override
    public SurfaceViewRenderer getLocalRenderer() {
        return localRenderer;
    }

    @Override
    public void showPermissionDeniedMessage() {
        Toast.makeText(this, R.string.call_activity_no_permissions_message, Toast.LENGTH_LONG).show();
    }

    @Override
    public SurfaceViewRenderer getRemoteRenderer() {
        return remoteRenderer;
    }

    @Override
    public void showRemoteFullScreen() {
        // This is the mirror of showLocalFullScreen: the local renderer is hidden but keeps its
        // last layout percentages.
        localRenderer.setVisibility(View.INVISIBLE);
        remoteVideoLayout.setPercentages(0, 0, 100, 100);
        remoteRenderer.setVisibility(View.VISIBLE);
        localRenderer.requestLayout();
        remoteRenderer.requestLayout();
    }

    @Override
    public void onBackPressed() {
        // This performs the same release as close, but it does not disable the orientation
        // listener; onPause disables it as the activity leaves.
        synchronized (callPresenter) {
            callPresenter.release();
            if (remoteRenderer != null) {
                remoteRenderer.release();
                remoteRenderer = null;
            }
            if (localRenderer != null) {
                localRenderer.release();
                localRenderer = null;
            }
        }
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate: ");
        // requestWindowFeature must run before any content is set, and the lock-screen flag is
        // added before super.onCreate so the first frame can appear above the keyguard.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        super.onCreate(savedInstanceState);
        // On API 27 and up, these Activity methods take the place of the window flags for showing
        // over the lock screen and waking the display.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }
        // Portrait is fixed, so the window does not rotate; device rotation reaches the code only
        // through the orientation listener.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Intent intent = getIntent();
        String sessionId = intent.getStringExtra("com.cylevel.youchat.calls.SID");
        // On a missing or invalid session, none of the view, presenter or listener fields are set,
        // and the else branch finishes the activity.
        CallSession currentSession = CallSession.getSession(sessionId);
        if (currentSession != null && currentSession.validateArgs()) {
            hideSystemUi();
            setContentView(R.layout.activity_call);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                getWindow().setStatusBarColor(Color.TRANSPARENT);
                getWindow().setNavigationBarColor(Color.TRANSPARENT);
                // On Lollipop and up, both bars are drawn transparent and the content is laid out
                // behind them; KitKat gets the same effect with the translucent flags.
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                //noinspection deprecation
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }
            getWindow().getDecorView().setKeepScreenOn(true);
            scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL;
            localRenderer = findViewById(R.id.local_video_view);
            remoteRenderer = findViewById(R.id.remote_video_view);
            localVideoLayout = findViewById(R.id.local_video_layout);
            remoteVideoLayout = findViewById(R.id.remote_video_layout);
            remoteRenderer.setScalingType(scalingType);
            localRenderer.setScalingType(scalingType);
            // The local preview starts mirrored; the orientation listener later sets mirroring
            // from the presenter's isSingleCamera flag.
            remoteRenderer.setMirror(false);
            localRenderer.setMirror(true);

            // Re-applies the local preview mirroring as the device rotates.
            orientationListener = new OrientationEventListener(this) {
                // The value starts at -1, and each band compares it with the marker 1 or 2 before
                // re-applying mirroring.
                int lastOrientation = -1;

                @Override
                public void onOrientationChanged(int orientation) {
                    // A value of -1 is OrientationEventListener.ORIENTATION_UNKNOWN, reported when
                    // the device lies flat, and it is ignored.
                    if (orientation == -1) {
                        return;
                    }

                    // The four handled bands are 0 to 80, 90 to 159, 170 to 249 and 270 to 339
                    // degrees; readings in the gaps, such as 85 or 345, change no mirroring but
                    // are still recorded below.
                    if (orientation <= 80) {
                        if (lastOrientation != 1) {
                            lastOrientation = 1;
                            if (localRenderer != null) {
                                localRenderer.setMirror(!callPresenter.isSingleCamera);
                            }
                        }
                    } else if (orientation >= 90 && orientation < 160) {
                        if (lastOrientation != 2) {
                            lastOrientation = 2;
                            if (localRenderer != null) {
                                localRenderer.setMirror(!callPresenter.isSingleCamera);
                            }
                        }
                    } else if (orientation >= 170 && orientation < 250) {
                        if (lastOrientation != 1) {
                            if (localRenderer != null) {
                                localRenderer.setMirror(!callPresenter.isSingleCamera);
                            }
                        }
                    } else if (orientation >= 270 && orientation < 340) {
                        if (lastOrientation != 2) {
                            if (localRenderer != null) {
                                localRenderer.setMirror(!callPresenter.isSingleCamera);
                            }
                        }
                    }
                    // The raw degree reading is stored after every handled reading, so a reading
                    // of 45 leaves lastOrientation at 45 rather than at the band marker.
                    lastOrientation = orientation;
                }
            };

            audioRouter = new CallAudioRouter(this);

            // The CallPresenter constructor looks up and checks the session a second time, and it
            // detects cameras by treating this activity as the Activity it needs.
            callPresenter = new CallPresenter(this, sessionId);
            boolean notFragmentRecreation = false;
            // A non-null result means the FragmentManager has restored the fragments after
            // recreation; in that case they are not added again and the HUD setup below is
            // skipped.
            controlsFragment = (CallFragment) getFragmentManager().findFragmentByTag("CONTROLS");
            if (controlsFragment == null) {
                controlsFragment = new CallFragment();
                hudFragment = new CallHudFragment();
                notFragmentRecreation = true;
            }
            // A new controls presenter is built on each creation around the new or restored
            // fragment, and it is then handed to the call presenter so both directions are wired.
            controlsPresenter = new CallPresenterImpl(controlsFragment, callPresenter, currentSession.getArgs(), currentSession.isAudioOn());
            callPresenter.setControlsPresenter(controlsPresenter);
            if (notFragmentRecreation) {
                hudFragment.setAudioRouter(audioRouter);
                hudFragment.setArguments(intent.getExtras());
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.add(R.id.call_fragment_container, controlsFragment, "CONTROLS");
                transaction.add(R.id.hud_fragment_container, hudFragment, "HUD");
                transaction.commit();
            }

            // Both renderers must be initialised with the session's shared EGL context before the
            // session draws into them; that is why this runs after the CallPresenter exists.
            localRenderer.init(callPresenter.getSession().getEglBase().getEglBaseContext(), null);
            remoteRenderer.init(callPresenter.getSession().getEglBase().getEglBaseContext(), null);
            // Marking the local surface as a media overlay makes it draw above the remote surface
            // when the two overlap.
            localRenderer.setZOrderMediaOverlay(true);

            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap on either video surface toggles the call controls.
                    controlsPresenter.onToggleActive();
                }
            };
            localRenderer.setOnClickListener(clickListener);
            remoteRenderer.setOnClickListener(clickListener);
            // Permission handling comes last, because its grant path calls into callPresenter and
            // controlsPresenter, which must already exist.
            checkPermissionsAndAnswer();
        } else {
            Log.d(ERROR_TAG, "Session not found or is not valid");
            finish();
        }
    }

    @Override
    public void onDestroy() {
        // Both checks are needed because onDestroy also runs after an early finish in onCreate,
        // when these fields are null, and after close or back, which have already released the
        // renderers.
        if (callPresenter != null && localRenderer != null) {
            synchronized (callPresenter) {
                if (callPresenter.getSession() != null) {
                    // The session's views are detached before the renderers are released, so the
                    // session stops using surfaces that are being torn down.
                    callPresenter.getSession().detachViews();
                }
                if (remoteRenderer != null) {
                    remoteRenderer.release();
                    remoteRenderer = null;
                }
                localRenderer.release();
                localRenderer = null;
            }
        }
        if (controlsPresenter != null) {
            controlsPresenter.release();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Audio routing and orientation tracking run only between onResume and onPause, matching
        // the start and enable calls in onResume.
        audioRouter.stop();
        orientationListener.disable();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Only request code 15 is handled here; any other code is passed on to the superclass.
        if (requestCode == 15) {
            PermissionHelper.checkPermissionResults(permissions, grantResults, new PermissionHelper.PermissionResultCallback() {
                @Override
                public void onDenied() {
                    // A denial makes the presenter show the denial message, abort the call and
                    // close the screen with the failed status.
                    callPresenter.setCallActive(false);
                }

                @Override
                public void onGranted() {
                    // This grant path repeats onAllPermissionsGranted, including the one-time
                    // removal of the answer action.
                    callPresenter.setCallActive(true);
                    String action = getIntent().getStringExtra("com.cylevel.youchat.call.service.action");
                    if (StringUtils.isEmpty(action)) {
                        return;
                    }
                    if (action.equals("com.cylevel.youchat.call.service.action.answer.call")) {
                        getIntent().removeExtra("com.cylevel.youchat.call.service.action");
                        controlsPresenter.onAnswered();
                    }
                }
            });
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        audioRouter.start();
        orientationListener.enable();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Immersive flags are put back on both gaining and losing focus, for example after a
        // dialog or after the user swipes in the system bars.
        hideSystemUi();
    }
}
