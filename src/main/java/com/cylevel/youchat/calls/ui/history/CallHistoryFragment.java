/*
 * Shows the call history screen: a list grouped under Today, Yesterday and Older headers, plus an
 * empty-state flag for the layout. onCreateView builds the binding and a new presenter, and
 * onViewCreated starts it. The presenter then calls back showHistory with built items, and
 * placeCall or showChat on user actions. Each showHistory replaces the adapter and its contact
 * loader, and onDetach stops the presenter and disposes the loader. Chat requests and chat display
 * both reach the activity's shared MainMenuViewModel.
 */
package com.cylevel.youchat.calls.ui.history;

import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.cylevel.youchat.R;
import com.cylevel.youchat.binding.CallHistoryListBaseBinding;
import com.cylevel.youchat.call.CallSignaling.PeerInfo;
import com.cylevel.youchat.calls.service.CallSession;
import com.cylevel.youchat.chat.MainMenuViewModel;
import com.cylevel.youchat.util.DateUtil;
import com.cylevel.youchat.util.DeviceUtils;
import com.cylevel.youchat.util.NetworkUtil;
import com.cylevel.youchat.vcard2.VCardLoader;
import com.cylevel.youchat.vcard2.VCardLoaderFactory;
import com.cylevel.youchat.view.SectionedAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class CallHistoryFragment extends Fragment implements CallHistoryView {

    private CallHistoryPresenter presenter;
    private CallHistoryEmptyState emptyState;
    private CallHistoryListBaseBinding binding;
    /**
     * Loader of contact names and avatars for the current adapter; replaced on each history update
     * and disposed on detach.
     */
    VCardLoader contactSubscription;

    /**
     * Horizontal inset of 8 dp per row, converted to pixels once when the class loads.
     */
    private static final int ITEM_MARGIN_LEFT;
    private static final int ITEM_MARGIN_RIGHT;

    static {
        ITEM_MARGIN_LEFT = (int) DeviceUtils.dpToPx(8f);
        ITEM_MARGIN_RIGHT = (int) DeviceUtils.dpToPx(8f);
    }

    /**
     * Creates one header per non-empty group, placed at the index of that group's first item, so
     * positions assume items come grouped as today, then yesterday, then older. For example, two
     * today items, one yesterday item and three older ones give headers at 0, 2 and 3. An empty
     * list gives no headers.
     */
    private SectionedAdapter.SectionItem[] buildSections(List<CallHistoryItem> items) {
        List<SectionedAdapter.SectionItem> sections = new ArrayList<>();
        Date now = new Date();

        if (items.size() > 0) {
            int todayCount = 0;
            int olderCount = 0;
            int yesterdayCount = 0;
            for (CallHistoryItem record : items) {
                // Dates after now are counted as today.
                if (DateUtils.isToday(record.lastCallDate.getTime()) || record.lastCallDate.after(now)) {
                    if (todayCount == 0) {
                        sections.add(new SectionedAdapter.SectionItem(0, getString(R.string.call_history_section_today)));
                    }
                    todayCount++;
                } else if (DateUtil.isYesterday(record.lastCallDate)) {
                    if (yesterdayCount == 0) {
                        sections.add(new SectionedAdapter.SectionItem(todayCount,
                                getString(R.string.call_history_section_yesterday)));
                    }
                    yesterdayCount++;
                } else {
                    if (olderCount == 0) {
                        sections.add(new SectionedAdapter.SectionItem(todayCount + yesterdayCount,
                                getString(R.string.call_history_section_older)));
                    }
                    olderCount++;
                }
            }
        }

        SectionedAdapter.SectionItem[] holderArray = new SectionedAdapter.SectionItem[sections.size()];
        return sections.toArray(holderArray);
    }

    public static CallHistoryFragment newInstance() {
        CallHistoryFragment fragment = new CallHistoryFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = CallHistoryListBaseBinding.inflate(inflater, container, false);
        // Starts as empty until the first history arrives.
        emptyState = new CallHistoryEmptyState();
        emptyState.setEmpty(true);
        binding.setListViewModel(emptyState);

        Context context = binding.getRoot().getContext();
        binding.recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // Insets every row left and right, with no vertical gap.
        binding.recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.left = ITEM_MARGIN_LEFT;
                outRect.right = ITEM_MARGIN_RIGHT;
                outRect.top = 0;
                outRect.bottom = 0;
            }
        });

        // A presenter from an earlier view is stopped before being replaced, so it no longer
        // reloads or holds the repository.
        if (this.presenter != null) {
            this.presenter.stop();
        }
        CallHistoryPresenterImpl presenter = new CallHistoryPresenterImpl(this);

        // Chat requests from the presenter pass the username to the shared MainMenuViewModel;
        // nothing happens when getActivity() is null.
        presenter.getChatRequests().observe(this, new Observer<String>() {
            @Override
            public void onChanged(String username) {
                if (getActivity() == null) {
                    return;
                }
                ViewModelProviders.of(getActivity()).get(MainMenuViewModel.class).setUsername(username);
            }
        });

        // Link the presenter to the view
        accept(presenter);

        return binding.getRoot();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs after accept in onCreateView, so the presenter is set here.
        presenter.start();
    }

    @Override
    public void accept(CallHistoryPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void showChat(String userId) {
        if (getActivity() == null) {
            return;
        }
        // Unlike chat requests, which set the username, this sets the nickname on the shared view
        // model.
        ViewModelProviders.of(getActivity()).get(MainMenuViewModel.class).setNickname(userId);
    }

    @Override
    public void placeCall(String userId, boolean video) {
        // Without a network connection, only an offline notice is shown.
        if (!NetworkUtil.isNetworkConnected()) {
            Toast.makeText(getContext(), R.string.message_internet_connection_offline, Toast.LENGTH_LONG).show();
            return;
        }

        // Each outgoing call gets a fresh random id; getOrCreate returns the session for this peer
        // info, which then opens its screen.
        String callId = UUID.randomUUID().toString();
        PeerInfo info = new PeerInfo(userId, callId, true, video);
        CallSession call = CallSession.getOrCreate(info);
        call.openCallScreen(getActivity());
    }

    @Override
    public void showHistory(List<CallHistoryItem> items) {
        // Nothing is shown when getActivity() returns null.
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        // The previous loader is disposed so the old adapter's subscription stops before a new
        // loader is created.
        if (contactSubscription != null) {
            contactSubscription.dispose();
        }
        contactSubscription = VCardLoaderFactory.create();
        // A new adapter per update; the sectioned adapter wraps it and adds the headers.
        CallHistoryAdapter adapter = new CallHistoryAdapter(contactSubscription, items, presenter);

        SectionedAdapter sectionedAdapter = new SectionedAdapter(activity,
                R.layout.fragment_call_history_section_item,
                R.id.section_text,
                adapter);

        sectionedAdapter.setSections(buildSections(items));
        // Linked before setAdapter so contact updates can map list indices to adapter positions.
        adapter.setSectionedAdapter(sectionedAdapter);

        emptyState.setEmpty(items.isEmpty());
        binding.recyclerView.setAdapter(sectionedAdapter);
    }

    @Override
    public boolean isActive() {
        // The presenter skips reloads while the fragment is not added to an activity.
        return isAdded();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Stopping releases the repository and the event subscription; disposing the loader ends
        // contact updates.
        if (presenter != null) {
            presenter.stop();
        }

        if (contactSubscription != null) {
            contactSubscription.dispose();
        }
    }
}
