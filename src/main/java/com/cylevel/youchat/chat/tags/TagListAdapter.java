/*
 * RecyclerView adapter that shows group members as mention candidates and reports a tapped one as
 * a Mention. Each binding builds a Mention from the member's jid with a name derived from it, in
 * onBindViewHolder and again in onViewAttachedToWindow. The holder then looks the id up in the
 * contact repository. On a miss it subscribes to the shared VCardLoader stream and queues a
 * request on one executor, and the first matching contact replaces the shown and stored name.
 * Clicks read the holder's current Mention, and recycling disposes the pending subscription.
 */
package com.cylevel.youchat.chat.tags;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cylevel.youchat.R;
import com.cylevel.youchat.chat.mentions.Mention;
import com.cylevel.youchat.muc.MucMember;
import com.cylevel.youchat.util.StringUtils;
import com.cylevel.youchat.vcard2.VCardLoader;
import com.cylevel.youchat.vcard2.VCardRepositoryProvider;
import com.cylevel.youchat.vcard2.model.Contact;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class TagListAdapter extends RecyclerView.Adapter<TagListAdapter.TagViewHolder> {
    /**
     * Must not be null, since every click calls it unchecked.
     */
    private final TagClickListener clickListener;

    public interface TagClickListener {
        void onTagClick(Mention tag);
    }

    private VCardLoader profileLoader;

    private List<MucMember> items = new ArrayList<>();

    /**
     * Members are copied into the adapter's own list, so later changes to the caller's list are
     * not seen; setItems replaces the contents.
     */
    public TagListAdapter(List<MucMember> members, VCardLoader profileLoader, TagClickListener clickListener) {
        items.clear();
        items.addAll(members);

        this.profileLoader = profileLoader;
        this.clickListener = clickListener;
    }

    @Override
    public void onViewAttachedToWindow(final TagViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // A holder with NO_POSITION has no current item, for example after its item was removed,
        // so it is skipped.
        if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
        final MucMember person = items.get(holder.getAdapterPosition());
        if (person == null) return;

        final String tagId = person.getJid();

        holder.bind(new Mention(tagId, StringUtils.toDisplayName(tagId)));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getItem is read at click time, so the tap reports the latest bound Mention,
                // including a name the loader filled in later.
                clickListener.onTagClick(holder.getItem());
            }
        });
    }

    @Override
    public void onBindViewHolder(final TagViewHolder holder, int position) {
        // Guards against an empty list; a null member leaves the holder showing its previous
        // binding.
        if (items == null || items.size() < 1) return;
        MucMember person = items.get(position);
        if (person == null) return;

        final String tagId = person.getJid();

        holder.bind(new Mention(tagId, StringUtils.toDisplayName(tagId)));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.onTagClick(holder.getItem());
            }
        });
    }

    public void setItems(List<MucMember> items) {
        this.items.clear();
        if (items == null) return;
        this.items.addAll(items);
    }

    @Override
    public TagViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.tag_list_item_view, parent, false);

        return new TagViewHolder(v, this.profileLoader);
    }

    /**
     * Disposing on recycle keeps a late profile result from renaming the holder once it is reused
     * for another member; the queued request itself still runs.
     */
    @Override
    public void onViewRecycled(TagViewHolder holder) {
        holder.cancelLoad();
        super.onViewRecycled(holder);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * All holders share one single-thread executor, which they use for profile requests.
     */
    public static class TagViewHolder extends RecyclerView.ViewHolder {
        private final TextView usernameText;
        private VCardLoader profileLoader;
        private Disposable loadDisposable;
        /**
         * Static across every adapter instance, so requests run one at a time in submission order.
         */
        private static final Executor loadExecutor = Executors.newSingleThreadExecutor();
        private Mention item;

        public TagViewHolder(View itemView, VCardLoader profileLoader) {
            super(itemView);

            this.profileLoader = profileLoader;

            this.usernameText = itemView.findViewById(R.id.tag_username_text);
        }

        /**
         * Any earlier subscription is disposed first, so a result for a previously bound member
         * can't overwrite this one. The jid-derived name shows at once; a cached contact replaces
         * it right away, otherwise the loader may replace it later.
         */
        public void bind(final Mention item) {
            cancelLoad();
            this.item = item;

            this.usernameText.setText(item.getDisplayName());

            Contact contact = VCardRepositoryProvider.getRepository().getContact(item.getId());
            if (contact != null) {
                this.usernameText.setText(contact.getName());
                // The Mention itself is updated, so clicks pass the contact name rather than the
                // jid-derived one.
                item.setName(contact.getName());
            } else {
                this.loadDisposable = this.profileLoader.observe()
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(new io.reactivex.functions.Consumer<Contact>() {
                            @Override
                            public void accept(Contact p) {
                                // The stream also carries results for other ids, so only a
                                // matching contact is applied, and the subscription ends after the
                                // first match.
                                if (p != null && p.getId().equals(item.getId())) {
                                    usernameText.setText(p.getName());
                                    item.setName(p.getName());
                                    loadDisposable.dispose();
                                }
                            }
                        });
                // The request runs on the shared executor, not on the thread calling bind.
                this.loadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        profileLoader.request(item.getId());
                    }
                });
            }
        }

        public Mention getItem() {
            return this.item;
        }

        /**
         * Does nothing when there is no subscription or it is already disposed.
         */
        public void cancelLoad() {
            if (loadDisposable != null && !loadDisposable.isDisposed()) {
                loadDisposable.dispose();
            }
        }
    }
}
