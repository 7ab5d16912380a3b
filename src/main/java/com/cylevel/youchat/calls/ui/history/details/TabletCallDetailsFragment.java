/*
 * Hosts the call details screen in the tablet layout. onCreateView makes the toolbar the action
 * bar, reads the contact from the "extra.username" argument, finds the child details fragment and
 * hands it a new presenter through accept. The options menu's clear item deletes the contact's
 * calls, removes the visible details fragment and puts an empty-state fragment into the detail
 * container.
 */
package com.cylevel.youchat.calls.ui.history.details;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.cylevel.youchat.R;
import com.cylevel.youchat.emptystate.EmptyStateFragment;

/**
 * A simple {@link Fragment} subclass.
 */
public class TabletCallDetailsFragment extends Fragment {
    
    private View rootView;
    /**
     * Null when onCreateView returned early, which disables clearing.
     */
    private CallDetailsPresenter presenter;

    public static TabletCallDetailsFragment newInstance() {
        return new TabletCallDetailsFragment();
    }

    
    // Inflate the layout for this fragment
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                      Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_tablet_call_details, container, false);
        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        // The toolbar becomes the activity's action bar with its title hidden.
        if (getActivity() != null) {
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
            ActionBar actionBar = ((AppCompatActivity) getActivity())
                    .getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayShowTitleEnabled(false);
            }
        }
        // A missing argument or child fragment yields a null view, so nothing is shown and no
        // presenter is created.
        if (getArguments() == null) {
            return null;
        }
        String username = getArguments().getString("extra.username");
        if (username == null) {
            return null;
        }
        // The child is looked up by id in the child fragment manager right after inflation.
        CallDetailsActivityFragment fragment = (CallDetailsActivityFragment)getChildFragmentManager()
                .findFragmentById(R.id.fragment);
        if (fragment == null) {
            return null;
        }
        presenter = new CallDetailsPresenter(fragment, username);
        // accept uses the child's view binding, so this relies on the child having created its
        // view by this point.
        fragment.accept(presenter);
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_tablet_call_history, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_item_clear_call_history) {
            if (presenter == null) {
                return true;
            }
            // Deletion goes through the presenter's repository, so it only succeeds after that
            // repository is open.
            presenter.unloadCalls();
            FragmentManager manager = getFragmentManager();
            if (manager == null) {
                return true;
            }
            // The details fragment is found by a tag built from the contact address and is removed
            // only while it is visible.
            Fragment detailsFragment = manager.findFragmentByTag("CallDetailsFragment" + presenter.getContactAddress());
            if (detailsFragment != null) {
                if (detailsFragment.isVisible()) {
                    FragmentTransaction transaction = manager.beginTransaction();
                    transaction.remove(detailsFragment);
                    transaction.commit();
                }
            }
            Fragment emptyStateFragment = manager.findFragmentByTag("EmptyFragment");
            // The tag lookup keeps a second empty-state fragment from being added when one is
            // already present.
            if (emptyStateFragment == null) {
                emptyStateFragment = EmptyStateFragment.newInstance();
                FragmentTransaction transaction = manager.beginTransaction();
                transaction.replace(R.id.detailContainer, emptyStateFragment, "EmptyFragment");
                transaction.commit();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, the menu callbacks above are never called for this fragment.
        setHasOptionsMenu(true);
    }
}
