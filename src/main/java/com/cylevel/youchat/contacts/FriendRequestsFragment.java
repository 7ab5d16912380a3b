/*
 * Shows pending friend requests in a list, lets the user accept or decline each one, and fills in
 * each row's name and avatar from contact cards. A RequestsController is handed in through
 * setController and is started and stopped with the fragment's resume and pause. It pushes the
 * full list through setRequests and single changes through updateRequest. Each listed request
 * triggers a card fetch on a single worker thread. The loader's observed results flow back into
 * RequestsAdapter, which finds the matching visible row and redraws it, while button taps go back
 * to the controller only when the network is connected.
 */
package com.cylevel.youchat.contacts;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.Glide;
import com.google.android.gms.common.util.Strings;
import com.cylevel.youchat.R;
import com.cylevel.youchat.chat.ProfileViewActivity;
import com.cylevel.youchat.callback.subscription.SubscriptionRequest;
import com.cylevel.youchat.util.NetworkUtil;
import com.cylevel.youchat.util.StringUtils;
import com.cylevel.youchat.util.ThreadUtils;
import com.cylevel.youchat.vcard2.VCardLoader;
import com.cylevel.youchat.vcard2.VCardLoaderFactory;
import com.cylevel.youchat.vcard2.VCardRepositoryProvider;
import com.cylevel.youchat.vcard2.model.Contact;

import de.hdodenhof.circleimageview.CircleImageView;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FriendRequestsFragment extends Fragment implements RequestsView {


    private RequestsController controller;

    /**
     * Lives in the hosting activity's layout, not in this fragment's view, so the activity must
     * contain no_requests_view before onCreateView runs.
     */
    View emptyView;
    private RequestsAdapter adapter;
    /**
     * Created in onCreateView and shared by the adapter, which observes its results, and by the
     * executor tasks that ask it for cards.
     */
    private VCardLoader requestStore;

    /**
     * One worker thread, so card requests run off the UI thread one at a time, in the order they
     * were queued.
     */
    private Executor executor = Executors.newSingleThreadExecutor();

    private void setEmptyViewVisible(boolean visible) {
        emptyView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        emptyView = getActivity().findViewById(R.id.no_requests_view);


        // The list is built in code and returned as the fragment's whole view; no layout is
        // inflated.
        RecyclerView contactList = new RecyclerView(getContext());
        contactList.setLayoutManager(new LinearLayoutManager(getContext()));

        requestStore = VCardLoaderFactory.create();
        // The adapter subscribes to the loader in its constructor, so the loader must exist first.
        adapter = new RequestsAdapter(requestStore);

        // Ids come from getItemId, which hashes each request's phone value so a row keeps its id
        // across notifies.
        adapter.setHasStableIds(true);
        contactList.setAdapter(adapter);

        return contactList;
    }

    public void setController(RequestsController controller) {
        this.controller = controller;
    }

    @Override
    public void updateRequest(final SubscriptionRequest request, final boolean removed) {


        // Adapter and list changes are posted to the UI thread, whatever thread the controller
        // calls from.
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.updateItem(request, removed);

                // Only a new request needs its card; the fetch runs on the executor and the result
                // reaches the row through the adapter's subscription.
                if (!removed) {
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            requestStore.request(request.getPhone());
                        }
                    });
                }
            }
        });

    }


    @Override
    public boolean isShown() {
        // Reports whether the fragment is attached to its activity; the presenter pushes data only
        // while this is true.
        return isAdded();
    }

    /**
     * Stops the controller before delegating, pairing with the start in onResume.
     */
    @Override
    public void onPause() {
        controller.stop();
        super.onPause();
    }

    @Override
    public void setRequests(List<SubscriptionRequest> subscriptions) {
        // An empty list shows the activity's empty view and any other count hides it.
        setEmptyViewVisible(subscriptions.size() == 0);

        adapter.setItems(subscriptions);

        // Queues one card fetch per request; answers arrive later through the adapter's
        // subscription and redraw only rows that are on screen at that moment.
        for (final SubscriptionRequest subscriptionRequest : subscriptions) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    requestStore.request(subscriptionRequest.getPhone());
                }
            });
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // setController must have been called before the first resume. By now onCreateView has
        // run, so the presenter's first setRequests finds the adapter ready.
        controller.start();
    }

    /**
     * Shutting the executor down lets card fetches already queued finish but rejects new ones, so
     * nothing may queue work after this.
     */
    @Override
    public void onDestroy() {
        ((ExecutorService) executor).shutdown();
        super.onDestroy();
    }

    /**
     * Holds the requests in display order and redraws a row whenever the loader emits a card for
     * it.
     */
    class RequestsAdapter extends RecyclerView.Adapter<RequestsAdapter.RequestViewHolder> {


        ArrayList<SubscriptionRequest> items = new ArrayList<>();

        /**
         * Set while attached to a recycler and null otherwise; card updates are dropped while it
         * is null.
         */
        private RecyclerView recyclerView;

        /**
         * Subscription to the loader, made once in the constructor and disposed when the adapter
         * leaves its recycler.
         */
        private Disposable subscription;

        RequestsAdapter(VCardLoader store) {

            subscription = store.observe().subscribe(new Consumer<Contact>() {
                @Override
                public void accept(final Contact contact) {

                    // Cards that arrive while the adapter is detached are ignored.
                    if (contact == null || recyclerView == null) return;

                    // post moves the work onto the recycler's UI thread; the null check repeats
                    // because the adapter may detach before the runnable runs.
                    recyclerView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (recyclerView == null) return;
                            int position = positionOf(contact.getJid());
                            // Only rows currently laid out have a holder; an off-screen request
                            // gives null here and is drawn later by onViewAttachedToWindow.
                            RequestViewHolder holder = (RequestViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
                            if (holder == null) return;

                            WeakReference<RequestViewHolder> weakReference = new WeakReference<>(holder);
                            loadAvatar(weakReference, holder, contact);
                        }
                    });
                }
            });

        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Finds a request's row index by id, or -1 when no request matches.
         */
        int positionOf(String jid) {

            // Complete the id into the form the requests are stored with
            if (!org.jxmpp.util.XmppStringUtils.isBareJid(jid)) {
                jid = org.jxmpp.util.XmppStringUtils.completeJidFrom(jid, "chat.example");
            }


            // Linear scan against each request's phone value; the first match wins.
            for (SubscriptionRequest request : items) {
                if (request.getPhone().equals(jid)) {
                    return items.indexOf(request);
                }
            }

            return -1;
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
            // Keeps the recycler so contact updates can find rows; the reference is cleared again
            // in onDetachedFromRecyclerView(RecyclerView).
            this.recyclerView = recyclerView;
        }

        @Override
        public void onViewAttachedToWindow(RequestViewHolder holder) {
            super.onViewAttachedToWindow(holder);
            // A holder that is not, or no longer, tied to an adapter position has nothing to draw.
            int position = holder.getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) return;
            SubscriptionRequest request = items.get(position);
            String jid = request.getPhone();
            // Reads the card already stored locally instead of waiting for the loader, so a row
            // scrolled into view shows what is known at once.
            Contact vCard = VCardRepositoryProvider.getRepository().find(jid);

            if (vCard != null) {
                WeakReference<RequestViewHolder> weakReference = new WeakReference<>(holder);
                loadAvatar(weakReference, holder, vCard);

            } else {
                // Without a stored card, the placeholder replaces whatever a recycled holder
                // showed before.
                holder.avatarView.setImageResource(R.drawable.ic_contact_placeholder_avatar);

            }
        }


        @Override
        public long getItemId(int position) {
            SubscriptionRequest request = items.get(position);
            // The id is the hash of the request's phone value, so the same request keeps the same
            // id after inserts and removals elsewhere in the list.
            return request.getPhone().hashCode();
        }

        @Override
        public void onBindViewHolder(RequestViewHolder holder, int position) {
            final String jid = items.get(position).getPhone();
            holder.jid = jid;

            holder.nameText.setText(items.get(position).getName());


            holder.acceptButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Offline taps show a toast and never reach the controller, so the request
                    // stays listed.
                    if (!NetworkUtil.isNetworkConnected()) {
                        Toast.makeText(view.getContext(), R.string.message_internet_connection_offline, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // jid was captured at bind time, so a tap acts on the request this row showed
                    // when it was last bound.
                    controller.accept(jid);
                }
            });

            holder.declineButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (!NetworkUtil.isNetworkConnected()) {
                        Toast.makeText(view.getContext(), R.string.message_internet_connection_offline, Toast.LENGTH_LONG).show();
                        return;
                    }


                    controller.decline(jid);
                }
            });

            bindProfileListener(holder, jid);

        }

        @Override
        public RequestViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView adds the row itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_new_friends_list_item, parent, false);
            return new RequestViewHolder(view);
        }

        @Override
        public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
            // Clearing the reference stops queued card updates from touching this recycler. The
            // subscription is made only in the constructor, so once disposed this adapter gets no
            // further cards.
            this.recyclerView = null;
            if (subscription != null && !subscription.isDisposed()) {
                subscription.dispose();
            }

            super.onDetachedFromRecyclerView(recyclerView);

        }

        private void bindProfileListener(RequestViewHolder holder, final String jid) {
            // Avatar and name share one listener that opens the profile screen for the row's id.
            View.OnClickListener clickListener = (View v) -> ProfileViewActivity.start(holder.itemView.getContext(), jid, false);

            holder.avatarView.setOnClickListener(clickListener);
            holder.nameText.setOnClickListener(clickListener);
        }


        /**
         * Applies one change from the controller: a removal drops the request at its current index
         * and an addition appends it at the end, both matched with equals.
         */
        void updateItem(SubscriptionRequest item, boolean removed) {

            if (removed) {
                int pos = items.indexOf(item);
                // A request that is not listed is ignored, leaving the rows and the empty view as
                // they were.
                if (pos == -1) return;
                items.remove(item);
                notifyItemRemoved(pos);
            } else {

                // Duplicates are skipped, so the same request is never shown twice.
                if (items.contains(item)) return;


                items.add(item);
                // contains was false, so the appended item is the only match and its index is the
                // last one, e.g. 3 for the fourth request.
                int pos = items.indexOf(item);

                if (pos == -1) return;

                notifyItemInserted(pos);
            }

            // Reached only when the list actually changed; the empty view appears once the last
            // request is removed.
            setEmptyViewVisible(items.size() == 0);

        }

        /**
         * Copies the given requests into the adapter's own list, so later changes to the caller's
         * list go unseen, then rebinds every row.
         */
        void setItems(List<SubscriptionRequest> items) {
            this.items.clear();
            this.items.addAll(items);
            notifyDataSetChanged();
        }

        /**
         * Fills a row from a card. The name comes from the card, and the avatar from a local file,
         * else a remote URL, else the placeholder.
         */
        private void loadAvatar(WeakReference<RequestViewHolder> holderWeakReference, RequestViewHolder holder, Contact vCard) {

            // Nothing is drawn once the holder has been collected.
            if (holderWeakReference.get() == null) return;

            holder.nameText.setText(vCard.getName());
            String avatarPath = vCard.getAvatarPath();


            // The path must be non-blank and the file must exist before it is preferred over the
            // URL.
            if (!Strings.isEmptyOrWhitespace(avatarPath) && new File(avatarPath).exists()) {
                // Glide is bound to the application context, so the load is not tied to the
                // activity's lifecycle.
                BitmapRequestBuilder builder = Glide.with(holder.avatarView.getContext().getApplicationContext())
                        .load(avatarPath).asBitmap();
                builder.dontAnimate();
                builder.placeholder(R.drawable.ic_contact_placeholder_avatar);
                // The signature carries the file's last-modified time, so a new image saved at the
                // same path misses Glide's cache and is loaded fresh.
                builder.signature(new com.bumptech.glide.signature.MediaStoreSignature("jpg", new File(avatarPath).lastModified(), 1));
                builder.into(holder.avatarView);

            } else if (!StringUtils.isEmpty(vCard.getAvatarUrl())) {
                BitmapRequestBuilder builder = Glide.with(holder.avatarView.getContext().getApplicationContext())
                        .load(vCard.getAvatarUrl()).asBitmap();

                builder.placeholder(R.drawable.ic_contact_placeholder_avatar);
                builder.into(holder.avatarView);

            } else {
                holder.avatarView.setImageResource(R.drawable.ic_contact_placeholder_avatar);
            }
        }


        /**
         * Caches each row's views, looked up once by id when the row is created.
         */
        class RequestViewHolder extends RecyclerView.ViewHolder {

            final TextView nameText;
            final CircleImageView avatarView;

            final Button acceptButton;
            final Button declineButton;
            String jid;

            RequestViewHolder(View itemView) {
                super(itemView);
                nameText = (TextView) itemView.findViewById(R.id.content);
                avatarView = (CircleImageView) itemView.findViewById(R.id.imageView);
                acceptButton = (Button) itemView.findViewById(R.id.accept_button);
                declineButton = (Button) itemView.findViewById(R.id.decline_button);
            }
        }

    }
}
