/*
 * Feeds call history rows to a RecyclerView that is wrapped by a SectionedAdapter, which adds day
 * headers. Each bind fills the row through data binding, dims the call buttons when privacy rules
 * forbid calling, and queues a contact request on a single background thread. The VCardLoader
 * subscription made in the constructor answers those requests. For each row whose user matches a
 * loaded contact, it posts a name and avatar update to the UI thread. The RecyclerView reference
 * and the SectionedAdapter must be set before contacts arrive, and detaching disposes the
 * subscription and shuts the executor down.
 */
package com.cylevel.youchat.calls.ui.history;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.common.util.Strings;
import com.cylevel.youchat.R;
import com.cylevel.youchat.roster.manager.RosterHolder;
import com.cylevel.youchat.privacy.PrivacyProvider;
import com.cylevel.youchat.vcard2.VCardLoader;
import com.cylevel.youchat.vcard2.model.Contact;
import com.cylevel.youchat.view.SectionedAdapter;

import java.io.File;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CallHistoryAdapter extends RecyclerView.Adapter<CallHistoryAdapter.CallerViewHolder> {

    private final CallHistoryPresenter presenter;
    /**
     * Single thread, so contact requests run one at a time in bind order. onAttachedToRecyclerView
     * replaces it after a detach has shut it down.
     */
    private Executor executor = Executors.newSingleThreadExecutor();
    private VCardLoader contactSubscription;
    /**
     * Disposed in onDetachedFromRecyclerView so the loader stops pushing contact updates into this
     * adapter.
     */
    private io.reactivex.disposables.Disposable contactDisposable;
    private List<CallHistoryItem> items;
    /**
     * Set on attach; contact updates post to it and look up visible holders through it.
     */
    private RecyclerView recyclerView;
    /**
     * Maps list indices to positions in the wrapping adapter, whose header rows shift items down.
     */
    private SectionedAdapter sectionedAdapter;

    /**
     * Row holder whose item is set on each bind and read by the contact request queued for it.
     */
    public class CallerViewHolder extends RecyclerView.ViewHolder {
        public CallHistoryItem item;
        ViewDataBinding binding;
        TextView callerName;
        ImageView callerAvatar;
        View callButton;
        View videoCallButton;

        public CallerViewHolder(View v) {
            super(v);
            this.callButton = v.findViewById(R.id.call_image_button);
            this.videoCallButton = v.findViewById(R.id.video_call_image_button);
            this.callerName = (TextView) v.findViewById(R.id.caller_name);
            this.callerAvatar = (ImageView) v.findViewById(R.id.caller_avatar);
            this.binding = android.databinding.DataBindingUtil.bind(v);
        }

        /**
         * In contacts-only mode a user may be called only when in the roster and not blocked;
         * otherwise not being blocked is enough. CallItemClickHandler applies the same rule when a
         * button is pressed.
         */
        private boolean canCall(String username) {
            boolean isCallAllowed = PrivacyProvider.provideComponent().isContactsOnly() ?
                    RosterHolder.getRoster().getContact(username) != null
                            && !PrivacyProvider.provideComponent().isBlocked(username) :
                    !PrivacyProvider.provideComponent().isBlocked(username);

            return isCallAllowed;
        }

        /**
         * Dims both call buttons to 30% opacity when calling is not allowed; only their look
         * changes here.
         */
        void updateAvailability(String username) {
            float alpha = 0.3F;
            if (canCall(username)) {
                alpha = 1.0F;
            }

            this.callButton.setAlpha(alpha);
            this.videoCallButton.setAlpha(alpha);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + item.userId + "'";
        }

        public ViewDataBinding getBinding() {
            return this.binding;
        }
    }

    public CallHistoryAdapter(VCardLoader subscription, List<CallHistoryItem> items, CallHistoryPresenter presenter) {
        this.items = items;
        this.presenter = presenter;

        this.setHasStableIds(true);

        contactSubscription = subscription;
        // A loaded contact may match several rows, so every item is checked, not just the first
        // match.
        contactDisposable = contactSubscription.observe().subscribe(new io.reactivex.functions.Consumer<Contact>() {
            @Override
            public void accept(final Contact contact) {
                // Find the items whose user id matches the loaded contact
                for (ListIterator<CallHistoryItem> it = items.listIterator(); it.hasNext(); ) {
                    final CallHistoryItem item = it.next();
                    if (item.userId.equals(contact.getUserId())) {
                        // After next, previousIndex is the index of the item just returned.
                        final int position = it.previousIndex();
                        // Posting moves the view update onto the UI thread's queue, and the holder
                        // is looked up only when the task runs, since rows may have scrolled or
                        // been rebound by then.
                        recyclerView.post(new Runnable() {
                            @Override
                            public void run() {
                                CallerViewHolder holder = (CallerViewHolder) recyclerView.findViewHolderForAdapterPosition(sectionedAdapter.toAdapterPosition(position));
                                // The row is not on screen or not laid out; its next bind requests
                                // the contact again.
                                if (holder == null) {
                                    return;
                                }

                                holder.callerName.setText(contact.getDisplayName());
                                String avatarPath = contact.getAvatarPath();
                                // The avatar is loaded only from a non-blank path to an existing
                                // file; otherwise the current image is kept.
                                if (!Strings.isEmptyOrWhitespace(avatarPath)
                                        && new File(avatarPath).exists()) {
                                    // Glide gets the application context, so the load follows the
                                    // app's lifetime rather than an activity's.
                                    Glide.with(recyclerView.getContext().getApplicationContext())
                                            .load(new File(avatarPath)).asBitmap().into(holder.callerAvatar);
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        this.recyclerView = recyclerView;
        // A shut-down ExecutorService rejects new tasks, so a reattach after a detach needs a
        // fresh executor before binds can queue requests.
        if (executor instanceof ExecutorService && ((ExecutorService) executor).isShutdown()) {
            executor = Executors.newSingleThreadExecutor();
        }
    }

    @Override
    public void onBindViewHolder(final CallerViewHolder holder, int position) {
        // The item is stored first because availability and the bindings read it.
        // executePendingBindings then applies the bound values now instead of on the next frame,
        // so a recycled row does not show the previous item.
        holder.item = this.items.get(position);
        holder.updateAvailability(holder.item.userId);
        holder.getBinding().setVariable(22, holder.item);
        // A new handler per bind, each sharing the same presenter.
        final CallItemClickHandler handler = new CallItemClickHandler(this.presenter);
        holder.getBinding().setVariable(36, handler);
        holder.getBinding().executePendingBindings();

        // The request runs off the UI thread. holder.item is read when the task runs, so a holder
        // rebound in the meantime requests its newer user.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                contactSubscription.request(holder.item.userId);
            }
        });
    }

    /**
     * Must be set before contacts arrive, since contact updates map positions through it.
     */
    public void setSectionedAdapter(SectionedAdapter sectionedAdapter) {
        this.sectionedAdapter = sectionedAdapter;
    }

    @Override
    public CallerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_call_history_caller_card_item, parent, false);
        return new CallerViewHolder(v);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        // The subscription is disposed only once. Shutdown lets queued requests finish but rejects
        // new ones until the next attach.
        if (contactDisposable != null && !contactDisposable.isDisposed()) {
            contactDisposable.dispose();
        }
        if (executor instanceof ExecutorService) {
            ((ExecutorService) executor).shutdown();
        }
        super.onDetachedFromRecyclerView(recyclerView);
    }
}
