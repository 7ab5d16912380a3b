/*
 * Hosts a group call screen that can appear over the lock screen. onCreate validates the intent
 * extras, turns the action extra into a GroupCallAction and dispatches it. Picking users shows a
 * picker fragment. Call actions request camera, audio and phone-state permissions; once granted,
 * they start GroupCallService if no call is held and show the call fragment with the same extras.
 * Refused permissions stop the ringer, and the denied branch of the permission result also closes
 * the screen.
 */
package com.cylevel.youchat.groupcall;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;

import com.cylevel.youchat.R;
import com.cylevel.youchat.base.BaseActivity;
import com.cylevel.youchat.call.RingerFacade;
import com.cylevel.youchat.groupcall.service.GroupCallService;
import com.cylevel.youchat.groupcall.session.GroupCallProvider;
import com.cylevel.youchat.groupcall.ui.GroupCallDialogFactory;
import com.cylevel.youchat.groupcall.ui.GroupCallFragment;
import com.cylevel.youchat.groupcall.ui.GroupCallPickerFragment;
import com.cylevel.youchat.util.PermissionHelper;

import java.util.ArrayList;

public class GroupCallBaseActivity extends BaseActivity
{
    /**
     * Stopped both when the call fragment is shown and when a permission is refused.
     */
    private RingerFacade ringer = new RingerFacade();
    /**
     * Set in onCreate only after the intent passes validation; dispatchAction relies on it being
     * non-null.
     */
    private GroupCallAction action;

    private void requestCallPermissions()
    {
        PermissionHelper.requestCameraAudioAndPhoneStatePermissions(this, new PermissionHelper.MultiPermissionCallback()
        {
            @Override
            public void onAllPermissionsGranted()
            {
                startCallService();
            }

            @Override
            public void onPermissionGranted(String permission)
            {
            }

            @Override
            public void onPermissionDenied(String permission)
            {
                // A single denied permission only silences the ringer and leaves the activity
                // open, unlike the denied branch of onRequestPermissionsResult.
                if (ringer.isRinging())
                    ringer.stop();
            }
        });
    }

    private void startCallService()
    {
        Bundle extras = (getIntent() != null) ? getIntent().getExtras() : null;
        // The service is started only when the controller holds no call, so reopening the screen
        // during a call reuses that call; the ringer stop and the fragment display happen in both
        // cases.
        if (GroupCallProvider.getCallService().getCall() == null)
        {
            Intent intent = new Intent(this, GroupCallService.class);
            if (extras != null)
                intent.putExtras(extras);
            startService(intent);
        }
        ringer.stop();
        showCallFragment(extras);
    }

    private void setupToolbar()
    {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    private void dispatchAction()
    {
        Bundle extras = getIntent().getExtras();
        switch (action)
        {
            case PICK_USERS:
                showPickUsersFragment(extras);
                break;
            case INITIATE:
            // Starting or answering needs no existing call; the permission flow leads on to
            // startCallService.
            case ANSWER:
            {
                requestCallPermissions();
            }
                break;
            case RECEIVE:
            // Receive and open apply only to a call the controller already holds; without one the
            // screen closes.
            case OPEN:
            {
                if (GroupCallProvider.getCallService().getCall() != null)
                    requestCallPermissions();
                else
                    finish();
            }
                break;
            // INVITE has no case of its own, so it lands here and closes the activity.
            default:
                finish();
                break;
        }
    }

    private boolean isValidIntent(Bundle bundle)
    {
        if (bundle == null)
            return false;
        if (!bundle.containsKey("action"))
            return false;
        // Actions that start or join a call need a non-empty users list. Example: RECEIVE with
        // users absent or empty fails, while PICK_USERS or OPEN without users passes.
        if (GroupCallAction.RECEIVE.name().equals(bundle.getString("action")) || GroupCallAction.INITIATE.name().equals(bundle.getString("action")) ||
                GroupCallAction.ANSWER.name().equals(bundle.getString("action")))
        {
            ArrayList<String> users = bundle.getStringArrayList("users");
            if (users == null || users.isEmpty())
                return false;
        }
        return true;
    }

    private void showCallFragment(Bundle args)
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager == null)
            return;
        GroupCallFragment fragment = new GroupCallFragment();
        fragment.setArguments(args);
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.container_frameLayout, fragment, "GroupCallFragment");
        // commitAllowingStateLoss lets this run from a permission callback that may arrive after
        // the state was saved, where commit would throw.
        ft.commitAllowingStateLoss();

        findViewById(R.id.empty_state_image).setVisibility(View.GONE);
    }

    private void showPickUsersFragment(Bundle args)
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager == null)
            return;
        GroupCallPickerFragment fragment = GroupCallDialogFactory.create(args);
        // The factory may return null; then nothing is shown and the empty-state image stays
        // visible.
        if (fragment == null)
            return;
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.container_frameLayout, fragment);
        ft.commit();

        findViewById(R.id.empty_state_image).setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        // Lock-screen window flags are set both before and after super.onCreate, and on API 27 and
        // later setShowWhenLocked and setTurnScreenOn are called as well.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
        {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        setContentView(R.layout.activity_base_container);
        getWindow().getDecorView().setKeepScreenOn(true);

        findViewById(R.id.empty_state_image).setVisibility(View.VISIBLE);

        setupToolbar();

        Bundle extras = getIntent().getExtras();
        // A missing or invalid bundle finishes the activity before action is ever set.
        if (!isValidIntent(extras))
        {
            finish();
            return;
        }

        // valueOf throws if the string is not the exact name of a constant, for example a
        // lowercase value.
        action = GroupCallAction.valueOf(extras.getString("action"));
        dispatchAction();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        // Only results for request code 15 are handled here: a grant starts the call, and a denial
        // stops the ringer and closes the screen. Other codes go to the superclass.
        if (requestCode == 15)
        {
            PermissionHelper.checkPermissionResults(permissions, grantResults, new PermissionHelper.PermissionResultCallback()
            {
                @Override
                public void onGranted()
                {
                    startCallService();
                }

                @Override
                public void onDenied()
                {
                    ringer.stop();
                    finish();
                }
            });
        }
        else
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
