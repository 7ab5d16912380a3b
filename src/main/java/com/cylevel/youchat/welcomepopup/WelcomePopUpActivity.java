/*
 * Hosts the welcome pop-up fragment in a screen that ignores the back button and touches outside
 * it.
 */
package com.cylevel.youchat.welcomepopup;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

public class WelcomePopUpActivity extends AppCompatActivity {
	@Override
	public void onBackPressed() {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On recreation the fragment manager restores the fragment itself, so adding it again
		// would create a second copy.
		if (savedInstanceState == null) {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.add(android.R.id.content, WelcomePopUpFragment.newInstance(),
			              WelcomePopUpFragment.class.getSimpleName());
			transaction.commit();
		}
		setFinishOnTouchOutside(false);
	}
}
