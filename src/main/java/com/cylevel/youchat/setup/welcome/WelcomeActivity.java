package com.cylevel.youchat.setup.welcome;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;

import com.cylevel.youchat.R;
import com.cylevel.youchat.base.BaseActivity;
import com.cylevel.youchat.setup.RegisterActivity;
import com.cylevel.youchat.util.AppPreferences;
import com.cylevel.youchat.util.StartupRouter;
import com.cylevel.youchat.util.StringUtils;

/**
 * A welcome activity with a welcome page and a button to continue.
 */
public class WelcomeActivity extends BaseActivity {
    /**
     * The {@link PagerAdapter} that will provide
     * fragments for each of the sections.
     */
    private WelcomePagerAdapter pagerAdapter;

    /**
     * The {@link ViewPager} that will host the section contents.
     */
    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        // Reset the setup state and persist the preferences.
        AppPreferences.getInstance().setPendingUserInfo(true);
        AppPreferences.getInstance().saveAll();

        // Create the adapter that returns the welcome fragment.
        pagerAdapter = new WelcomePagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        viewPager = (ViewPager) findViewById(R.id.container);
        viewPager.setAdapter(pagerAdapter);

        Button button = (Button) findViewById(R.id.button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // open RegisterActivity if there is no register referrer
                if (!StringUtils.isNotEmpty(AppPreferences.getInstance().getRegisterReferrerIdFromUrl())) {
                    Intent intent = new Intent(WelcomeActivity.this, RegisterActivity.class);
                    startActivity(intent);
                } else {
                    StartupRouter.openLoginFresh(WelcomeActivity.this);
                    finish();
                }
            }
        });

        if (AppPreferences.getInstance().isLoginAnotherDevice()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(WelcomeActivity.this);
            builder.setMessage(R.string.another_login_message);
            builder.setTitle(R.string.another_login_header);
            builder.setIcon(R.drawable.ic_profile_logout);
            builder.setCancelable(false);
            builder.setNeutralButton(R.string.another_login_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    AppPreferences.getInstance().setLoginAnotherDevice(false);
                }
            });
            builder.show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * A {@link r} that returns welcome fragment.
     */
    public class WelcomePagerAdapter extends FragmentPagerAdapter {

        public WelcomePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return WelcomeFragment.newInstance();
        }

        @Override
        public int getCount() {
            // show 1 page in number.
            return 1;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return null;
        }
    }
}
