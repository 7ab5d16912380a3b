/*
 * Shows a list of JIDs as rows with a name and an avatar, and keeps that list in step with the
 * SelectionPresenter's invitees. addContact and removeContact change the local list and forward
 * the change to the presenter, so setPresenter must be called first; setContacts replaces the list
 * and redraws it. Names and avatars come from the cached VCardRepository when a row is attached to
 * the window. vCard updates from VCardLoader re-bind the visible row of that JID while the adapter
 * is attached to a RecyclerView.
 */
package com.cylevel.youchat.groupcall.ui;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cylevel.youchat.R;
import com.cylevel.youchat.util.AppPreferences;
import com.cylevel.youchat.util.StringUtils;
import com.cylevel.youchat.vcard2.VCardLoader;
import com.cylevel.youchat.vcard2.VCardRepository;
import com.cylevel.youchat.vcard2.VCardRepositoryProvider;
import com.cylevel.youchat.vcard2.model.Contact;

import de.hdodenhof.circleimageview.CircleImageView;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

class SelectedContactsAdapter extends RecyclerView.Adapter<SelectedContactsAdapter.SelectedContactViewHolder> {

    private ArrayList<String> selectedJids = new ArrayList<>();
    private VCardRepository contactStore = VCardRepositoryProvider.getRepository();
    private SelectionPresenter presenter;
    private RecyclerView recyclerView;
    private ContactClickListener listener;
    private Disposable disposable;

    SelectedContactsAdapter(VCardLoader vCardLoader, ContactClickListener listener) {
        this.listener = listener;
        // This is the only place the adapter subscribes to contact updates. onDetachedFromRecyclerView(RecyclerView)
        // disposes of the subscription.
        disposable = vCardLoader.observe().subscribe(new Consumer<Contact>() {
                    @Override
                    public void accept(final Contact contact) throws Exception {
                        // recyclerView is null until onAttachedToRecyclerView(RecyclerView) sets it and again after
                        // onDetachedFromRecyclerView(RecyclerView) clears it. Updates that arrive then are dropped.
                        if (contact == null || recyclerView == null)
                            return;

                        // The update is posted to the RecyclerView's thread, so the row is changed
                        // on the UI thread whatever thread the loader emits on.
                        recyclerView.post(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again because the adapter may be detached between
                                // posting and running.
                                if (recyclerView == null)
                                    return;
                                // The holder is null when the JID isn't in the list or its row
                                // isn't laid out, and the update is then dropped.
                                SelectedContactViewHolder holder = (SelectedContactViewHolder) recyclerView.findViewHolderForAdapterPosition(indexOfContact(contact.getJid()));
                                if (holder == null)
                                    return;

                                WeakReference<SelectedContactViewHolder> reference = new WeakReference<>(holder);
                                bindAvatar(reference, holder, contact);
                            }
                        });
                    }
                });
    }

    /**
     * Sets the name, then picks the avatar source in order: an existing local photo file, then a
     * non-blank photo URL, then the placeholder drawable.
     */
    private void bindAvatar(WeakReference<SelectedContactViewHolder> reference, SelectedContactViewHolder holder, Contact contact) {
        if (reference.get() == null)
            return;

        holder.nameView.setText(contact.getName());

        String photoPath = contact.getPhotoPath();
        if (!com.google.android.gms.common.util.Strings.isEmptyOrWhitespace(photoPath) && new File(photoPath).exists()) {
            com.bumptech.glide.BitmapRequestBuilder request = com.bumptech.glide.Glide.with(holder.avatarView.getContext().getApplicationContext())
                    .load(photoPath).asBitmap();
            request.dontAnimate();
            request.placeholder(R.drawable.ic_contact_placeholder_avatar);
            // Keying the cache on the file's last-modified time makes Glide load the image again
            // once the file is rewritten, instead of serving the old bitmap.
            request.signature(new com.bumptech.glide.signature.MediaStoreSignature("jpg", new File(photoPath).lastModified(), 1));
            request.into(holder.avatarView);
        }
        else if (!StringUtils.isBlank(contact.getPhotoUrl())) {
            com.bumptech.glide.BitmapRequestBuilder request = com.bumptech.glide.Glide.with(holder.avatarView.getContext().getApplicationContext())
                    .load(contact.getPhotoUrl()).asBitmap();
            request.placeholder(R.drawable.ic_contact_placeholder_avatar);
            request.into(holder.avatarView);
        }
        else {
            holder.avatarView.setImageResource(R.drawable.ic_contact_placeholder_avatar);
        }
    }

    @Override
    public int getItemCount() {
        return selectedJids.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    public void setPresenter(SelectionPresenter presenter) {
        this.presenter = presenter;
    }

    // shows the cached contact's name and avatar, or the jid and a placeholder
    @Override
    public void onViewAttachedToWindow(SelectedContactViewHolder holder) {
        super.onViewAttachedToWindow(holder);

        // NO_POSITION occurs while the holder's position is unknown, for example right after
        // notifyDataSetChanged, and the row is then left as it is.
        int position = holder.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION) return;
        String jid = selectedJids.get(position);
        Contact contact = contactStore.fetch(jid);
        if (contact == null) {
            // For a bare JID such as "alice@host", only the local part "alice" is formatted; other
            // strings are formatted whole.
            jid = org.jxmpp.util.XmppStringUtils.isBareJid(jid) ? org.jxmpp.util.XmppStringUtils.parseLocalpart(jid) : jid;
            holder.nameView.setText(StringUtils.formatName(jid));
            holder.avatarView.setImageResource(R.drawable.ic_contact_placeholder_avatar);
            return;
        }

        WeakReference<SelectedContactViewHolder> reference = new WeakReference<>(holder);
        bindAvatar(reference, holder, contact);
    }

    // binds the click listener for the item at the position
    @Override
    public void onBindViewHolder(SelectedContactViewHolder holder, int position) {
        final String jid = selectedJids.get(position);

        // The JID is captured at bind time; clicks do nothing until both the presenter and the
        // listener are set.
        holder.itemView.setOnClickListener(v -> {
            if (presenter != null && listener != null) {
                listener.onContactClick(jid);
            }
        });
    }

    /**
     * Null and already present JIDs are ignored. This method doesn't notify the adapter, so the
     * caller has to refresh the rows.
     */
    public void addContact(String jid) {
        if (jid == null) return;

        for (String item : selectedJids) {
            if (item.equals(jid))
                return;
        }

        selectedJids.add(jid);
        presenter.addInvitee(jid);
    }

    /**
     * Returns the index the JID had, e.g. removing "b" from [a, b, c] returns 1, or -1 if it is
     * absent. Returning right after the removal keeps the for-each loop from going on over the
     * changed list.
     */
    public int removeContact(String jid) {
        for (String item : selectedJids) {
            if (item.equals(jid)) {
                int index = selectedJids.indexOf(item);
                selectedJids.remove(item);
                presenter.removeInvitee(item);
                return index;
            }
        }
        return -1;
    }

    /**
     * Drops presenter invitees that are no longer in jids, skipping the local user's key; an empty
     * jids list changes nothing. Example: selected [me, a, b] with jids [a] calls removeInvitee
     * only for b.
     */
    void syncContacts(List<String> jids) {
        if (jids.size() <= 0) return;

        // The loop runs over a copy, so selectedJids can change while presenter callbacks run
        // without a ConcurrentModificationException.
        for (String item : new ArrayList<String>(selectedJids)) {
            boolean isInvited = false;
            // we already know about the jid
            for (String jid : jids) {
                if (jid.equals(item)) {
                    isInvited = true;
                    break;
                }
            }

            if (!isInvited && !item.equals(AppPreferences.getInstance().getUserKey()))
                presenter.removeInvitee(item);
        }
    }

    void setContacts(List<String> jids) {
        selectedJids.clear();
        selectedJids.addAll(jids);
        notifyDataSetChanged();
    }

    int indexOfContact(String jid) {
        // Non-bare JIDs are joined with the "youchat" domain by completeJidFrom before the exact
        // match; the result is -1 when nothing matches.
        jid = org.jxmpp.util.XmppStringUtils.isBareJid(jid) ? jid : org.jxmpp.util.XmppStringUtils.completeJidFrom(jid, "youchat");
        for (String item : selectedJids) {
            if (item.equals(jid)) {
                return selectedJids.indexOf(item);
            }
        }
        return -1;
    }

    @Override
    public SelectedContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_muc_selected_contact, parent, false);
        return new SelectedContactViewHolder(itemView);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        // Cleared first so that runnables already posted by the vCard subscription return early.
        this.recyclerView = null;

        // The subscription is made only in the constructor, so after this the adapter gets no more
        // vCard updates even if it is attached again.
        if (disposable != null && !disposable.isDisposed())
            disposable.dispose();

        super.onDetachedFromRecyclerView(recyclerView);
    }

    static final class SelectedContactViewHolder extends RecyclerView.ViewHolder {

        CircleImageView avatarView;
        TextView nameView;

        SelectedContactViewHolder(View view) {
            super(view);

            avatarView = (CircleImageView) view.findViewById(R.id.avatar_imageView);
            nameView = (TextView) view.findViewById(R.id.name_textView);
        }
    }

    public interface ContactClickListener {
        void onContactClick(String jid);
    }

}
