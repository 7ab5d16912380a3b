/*
 * Hosts EditProfileFragment full-screen and lets fragments hook the back button through
 * BackPressInterceptor. onCreate adds the fragment only on a fresh start, since after recreation
 * the fragment manager restores it. onBackPressed asks every registered interceptor and goes on
 * with the default back action unless one returns true.
 */
package com.cylevel.youchat.setup.editprofile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.cylevel.youchat.base.BaseActivity;

import java.util.LinkedList;
import java.util.List;

public class TabletEditProfileActivity extends BaseActivity {

    private List<BackPressInterceptor> interceptors = new LinkedList<>();

    /**
     * Does nothing when the fragment is detached or hosted by another activity.
     */
    public static void attachInterceptor(Fragment from, BackPressInterceptor interceptor) {
        if(from.getActivity() instanceof TabletEditProfileActivity) {
            ((TabletEditProfileActivity) from.getActivity()).addInterceptor(interceptor);
        }
    }

    public void addInterceptor(BackPressInterceptor interceptor) {
        interceptors.add(interceptor);
    }

    public interface BackPressInterceptor {
        boolean intercept();
    }

    @Override
    public void onBackPressed() {
        if(interceptors.size() > 0) {
            boolean stopBack = false;
            for (BackPressInterceptor itc: interceptors) {
                // Every interceptor runs even after one asks to stop, because |= does not
                // short-circuit.
                stopBack |= itc.intercept();
            }
            if(stopBack) {
                return;
            }
        }

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(android.R.id.content, EditProfileFragment.newInstance());
            transaction.commit();
        }
    }
}
