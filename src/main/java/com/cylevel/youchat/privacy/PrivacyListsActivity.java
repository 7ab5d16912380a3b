/*
 * Hosts the privacy list screen. onCreate sets the layout, installs the toolbar as the action bar
 * with an up arrow and a title, and on first creation places a PrivacyListFragment into the
 * content frame.
 */
package com.cylevel.youchat.privacy;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.cylevel.youchat.R;
import com.cylevel.youchat.base.BaseActivity;

public class PrivacyListsActivity extends BaseActivity {

    void showFragment(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // replace removes any fragment already in the frame. The transaction is not added to the
        // back stack, so back leaves the activity.
        transaction.replace(R.id.black_list_content_frame, fragment);
        transaction.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_lists);

        Toolbar mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        android.support.v7.app.ActionBar ab = getSupportActionBar();
        if (ab != null){
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(R.string.privacy_list_title);
        }
        // On recreation the fragment manager restores the existing fragment from saved state.
        // Replacing it here would swap that restored fragment for a fresh one.
        if (savedInstanceState == null) {
            showFragment(PrivacyListFragment.newInstance(PrivacyProvider.provideComponent()));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes the activity, running a shared-element return transition if one
        // was set.
        if (item.getItemId() == android.R.id.home){
            supportFinishAfterTransition();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
