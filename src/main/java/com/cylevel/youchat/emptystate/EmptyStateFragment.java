/*
 * Shows a fixed empty-state screen. The layout is inflated with attachToRoot false, so the
 * fragment manager adds it to the container, and the inflated view is kept in rootView.
 */
package com.cylevel.youchat.emptystate;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cylevel.youchat.R;

public class EmptyStateFragment extends Fragment {
 	private View rootView;
 	public static EmptyStateFragment newInstance() {
		return new EmptyStateFragment();
	}
 	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_empty_state, container, false);
 		return rootView;
	}
}
