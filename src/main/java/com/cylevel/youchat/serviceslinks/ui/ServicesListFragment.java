/*
 * Shows the customizable grid of service links and opens the chosen link's URL with an ACTION_VIEW
 * intent. onViewCreated finds the RecyclerView and gives it a two-column grid. onActivityCreated
 * then builds the repository over app preferences, obtains the view model, observes the link list
 * and the selected link, and finally attaches the adapter and a drag helper. Loaded lists go to
 * the adapter, and a selected link is opened.
 */
package com.cylevel.youchat.serviceslinks.ui;

import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cylevel.youchat.R;
import com.cylevel.youchat.serviceslinks.adapter.touch.ItemClearListener;
import com.cylevel.youchat.serviceslinks.adapter.touch.SwipeTouchCallback;
import com.cylevel.youchat.serviceslinks.domain.ServicesLinks;
import com.cylevel.youchat.serviceslinks.domain.ServicesLinksPreferences;
import com.cylevel.youchat.serviceslinks.domain.ServicesLinksRepository;
import com.cylevel.youchat.serviceslinks.domain.ServicesLinksRepositoryFactory;
import com.cylevel.youchat.serviceslinks.presentation.ServicesLinkViewModel;
import com.cylevel.youchat.util.AppPreferences;

import java.util.List;

public class ServicesListFragment extends Fragment implements ItemClearListener {

    private RecyclerView recyclerView;
    private ServicesLinksAdapter adapter;
    private ItemTouchHelper itemTouchHelper;
    private ServicesLinkViewModel viewModel;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The repository reads and writes the links JSON and a list version through this bridge to
        // the AppPreferences singleton.
        ServicesLinksRepository repository = new ServicesLinksRepositoryFactory().createRepository(
                            new ServicesLinksPreferences() {
                                @Override
                                public void setLinksJson(String json) {
                                    AppPreferences.getInstance().setLinksJson(json);
                                }

                                @Override
                                public String getLinksJson() {
                                    return AppPreferences.getInstance().getLinksJson();
                                }

                                @Override
                                public void setVersion(int version) {
                                    AppPreferences.getInstance().setLinksListVersion(version);
                                }

                                @Override
                                public int getVersion() {
                                    return AppPreferences.getInstance().getLinksListVersion();
                                }
                            }
                        );

        // The factory supplies the repository, and ViewModelProviders keeps the same view model
        // across configuration changes of this fragment.
        viewModel = ViewModelProviders.of(this, new ServicesLinkViewModel.Factory(repository)).get(ServicesLinkViewModel.class);
        // Observing with the view lifecycle owner removes the observer when the view is destroyed,
        // so a recreated view does not collect duplicate observers.
        viewModel.loadLinks().observe(getViewLifecycleOwner(), new Observer<List<ServicesLinks>>() {
            @Override
            public void onChanged(List<ServicesLinks> links) {
                // A null list is ignored instead of clearing the grid.
                if (links == null) return;

                adapter.setItems(links);
            }
        });

        // Each non-null selected link that arrives opens its URL.
        viewModel.getSelectedLink().observe(getViewLifecycleOwner(), new Observer<ServicesLinks>() {
            @Override
            public void onChanged(ServicesLinks links) {
                if (links == null) return;

                openUrl(links.url);
            }
        });

        // When getActivity() returns null, the adapter and touch helper are not created.
        if (getActivity() == null) return;

        // The adapter receives this fragment for press callbacks and the view model for selecting
        // and saving links.
        adapter = new ServicesLinksAdapter(this, viewModel);
        recyclerView.setAdapter(adapter);
        // SwipeTouchCallback wraps the adapter, and the helper is attached to the same
        // RecyclerView that onViewCreated set up.
        SwipeTouchCallback callback = new SwipeTouchCallback(adapter);
        itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_services_list_customizable, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() == null) return;

        recyclerView = view.findViewById(R.id.adx_services_recycler_view);
        // With fixed size off, the RecyclerView measures itself again whenever its content
        // changes.
        recyclerView.setHasFixedSize(false);
        // The grid has two columns. The layout manager needs a context, which is why the activity
        // check above comes first.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2);
        recyclerView.setLayoutManager(layoutManager);
    }

    @Override
    public void onItemClear(RecyclerView.ViewHolder item) {

    }

    private void openUrl(String url){
        // startActivity throws ActivityNotFoundException when no installed app handles the intent.
        startActivity(new Intent(android.content.Intent.ACTION_VIEW,
                Uri.parse(url)));
    }
}
