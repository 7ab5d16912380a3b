/*
 * Join screen of the step club: a three-page pager with icon tabs, a join button and a history
 * link. The tab strip is linked to the pager and then refilled with three icon-only tabs. The join
 * button calls the view model passed to newInstance. The history link clears the view model's
 * history event, which the hosting activity observes. onCreateView inflates the layout, then wires
 * the pager, the buttons and the action bar title in that order.
 */
package com.cylevel.youchat.stepclub;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.cylevel.youchat.R;
import com.cylevel.youchat.stepclub.view.StepsClubViewModel;

public class StepClubJoinFragment extends Fragment {

    /**
     * Set only by newInstance and not kept in the arguments, so the fragment must be created
     * through that method for the click handlers to have a view model.
     */
    private StepsClubViewModel viewModel;

    static class JoinPagerAdapter extends FragmentPagerAdapter {

        JoinPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Must match the three tabs added in setupTabs.
            return 3;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new StepClubJoinAFragment();
                case 1:
                    return new StepClubJoinBFragment();
                case 2:
                    return new StepClubJoinCFragment();
                // Positions outside 0 to 2 fall back to the first page.
                default:
                    return new StepClubJoinAFragment();
            }
        }

    }

    public static StepClubJoinFragment newInstance(StepsClubViewModel viewModel) {
        StepClubJoinFragment fragment = new StepClubJoinFragment();
        fragment.viewModel = viewModel;
        return fragment;
    }

    private void setupTabs(View root, ViewPager viewPager) {
        TabLayout tabLayout = root.findViewById(R.id.steps_club_join_tabLayout);
        tabLayout.setupWithViewPager(viewPager);
        // setupWithViewPager builds tabs from the adapter and keeps tab selection linked to the
        // pager; those tabs are removed and replaced by three icon-only tabs, one per page.
        tabLayout.removeAllTabs();

        TabLayout.Tab tab;

        tab = tabLayout.newTab();
        tab.setIcon(R.drawable.tab_selector);
        tabLayout.addTab(tab);

        tab = tabLayout.newTab();
        tab.setIcon(R.drawable.tab_selector);
        tabLayout.addTab(tab);

        tab = tabLayout.newTab();
        tab.setIcon(R.drawable.tab_selector);
        tabLayout.addTab(tab);
    }

    private void bindButtons(View view) {
        final View buttonJoin = view.findViewById(R.id.join_button);
        final ProgressBar progressBar = view.findViewById(R.id.join_progressBar);
        buttonJoin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After calling finishGame the button is disabled and the progress bar is shown;
                // nothing here re-enables them, so the screen stays in that state until it is
                // replaced.
                viewModel.finishGame(v.getContext());
                buttonJoin.setEnabled(false);
                progressBar.setVisibility(View.VISIBLE);
            }
        });

        View historyTextView = view.findViewById(R.id.history_textView);
        historyTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The hosting activity observes getHistoryEvent and shows the game list screen
                // when it fires.
                viewModel.getHistoryEvent().clearValue();
            }
        });
    }

    private void setupPager(View view) {
        ViewPager viewPager = view.findViewById(R.id.step_club_join_viewPager);
        // Uses the child fragment manager because the pages live inside this fragment.
        viewPager.setAdapter(new JoinPagerAdapter(getChildFragmentManager()));
        setupTabs(view, viewPager);
    }

    private void setupActionBarTitle() {
        // The cast requires the host to be an AppCompatActivity; a missing host or a missing
        // action bar just skips setting the title.
        android.support.v7.app.AppCompatActivity activity = (android.support.v7.app.AppCompatActivity) getActivity();
        if (activity == null) return;

        android.support.v7.app.ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar == null) return;

        actionBar.setTitle(R.string.join);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_step_club_join, container, false);

        setupPager(view);
        bindButtons(view);
        setupActionBarTitle();

        return view;
    }

}
