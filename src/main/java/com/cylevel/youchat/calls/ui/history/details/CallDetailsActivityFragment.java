/*
 * Shows the call history of one contact, with a header for that contact. It does nothing useful
 * until accept hands it a presenter: accept builds the header model and click handler, onResume
 * starts the presenter, and onDetach stops it. While started, the presenter calls back into
 * showCallHistory, which wraps the items in a single titled section. From onStart to onStop the
 * fragment also listens to TaskHolder events on the main thread and rebinds the header when an
 * event concerns this contact. The required order is onCreateView, then accept, then onResume;
 * onResume dereferences the presenter, so it fails if accept has not run.
 */
package com.cylevel.youchat.calls.ui.history.details;

import android.arch.lifecycle.ViewModelProviders;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cylevel.youchat.R;
import com.cylevel.youchat.chat.MainChatActivity;
import com.cylevel.youchat.chat.MainMenuViewModel;
import com.cylevel.youchat.roster.task.ChatTarget;
import com.cylevel.youchat.roster.task.TaskHolder;
import com.cylevel.youchat.chats.list.ConversationItem;
import com.cylevel.youchat.binding.FragmentCallDetailsBinding;
import com.cylevel.youchat.roster.manager.RosterHolder;
import com.cylevel.youchat.privacy.PrivacyProvider;
import com.cylevel.youchat.util.DeviceUtils;
import com.cylevel.youchat.view.SectionedAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one contact's call history list and a header for that contact. The data and click handling
 * come from the presenter given through accept.
 */
public class CallDetailsActivityFragment extends Fragment implements CallDetailsView {

    /**
     * Horizontal inset for every list row, converted once from 16 dp when the class loads and used
     * by the item decoration in onCreateView.
     */
    private static final int itemMarginLeft =
            (int) DeviceUtils.dpToPx(16.0F);

    private static final int itemMarginRight =
            (int) DeviceUtils.dpToPx(16.0F);

    private FragmentCallDetailsBinding binding;
    private CallDetailsActions presenter;
    /**
     * Set in onSubscribe and cleared in onStop; it also holds the flow-control handle used to ask
     * for each next event.
     */
    private org.reactivestreams.Subscription subscription;
    /**
     * Created in accept; bindHeader hands this same instance to the binding again so the header
     * expressions are re-evaluated.
     */
    private CallDetailsHeader headerModel;
    private View callImageButton;

    // checks whether the privacy settings allow calling this contact
    private boolean isCallingAllowed (String JID) {
        // With privacy enabled, the contact must be in the roster and not blocked; otherwise only
        // "not blocked" counts. For example, an unblocked contact who is missing from the roster
        // may be called only while privacy is disabled.
        boolean isCallingAllowed = (
                PrivacyProvider.provideComponent().isEnabled()
                        ? RosterHolder.getRoster().getContact(JID) != null
                        && !PrivacyProvider.provideComponent().isBlocked(JID)
                        : !PrivacyProvider.provideComponent().isBlocked(JID)
        );
        return isCallingAllowed;
    }

    /**
     * The non-null guard keeps repeated calls from stacking subscriptions. onStop clears the field so
     * a later call can subscribe again.
     */
    private void subscribeToCallHistory() {
        if (subscription != null) {
            return;
        }

        // Events are pulled one at a time: onSubscribe asks for one, and each onNext asks for the
        // next, so a slow main thread never has a queue of events waiting.
        TaskHolder.getInstance().getEvents()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.FlowableSubscriber<ChatTarget>() {

                    @Override
                    public void onSubscribe(org.reactivestreams.Subscription s) {
                        subscription = s;
                        subscription.request(1L);
                    }

                    @Override
                    public void onNext(ChatTarget chatTarget) {
                        // Keys 0, 1, 2 and 4 carry a conversation record and rebind only when its
                        // name equals this contact's address; key 3 rebinds unconditionally; any
                        // other key is ignored.
                        switch (chatTarget.getKey()) {
                            case 0:
                            case 1:
                            case 2:
                            case 4:
                                ConversationItem conversationItem = chatTarget.getRecord();
                                // presenter is still null until accept runs.
                                if (conversationItem != null && presenter != null && conversationItem.getName()
                                        .equals(presenter.getContactAddress())) {
                                    bindHeader();
                                }
                                break;
                            case 3:
                                bindHeader();
                                // This branch requests the next event itself and returns, so it
                                // does not reach the shared request below and never asks twice.
                                subscription.request(1L);
                                return;
                            default:
                                break;
                        }
                        subscription.request(1L);
                    }

                    @Override
                    public void onError(Throwable t) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    @Override
    public void onStart() {
        super.onStart();
        subscribeToCallHistory();
        // Rebinds on every start so the header reflects anything that changed while the fragment
        // was stopped.
        bindHeader();
    }

    private void bindHeader() {
        FragmentCallDetailsBinding binding = this.binding;
        // Before accept, headerModel is still null and this binds a null model.
        binding.setViewModel(headerModel);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (subscription != null) {
            // Cancelling ends event delivery; nulling the field lets the next onStart subscribe
            // again.
            subscription.cancel();
            subscription = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The presenter ignores start while its repository is open or being created, so repeated
        // resumes do not reload twice.
        presenter.start();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Stopping only on detach keeps the presenter listening to repository changes while the
        // fragment is paused or stopped; updates then are dropped by the isViewActive checks only
        // once the fragment is no longer added.
        presenter.stop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                      Bundle savedInstanceState) {
        binding = FragmentCallDetailsBinding.inflate(inflater, container, false);
        // Gives each row fixed left and right margins and no vertical spacing.
        binding.list.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView linearLayoutManager, RecyclerView.State state) {
                outRect.left = itemMarginLeft;
                outRect.right = itemMarginRight;
                outRect.top = 0;
                outRect.bottom = 0;
            }
        });
        // accept dims this button, so accept only works after onCreateView has run.
        callImageButton = binding.getRoot().findViewById(R.id.call_image_button);
        return binding.getRoot();
    }

    /**
     * Needs binding and callImageButton from onCreateView; calling it again replaces the header
     * model and the click handler for the new presenter.
     */
    public void accept(CallDetailsActions presenter) {
        this.presenter = presenter;
        headerModel = new CallDetailsHeader(this.presenter.getContactAddress());
        FragmentCallDetailsBinding binding = this.binding;
        binding.setViewModel(headerModel);
        binding.setHandler(new CallDetailsClickHandler(this.presenter));

        // IF NOT ALLOWED CALL -> MAKE BUTTON SEMI-TRANSPARENT
        if (!isCallingAllowed(headerModel.contactId)) {
            callImageButton.setAlpha(0.3f);
        }
        else {
            callImageButton.setAlpha(1.0f);
        }
    }

    @Override
    public boolean isViewActive() {
        // The presenter checks this before loading or acting, so its work stops once the fragment
        // is removed from its activity.
        return isAdded();
    }

    @Override
    public void showCallHistory(List<CallHistoryItem> items) {
        // History that arrives after the fragment has lost its activity is dropped.
        if (getActivity() == null) {
            return;
        }
        // Inside MainChatActivity, an empty history marks the shared menu model as blocked and
        // leaves the list and header untouched. In other hosts an empty list still goes through,
        // so the empty flag, fab and app bar below are updated.
        if (items.size() < 1 && getActivity() instanceof MainChatActivity) {
            MainMenuViewModel viewModel = ViewModelProviders.of(getActivity()).get(MainMenuViewModel.class);
            viewModel.setBlocked(true);
            return;
        }
        CallHistoryAdapter adapter = new CallHistoryAdapter(items);
        SectionedAdapter sectionedAdapter = new SectionedAdapter(getActivity(), R.layout.fragment_call_history_section_item, R.id.section_text, adapter);
        List<SectionedAdapter.SectionItem> sections = new ArrayList<SectionedAdapter.SectionItem>();
        // One section at position 0 heads the whole list; its title formats the item count, for
        // example 3 calls gives the string with 3 filled in.
        sections.add(new SectionedAdapter.SectionItem(0, String.format(getString(R.string.call_calls_list_section), items.size())));
        sectionedAdapter.setSections(sections.toArray(new SectionedAdapter.SectionItem[sections.size()]));
        headerModel.setEmpty(items.isEmpty());
        // The first load sets the adapter; later loads swap it, because the presenter builds a new
        // list on every change.
        if (binding.list.getAdapter() != null) {
            binding.list.swapAdapter(sectionedAdapter, false);
        } else {
            binding.list.setAdapter(sectionedAdapter);
        }
        // The fab and the tablet app bar belong to the activity layout and may be absent, hence
        // the null checks; both hide when there is no history.
        View fab = getActivity().findViewById(R.id.fab);
        if (fab != null) {
            fab.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
        }
        View addition = getActivity().findViewById(R.id.tablet_call_history_app_bar);
        if (addition != null) {
            addition.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }
}
