/*
 * Shows incoming friend requests by hosting a FriendRequestsFragment and wiring it to a
 * RequestsPresenter built on the subscription registry of the sync manager. Callers get an intent
 * from the static builders, and it may carry a member ID extra. Each intent, the first one and any
 * new one, passes through handleIntent, which hands a member ID that is present to handleMemberId.
 */
package com.cylevel.youchat.chat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.cylevel.youchat.App;
import com.cylevel.youchat.R;
import com.cylevel.youchat.ServiceLocator;
import com.cylevel.youchat.base.BaseActivity;
import com.cylevel.youchat.callback.subscription.SubscriptionRegistry;
import com.cylevel.youchat.contacts.FriendRequestsFragment;
import com.cylevel.youchat.contacts.RequestsPresenter;

public class NewFriendsActivity extends BaseActivity {

	@NonNull
	public static Intent createIntent() {
		return createIntentForMember(null);
	}

	/**
	 * A null activity is ignored. The intent is built with the application context but started
	 * from the given activity, so no new-task flag is needed.
	 */
	public static void start(@Nullable final Activity activity) {
		if (activity == null) {
			return;
		}
		final Intent intent = createIntent();
		activity.startActivity(intent);
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
	}

	private void handleIntent(@Nullable final Intent intent) {
		if (intent == null) {
			return;
		}
		// This key must match the one written by createIntentForMember.
		String memberId = intent.getStringExtra("param.member_id");
		if (memberId == null) {
			return;
		}
		handleMemberId(memberId);
	}

	@NonNull
	public static Intent createIntentForMember(@Nullable final String memberId) {
		final Intent intent = new Intent(App.getAppContext(), NewFriendsActivity.class);
		if (memberId != null) {
			intent.putExtra("param.member_id", memberId);
		}
		return intent;
	}

	private void handleMemberId(String memberId) {

	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_friends);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.new_friends_activity_title);

		FragmentManager fm = getSupportFragmentManager();
		// After recreation the fragment manager has already restored the fragment, so it is looked
		// up and reused rather than duplicated.
		FriendRequestsFragment fragment = (FriendRequestsFragment) fm.findFragmentById(R.id.new_friends_container);

		SubscriptionRegistry subscription = ServiceLocator.getSyncManager();

		if (fragment == null) {
			fragment = new FriendRequestsFragment();
		}
		// The presenter is not saved across recreation, so a new one is attached every time,
		// including to a reused fragment.
		fragment.setController(new RequestsPresenter(subscription, fragment));

		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.new_friends_container, fragment);
		ft.commit();

		// Runs after the fragment transaction, so the first intent gets the same handling as later
		// ones delivered to onNewIntent.
		handleIntent(getIntent());
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		switch (menuItem.getItemId()) {
		case android.R.id.home:
			supportFinishAfterTransition();
			return true;
		default:
			return super.onOptionsItemSelected(menuItem);
		}
	}
}
