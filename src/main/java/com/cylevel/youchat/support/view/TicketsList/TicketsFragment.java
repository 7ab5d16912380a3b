/*
 * Renders a list of support tickets for whichever presenter attaches to it, with pull-to-refresh,
 * an empty-state message and loading of older tickets when the list is scrolled to its end. The
 * presenter drives it through the Presenter interface: it calls showMessages with each new ticket
 * list and setLoading to end the refresh spinner. In the other direction, the fragment passes its
 * start and stop to the presenter, and maps user gestures to hideLoading and showLoading. Each row
 * binds one Ticket and opens that ticket's preview when tapped.
 */
package com.cylevel.youchat.support.view.TicketsList;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cylevel.youchat.App;
import com.cylevel.youchat.R;
import com.cylevel.youchat.support.presenter.Presenter;
import com.cylevel.youchat.support.presenter.ViewContract;
import com.cylevel.youchat.support.model.Ticket;
import com.cylevel.youchat.support.view.TicketPreview.SupportTicketPreviewActivity;
import com.cylevel.youchat.util.DeviceUtils;
import com.cylevel.youchat.util.StringUtils;
import com.cylevel.youchat.view.recyclerviewdivider.DividerDecoration;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TicketsFragment extends Fragment implements Presenter {

    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    private TicketsAdapter adapter;
    /**
     * Set by attachView, which can run before the view exists; onStart and the listeners use it
     * without a null check.
     */
    private ViewContract presenter;

    /**
     * True from the moment a load-more is requested at the end of the list until the next
     * showMessages. It blocks repeat requests and keeps the scroll position for that one update.
     */
    private boolean loadMorePending = false;


    /**
     * Placeholder shown instead of the list when there are no tickets; its text depends on the
     * presenter's type.
     */
    View emptyView;

    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // In the presenters here, hideLoading asks the model to reload or fetch newer tickets
            // with true, which marks a refresh the user started.
            presenter.hideLoading();
        }
    };

    public static TicketsFragment newInstance() {
        return new TicketsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is built in code: a RelativeLayout holds the empty view and, drawn above it,
        // the swipe layout that wraps the list.
        RelativeLayout rootLayout = new RelativeLayout(getContext());
        rootLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        swipeRefresh = new SwipeRefreshLayout(getContext());
        swipeRefresh.setOnRefreshListener(refreshListener);

        adapter = new TicketsAdapter();

        recyclerView = new RecyclerView(getContext());

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @SuppressWarnings("unused")
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Fires only when the list settles idle with layoutManager.findLastCompletelyVisibleItemPosition() equal to the last
                // index, e.g. 19 for 20 tickets, and no request is pending. With no tickets the
                // last index is -1.
                final int firstPos = layoutManager.findLastCompletelyVisibleItemPosition();
                if (firstPos == adapter.getItemCount() - 1) {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE
                            && !loadMorePending) {
                        // showLoading requests older tickets; the answer arrives later through
                        // showMessages, which clears the flag.
                        presenter.showLoading();
                        loadMorePending = true;
                    }
                }
            }

        });

        DividerDecoration.DividerBuilder dividerBuilder = new DividerDecoration.DividerBuilder(getContext());
        // Divider margins of 16 dp on each side, converted to pixels.
        dividerBuilder.setMargins((int) DeviceUtils.dpToPx(16), (int) DeviceUtils.dpToPx(16));
        dividerBuilder.setSize(2);
        DividerDecoration dividerDecoration = dividerBuilder.build();
        recyclerView.addItemDecoration(dividerDecoration);


        // Inflated without attaching to container, because the fragment manager adds the returned
        // root itself; it is added to rootLayout below.
        emptyView = inflater.inflate(R.layout.partial_no_tickets,container,false);

        swipeRefresh.addView(recyclerView);
        rootLayout.addView(emptyView);
        // Added after emptyView, so it is drawn on top of it.
        rootLayout.addView(swipeRefresh);

        // Covers a presenter attached before the view was created, as the pager adapter does right
        // after newInstance; attachView covers the opposite order.
        if(presenter != null) {
            adapter.setPresenter(presenter);

            TextView textView = (TextView)emptyView.findViewById(R.id.no_ticket_textView);

            // Any other presenter type leaves the layout's default text.
            if (presenter instanceof UnreadTicketsPresenter) {
                textView.setText(R.string.tickets_no_unread);
            }   else
            if (presenter instanceof AllTicketsPresenter) {
                textView.setText(R.string.you_currently_don_t_have_any_tickets);
            }

        }

        return rootLayout;
    }

    @Override
    public void attachView(ViewContract contract) {
        presenter = contract;

        // adapter is null until onCreateView runs; in that case onCreateView hands the presenter
        // to the adapter instead.
        if(adapter != null) {
            adapter.setPresenter(contract);
        }
    }

    @Override
    public boolean isRunning() {
        // Presenters check this before touching views from their UI-thread callbacks, so updates
        // that arrive after the fragment is removed are dropped.
        return isAdded();
    }

    @Override
    public void showMessages(List<Ticket> messages) {

        // An empty list swaps the list for the empty view, and a non-empty one swaps it back.
        if(messages.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }

        adapter.setTickets(messages);

        // An update that answers a load-more keeps the current scroll position, so the user stays
        // where they were. Any other update, such as a refresh, jumps to the first row.
        if(loadMorePending) {
            loadMorePending = false;

        }   else {
            // Scroll to top
            recyclerView.scrollToPosition(0);
        }
    }

    @Override
    public void setLoading(boolean isLoading) {
        // Only stops the spinner; a true argument changes nothing, because SwipeRefreshLayout
        // shows its spinner by itself when the user pulls.
        if(!isLoading) {
            swipeRefresh.setRefreshing(isLoading);
        }
    }
    
    @Override
    public void onStart() {
        // The presenter starts after the superclass call and, in onStop, stops before it. A presenter
        // must be attached by now, or a NullPointerException follows.
        super.onStart();
        presenter.onStart();
    }
    
    @Override
    public void onStop() {
        // The presenter stops before the superclass call, so it unregisters from the model while
        // the fragment is still started.
        presenter.onStop();
        super.onStop();
    }

    @Override
    public void detachView() {
        // The presenters call this on error. It only redraws the current rows and leaves the list
        // and the refresh spinner as they are.
        adapter.notifyDataSetChanged();
    }

    /**
     * Keeps its own copy of the ticket list, which is replaced as a whole on each update.
     */
    static class TicketsAdapter extends RecyclerView.Adapter<TicketsAdapter.TicketViewHolder> {
        private ViewContract presenter;
        private List<Ticket> tickets;

        public TicketsAdapter() {
            tickets = new ArrayList<>();
        }

        @Override
        public int getItemCount() {
            return tickets.size();
        }

        @Override
        public void onBindViewHolder(final TicketViewHolder holder, int position) {
            final Ticket ticket = tickets.get(position);
            TicketBinder binder = holder.getBinder();

            // A binder is made once per holder and stored on it, so recycled holders reuse it.
            if (binder == null) {
                binder = new TicketBinder(holder);
            }

            binder.bind(ticket);

            // Set on every bind, so a tap opens the ticket this row shows now, not one the
            // recycled view showed before.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SupportTicketPreviewActivity.start(holder.itemView.getContext(),ticket.getTicketId());
                }
            });
        }

        @SuppressWarnings("WeakerAccess")
        public void setPresenter(ViewContract contract) {
            presenter = contract;
        }

        void setTickets(List<Ticket> tickets) {
            this.tickets.clear();
            // Copies the entries, so later changes to the caller's list do not affect the
            // adapter's rows.
            this.tickets.addAll(tickets);

            for (Ticket ticket : tickets) {
                // Each ticket gets the current presenter as its listener; a presenter set later is
                // not added to tickets already shown.
                ticket.addListener(presenter);
            }

            notifyDataSetChanged();
        }

        @Override
        public TicketViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View root = inflater.inflate(R.layout.item_tickets,parent, false);
            return new TicketViewHolder(root);
        }

        /**
         * Fills a row's views from a Ticket. Its colors and date format are static, read once from
         * the application context when the class is first used.
         */
        static class TicketBinder {

            private TicketViewHolder holder;

            private static int seenColor = ContextCompat.getColor(App.getAppContext(), R.color.support_ticket_seen);
            private static int unseenColor = ContextCompat.getColor(App.getAppContext(), R.color.support_ticket_unseen);

            private static int openColor = ContextCompat.getColor(App.getAppContext(), R.color.support_ticket_open);
            private static int closedColor = ContextCompat.getColor(App.getAppContext(), R.color.support_ticket_closed);
            private static int pendingColor = ContextCompat.getColor(App.getAppContext(), R.color.support_ticket_pending);

            /**
             * Shared by all rows; formats the date as day/month/year followed by hours and minutes
             * on a 24-hour clock.
             */
            private static DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy, HH:mm", Locale.getDefault());

            public TicketBinder(TicketViewHolder holder) {
                this.holder = holder;
                holder.setBinder(this);
            }

            void bind(Ticket ticket) {
                // Cleared first so a recycled icon never keeps the previous ticket's tint; either
                // branch then sets a new one.
                holder.icon.clearColorFilter();

                if(ticket.isMemberRead()) {
                    holder.icon.setColorFilter(unseenColor, PorterDuff.Mode.SRC_IN);
                }   else {
                    holder.icon.setColorFilter(seenColor, PorterDuff.Mode.SRC_IN);
                }

                // Codes 0, 1 and 2 map to pending, open and closed; no other code changes the
                // status view.
                switch (ticket.getStatus()) {
                    case 0:
                        holder.statusText.setText(R.string.ticket_pending);
                        holder.statusText.setTextColor(pendingColor);
                        break;
                    case 1:
                        holder.statusText.setText(R.string.ticket_open);
                        holder.statusText.setTextColor(openColor);
                        break;
                    case 2:
                        holder.statusText.setText(R.string.ticket_closed);
                        holder.statusText.setTextColor(closedColor);
                        break;
                }

                holder.editorText.setText(ticket.getLastSender());
                holder.header.setText(ticket.getSubject());

                holder.lastModified.setText(dateFormat.format(ticket.getUpdatedDate()));

                String lastMessage = ticket.getLastMessage().getMessage();

                // An empty last message shows a placeholder string instead.
                if ( !StringUtils.isEmpty(lastMessage) ) {
                    holder.lastMessage.setText(lastMessage);
                } else {
                    holder.lastMessage.setText(R.string.ticket_no_message);
                }
            }
        }

        static class TicketViewHolder extends RecyclerView.ViewHolder {
            ImageView icon;
            TextView lastModified;
            TextView editorText, lastMessage;
            TextView statusText;
            TextView header;

            TicketBinder binder;

            /**
             * Looks up each child view once, so binding does not search the row layout again.
             */
            TicketViewHolder(View view) {
                super(view);
                icon = (ImageView)view.findViewById(R.id.ticket_icon);
                header = (TextView)view.findViewById(R.id.ticket_header);
                lastModified = (TextView)view.findViewById(R.id.last_modified_date);
                statusText = (TextView)view.findViewById(R.id.status_textView);
                editorText = (TextView)view.findViewById(R.id.editor_textView);
                lastMessage = (TextView)view.findViewById(R.id.last_message_TextView);
            }

            public void setBinder(TicketBinder binder) {
                this.binder = binder;
            }

            public TicketBinder getBinder() {
                return binder;
            }
        }
    }
}
