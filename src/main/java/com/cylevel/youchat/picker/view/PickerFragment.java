/*
 * Runs the contact selection screen: it reads the mode from its arguments, builds the toolbar,
 * list and search box, and feeds item lists from PickerViewModel into PickerAdapter, which owns
 * the selection. onCreate must fill the argument and saved-state fields before onCreateView runs.
 * setupToolbar must set actionBar before setupRecyclerView writes the subtitle. Search results
 * come through the same results LiveData the first load uses. Done returns the adapter's selected
 * ids, while ids passed in at launch only count toward the limit and the subtitle.
 */
package com.cylevel.youchat.picker.view;

import android.app.Activity;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import com.cylevel.youchat.R;
import com.cylevel.youchat.chat.usecase.ChatUseCaseFactory;
import com.cylevel.youchat.picker.items.PickerItem;
import com.cylevel.youchat.util.KeyboardUtils;

import java.util.ArrayList;
import java.util.List;

public class PickerFragment extends Fragment {

    private PickerAdapter adapter;
    private PickerViewModel viewModel;
    private RecyclerView recyclerView;

    private ActionBar actionBar;
    private List<String> selectedContacts = new ArrayList<>();
    private ArrayList<String> savedSelectedContacts = new ArrayList<>();
    private String queryText = "";

    private boolean withMuc;
    private int maxSelectLimit;
    private boolean confirmedOnly;

    private MenuItem doneMenuItem;
    private View emptyView;

    /**
     * Only ids chosen in the adapter count here, so launch ids on their own leave Done disabled.
     */
    private void updateDoneItem(MenuItem item) {
        item.setEnabled(adapter.getSelectedIds().size() > 0);
    }

    private void setupSearchView(MenuItem item) {
        SearchView searchView = (SearchView) item.getActionView();
        searchView.setImeOptions(EditorInfo.IME_ACTION_DONE);

        // A search view that already holds text keeps it and is not set up again.
        if (searchView.getQuery().length() > 0)
            return;

        // queryText can be null after a restore from saved state. A restored query re-expands the
        // search and filters explicitly, because the listener is attached only below and never
        // sees this setQuery submit.
        if (queryText != null && queryText.length() > 0) {
            item.expandActionView();
            searchView.setQuery(queryText, true);
            searchView.requestFocus();
            viewModel.filterContacts(queryText, selectedContacts);
        }

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                // The query is kept so onSaveInstanceState can restore it after recreation.
                queryText = query;
                viewModel.filterContacts(query, selectedContacts);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String newText) {
                viewModel.filterContacts(newText, selectedContacts);
                if (getActivity() != null) {
                    KeyboardUtils.hideKeyboard(getActivity());
                }
                return true;
            }
        });
    }

    private void initEmptyView(View view) {
        emptyView = view.findViewById(R.id.empty);
    }

    private void setupRecyclerView(View view) {
        recyclerView = view.findViewById(R.id.recycler);
        // The subtitle counts launch ids plus restored ids, while the adapter's room is the limit
        // minus launch ids only. For example, a limit of 10 with 3 launch ids and 2 restored shows
        // 5 and gives the adapter room 7, already holding 2, so 5 more can be picked.
        if (savedSelectedContacts == null || savedSelectedContacts.size() == 0) {
            actionBar.setSubtitle(selectedContacts.size() + getString(R.string.picker_fragment_limit_from) + maxSelectLimit + getString(R.string.picker_fragment_limit_selected));
            adapter = new PickerAdapter(recyclerView, maxSelectLimit - selectedContacts.size());
        } else {
            actionBar.setSubtitle(selectedContacts.size() + savedSelectedContacts.size() + getString(R.string.picker_fragment_limit_from) + maxSelectLimit + getString(R.string.picker_fragment_limit_selected));
            adapter = new PickerAdapter(recyclerView, maxSelectLimit - selectedContacts.size(), savedSelectedContacts);
        }

        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        recyclerView.setAdapter(adapter);
        // The adapter triggers this through callOnClick after each row tap, to recount the
        // subtitle and refresh Done.
        recyclerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(actionBar == null)
                    return;
                int selectedCount = adapter.getSelectedIds().size() + selectedContacts.size();
                actionBar.setSubtitle(selectedCount + getString(R.string.picker_fragment_limit_from) + maxSelectLimit + getString(R.string.picker_fragment_limit_selected));

                if (doneMenuItem != null)
                    updateDoneItem(doneMenuItem);
            }
        });
    }

    private void setupToolbar(View view) {
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        // Without an activity or action bar, setHasOptionsMenu is never reached, so search and
        // Done are not offered.
        if (activity == null) return;
        activity.setSupportActionBar(toolbar);
        actionBar = activity.getSupportActionBar();
        if (actionBar == null) return;
        actionBar.setTitle(R.string.contacts_selection_title);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        setHasOptionsMenu(true);
    }

    private void readArguments() {
        if (getArguments() == null) return;

        ArrayList<String> selected = getArguments().getStringArrayList("EXTRA_SELECTED");
        selectedContacts = selected == null ? new ArrayList<String>() : selected;
        // Missing keys leave the defaults false and 0. A limit of 0 gives the adapter no room, so
        // no row can be selected.
        withMuc = getArguments().getBoolean("EXTRA_WITH_MUC");
        maxSelectLimit = getArguments().getInt("EXTRA_MAX_SELECT_LIMIT");
        confirmedOnly = getArguments().getBoolean("EXTRA_CONFIRMED_ONLY");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_conacts_picker, container, false);
        initEmptyView(view);
        setupToolbar(view);
        setupRecyclerView(view);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_contacts_select_activity, menu);
        setupSearchView(menu.findItem(R.id.action_search));
        doneMenuItem = menu.findItem(R.id.action_done);
        updateDoneItem(doneMenuItem);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        PickerViewModel.PickerViewModelFactory pickerViewModelFactory =
                new PickerViewModel.PickerViewModelFactory(
                        ChatUseCaseFactory.createPicker(confirmedOnly, withMuc));
        viewModel = ViewModelProviders.of(this, pickerViewModelFactory).get(PickerViewModel.class);
        // loadContacts returns the view model's shared results, so this observer, tied to the
        // fragment's lifecycle, also receives every filtered list.
        viewModel.loadContacts(selectedContacts).observe(this, new Observer<List<PickerItem>>() {
            @Override
            public void onChanged(List<PickerItem> data) {
                if (data == null) return;
                if (!data.isEmpty())emptyView.setVisibility(View.GONE);
                adapter.setItems(data);
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.finish();
            }
            return true;
        } else if (item.getItemId() == R.id.action_done) {
            if (!item.isEnabled()) return true;
            // Disabling the item before finishing makes a second quick tap return early instead of
            // setting the result twice.
            item.setEnabled(false);
            Bundle bundle = new Bundle();
            // The adapter's own list object is sent, holding the ids picked on this screen or
            // restored from saved state.
            bundle.putStringArrayList("EXTRA_SELECTED", adapter.getSelectedIds());
            Intent result = new Intent();
            result.putExtras(bundle);
            if (getActivity() == null) return false;
            KeyboardUtils.hideKeyboard(getActivity());
            getActivity().setResult(Activity.RESULT_OK, result);
            getActivity().finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This runs before onCreateView, so setupRecyclerView sees the limit, the launch ids and
        // any restored selection.
        readArguments();

        if (savedInstanceState != null) {
            // getStringArrayList returns null when the key is absent, and setupRecyclerView treats
            // null like an empty list.
            savedSelectedContacts = savedInstanceState.getStringArrayList("SAVE_INSTANCE_SELECTED_CONTACTS");
            queryText = savedInstanceState.getString("SAVE_INSTANCE_QUERY_TEXT");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the adapter's current selection, including ids restored earlier, so the next
        // instance passes it back into a new adapter.
        savedSelectedContacts = adapter.getSelectedIds();
        outState.putStringArrayList("SAVE_INSTANCE_SELECTED_CONTACTS", savedSelectedContacts);
        outState.putString("SAVE_INSTANCE_QUERY_TEXT", queryText);
    }
}
