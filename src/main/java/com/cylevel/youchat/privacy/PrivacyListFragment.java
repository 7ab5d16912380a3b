/*
 * Shows the blocked-user list. The fragment binds its views, gets a PrivacyListViewModel built
 * from the shared PrivacyManager, and wires the view model's LiveData streams to the UI. Entries
 * fill a BlackListAdapter and toggle the empty layout. emptyState toggles the waiting text,
 * pull-to-refresh and delete mode, refreshing drives the spinner, and error shows a toast. A swipe
 * calls the view model's refresh, which runs the state's fetch action. Every observer is tied to
 * the view lifecycle, so it stops when the view is destroyed.
 */
package com.cylevel.youchat.privacy;

import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.cylevel.youchat.R;

import java.util.List;

public class PrivacyListFragment extends Fragment {
    private PrivacyListViewModel viewModel;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private View emptyView;
    private View waitingView;
    /**
     * PrivacyProvider caches its manager, so every fragment instance gets the same PrivacyManager.
     */
    private PrivacyManager component = PrivacyProvider.provideComponent();

    public static PrivacyListFragment newInstance(PrivacyManager component) {
        return new PrivacyListFragment();
    }

    private void observeEntries(PrivacyListViewModel viewModel) {
        viewModel.getEntries().observe(getViewLifecycleOwner(), new Observer<List<String>>() {
            @Override
            public void onChanged(List<String> entries) {
                // A null list falls into the else branch. The empty layout therefore shows only
                // for a non-null list with zero entries.
                if (entries != null && entries.isEmpty()) {
                    emptyView.setVisibility(View.VISIBLE);
                }
                else {
                    emptyView.setVisibility(View.GONE);
                }
            }
        });
    }


    private void observeError(PrivacyListViewModel viewModel) {
        viewModel.getError().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean error) {
                // Null counts as no error. Each true value delivered shows one short toast, and
                // that includes a stored true that LiveData redelivers to a newly created view.
                if (error != null && error) {
                    Toast.makeText(getContext(), R.string.error_generic, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void observeRefreshing(PrivacyListViewModel viewModel) {
        viewModel.getEmptyState().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean noBlockedUsers) {
                // A true emptyState hides the waiting-for-network text, enables pull-to-refresh
                // and turns delete mode on. False or null does the opposite.
                boolean isEmptyList = noBlockedUsers != null && noBlockedUsers;
                if (isEmptyList) {
                    waitingView.setVisibility(View.GONE);
                    refreshLayout.setEnabled(true);
                } else {
                    waitingView.setVisibility(View.VISIBLE);
                    refreshLayout.setEnabled(false);
                }
                ((BlackListAdapter) recyclerView.getAdapter()).setDeleteMode(isEmptyList);
            }
        });
    }

    private void setupList(PrivacyListViewModel viewModel) {
        final BlackListAdapter adapter = new BlackListAdapter(viewModel.getBlockAction());
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        viewModel.getEntries().observe(getViewLifecycleOwner(), new Observer<List<String>>() {
            @Override
            public void onChanged(List<String> entries) {
                // Null lists are skipped, so the adapter keeps its previous items.
                if (entries == null) return;
                adapter.setItems(entries);
            }
        });
    }

    private void setupRefresh(final PrivacyListViewModel viewModel) {
        refreshLayout.setColorSchemeColors(android.support.v4.content.ContextCompat.getColor(getActivity().getBaseContext(), R.color.colorAccent));
        // Pull-to-refresh starts disabled, and only the emptyState observer enables it.
        refreshLayout.setEnabled(false);
        viewModel.getRefreshing().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean refreshing) {
                if (refreshing == null) return;
                // This reads emptyState's current value instead of observing it, so the value is
                // null if emptyState has never been set.
                Boolean noBlockedUsers = viewModel.getEmptyState().getValue();

                // When a refresh ends while emptyState is true, delete mode is switched on again,
                // matching the emptyState observer.
                if (!refreshing && noBlockedUsers != null && noBlockedUsers) {
                    ((BlackListAdapter) recyclerView.getAdapter()).setDeleteMode(true);
                }
                refreshLayout.setRefreshing(refreshing);
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe reaches the state's fetch action through the view model.
                viewModel.refresh();
            }
        });
    }

    private void bindViews(View view) {
        refreshLayout = view.findViewById(R.id.swipe_to_refresh);
        recyclerView = view.findViewById(R.id.black_list_recycler_view);
        emptyView = view.findViewById(R.id.empty_list_layout);
        waitingView = view.findViewById(R.id.waiting_for_network_textView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_black_list, container, false);
        bindViews(view);
        // The factory is used only when no view model exists for this fragment yet. After
        // recreation, ViewModelProviders returns the retained instance.
        PrivacyListViewModel.ViewModelFactory factory = new PrivacyListViewModel.ViewModelFactory(component);
        viewModel = ViewModelProviders.of(this, factory).get(PrivacyListViewModel.class);
        // LiveData dispatches to these observers only once the view lifecycle is started, which is
        // after this method returns. So the adapter set in setupList already exists when an
        // observer casts recyclerView.getAdapter().
        observeRefreshing(viewModel);
        setupRefresh(viewModel);
        observeEntries(viewModel);
        setupList(viewModel);
        observeError(viewModel);
        return view;
    }
}
