package com.cylevel.youchat.base;

import android.support.v7.app.AppCompatActivity;

/**
 * The common base of the app's screens: an AppCompatActivity, so every screen has the support
 * action bar, the support fragment manager and the app's AppCompat theme.
 */
public class BaseActivity extends AppCompatActivity {
}
