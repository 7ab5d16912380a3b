/*
 * Screen that shows the keep-alive permission fragment under a toolbar with an up arrow, and
 * passes brand selections on to that fragment.
 */
package com.cylevel.youchat.keepalive;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.priteren.KeepAliveActivityFragment;
import com.priteren.brand.Brand;
import com.cylevel.youchat.R;
import com.cylevel.youchat.base.BaseActivity;

public class KeepAliveChatActivity extends BaseActivity implements KeepAliveActivityFragment.OnBrandChangedListener {

	@Override
	public void onBrandSelected(Brand brand) {
		// Looks up the fragment hosted in this activity's layout; the null check skips forwarding
		// when it is not attached.
		KeepAliveActivityFragment keepAliveActivityFragment = (KeepAliveActivityFragment) getSupportFragmentManager().findFragmentById(R.id.activity_keep_alive_fragment);
		if (keepAliveActivityFragment != null) {
			keepAliveActivityFragment.selectBrand(brand);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_keep_alive_chat);

		// The title is set on the activity and again on the action bar once the toolbar has been
		// installed as it.
		setTitle(R.string.keep_alive_permission);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.keep_alive_permission);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			default:
				// Returning false lets other handlers process any item except the up arrow, which
				// just closes the screen.
				return false;
		}
		return true;
	}
}
