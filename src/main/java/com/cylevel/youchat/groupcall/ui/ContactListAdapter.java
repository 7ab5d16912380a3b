/*
 * Backs a checkable list of contact jids used to pick call invitees. Each row takes its checked
 * state from the SelectionPresenter's invited users, and a tap asks the presenter to add or remove
 * that jid. Names and avatars come from the vCard repository when a row is attached to the window.
 * They are filled again whenever the VCardLoader emits a contact, whose row is found through
 * indexOfContact. The loader subscription opens in the constructor and is disposed when the
 * adapter leaves its RecyclerView.
 */
package com.cylevel.youchat.groupcall.ui;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.cylevel.youchat.R;
import com.cylevel.youchat.util.StringUtils;
import com.cylevel.youchat.vcard2.VCardLoader;
import com.cylevel.youchat.vcard2.VCardRepository;
import com.cylevel.youchat.vcard2.VCardRepositoryProvider;
import com.cylevel.youchat.vcard2.model.Contact;

import de.hdodenhof.circleimageview.CircleImageView;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import org.jxmpp.util.XmppStringUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Adapter responsible for showing a general-purpose contact list.
 */
class ContactListAdapter extends RecyclerView.Adapter<ContactListAdapter.ContactViewHolder> {

    /**
     * One jid per row, in adapter position order. addContact refuses duplicates, but
     * replaceContacts copies its input exactly as given.
     */
    private ArrayList<String> contacts;
    /**
     * Must be set before the first bind, because onBindViewHolder calls it without a null check.
     */
    private SelectionPresenter listener;

    private Disposable disposable;
    private VCardRepository contactStore;
    /**
     * Set on attach and cleared on detach. Loader callbacks use it to find rows, and they drop
     * their update while it is null.
     */
    private RecyclerView recyclerView;


    static class ContactViewHolder extends RecyclerView.ViewHolder {

        TextView nameView;
        CircleImageView avatarView;
        CheckBox checkBox;

        ContactViewHolder(View view) {
            super(view);

            nameView = view.findViewById(R.id.name);
            TextView chatRole = view.findViewById(R.id.chatRole);
            avatarView = view.findViewById(R.id.imageView);
            checkBox = view.findViewById(R.id.selected_checkbox);
        }
    }

    ContactListAdapter(VCardLoader vCardLoader) {
        contacts = new ArrayList<>();
        contactStore = VCardRepositoryProvider.getRepository();

        // The subscription starts here, so contacts emitted before the adapter is attached are
        // dropped by the null check below.
        disposable = vCardLoader.observe().subscribe(new Consumer<Contact>() {
            @Override
            public void accept(final Contact contact) {
                if (contact == null) {
                    return;
                }

                if (recyclerView == null) {
                    return;
                }

                // The work is posted to the view's message queue so the row lookup and binding run
                // on the UI thread. The field is checked again inside because the adapter may
                // detach before the runnable runs.
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (recyclerView == null) {
                            return;
                        }
                        ContactViewHolder holder = (ContactViewHolder) recyclerView.findViewHolderForAdapterPosition(indexOfContact(contact.getJid()));
                        if (holder == null) {
                            return;
                        }

                        WeakReference<ContactViewHolder> holderRef = new WeakReference<>(holder);
                        bindAvatar(holderRef, holder, contact);
                    }
                });
            }
        });
    }

    /**
     * Appends the jid and returns its new position, or -1 if it is already present. For example,
     * with two entries the added jid returns 2.
     */
    public int addContact(String jid) {
        // check if jid is already there
        // -1 signals that the jid was already in the list
        for (String contact : contacts) {
            if (contact.equals(jid)) return -1;
        }
        contacts.add(jid);
        return contacts.indexOf(jid);
    }

    /**
     * Returns the position the jid held before removal, or -1 when it is absent, so callers can
     * pass it to notifyItemRemoved.
     */
    public int removeContact(String jid) {
        for (String contact : contacts) {
            if (contact.equals(jid)) {
                int previousIndex = contacts.indexOf(contact);
                contacts.remove(contact);
                return previousIndex;
            }
        }
        return -1;
    }

    @Override
    public long getItemId(int position) {
        return contacts.get(position).hashCode();
    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }

    /**
     * Copies the given list into the backing list and redraws every row, so later changes to the
     * argument do not reach the adapter.
     */
    void replaceContacts(List<String> contacts) {
        this.contacts.clear();
        this.contacts.addAll(contacts);
        notifyDataSetChanged();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.activity_group_info_contact_list_item, parent, false);
        ContactViewHolder holder = new ContactViewHolder(view);
        // Every row in this picker shows its selection checkbox.
        holder.checkBox.setVisibility(View.VISIBLE);
        return holder;
    }

    /**
     * Sets the name, then the avatar from the first usable source: an existing local file, else
     * the remote URL, else the placeholder. Glide is given the application context, so the load is
     * not tied to an activity.
     */
    private void bindAvatar(WeakReference<ContactViewHolder> holderRef, ContactViewHolder holder, Contact contact) {
        if (holderRef.get() == null) return;

        holder.nameView.setText(contact.getName());

        String avatarPath = contact.getAvatarPath();
        if (!com.google.android.gms.common.util.Strings.isEmptyOrWhitespace(avatarPath) && new File(avatarPath).exists()) {
            BitmapRequestBuilder request = com.bumptech.glide.Glide.with(holder.avatarView.getContext()
                    .getApplicationContext())
                    .load(avatarPath)
                    .asBitmap();

            request.dontAnimate();
            request.placeholder(R.drawable.ic_contact_placeholder_avatar);
            // The file's last-modified time is part of the cache signature, so a rewritten avatar
            // file is loaded afresh instead of served from the cache.
            request.signature(new MediaStoreSignature("jpg", new File(avatarPath).lastModified(), 1));
            request.into(holder.avatarView);
        } else if (!StringUtils.isEmpty(contact.getAvatarUrl())) {
            BitmapRequestBuilder request = com.bumptech.glide.Glide.with(holder.avatarView.getContext()
                    .getApplicationContext())
                    .load(contact.getAvatarUrl())
                    .asBitmap();
            request.placeholder(R.drawable.ic_contact_placeholder_avatar);
            request.into(holder.avatarView);
        } else {
            holder.avatarView.setImageResource(R.drawable.ic_contact_placeholder_avatar);
        }
    }

    @Override
    public void onBindViewHolder(ContactViewHolder holder, int position) {
        String jid = contacts.get(position);

        // Selection is worked out on every bind by a linear scan of the presenter's invited jids.
        // A null list means nothing is selected.
        List<String> participants = listener.getInvitedUsers();
        boolean selected = false;
        if (participants != null) {
            for (String participantJid : participants) {
                if (participantJid.equals(jid)) {
                    selected = true;
                    break;
                }
            }
        }
        boolean selectable = listener.isSelectable(jid);
        holder.checkBox.setEnabled(selectable);
        holder.itemView.setEnabled(selectable);

        // The click toggles relative to the state seen at bind time. The row must be rebound, for
        // example through notifyItemChanged, after the presenter's list changes for the next tap
        // to act on the new state.
        boolean wasSelected = selected;
        
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener == null) {
                    return;
                }
                if (wasSelected) {
                    listener.removeInvitee(jid);
                } else {
                    listener.addInvitee(jid);
                }
            }
        });

        holder.checkBox.setChecked(selected);
    }

    @Override
    public void onViewAttachedToWindow(ContactViewHolder holder) {
        super.onViewAttachedToWindow(holder);

        int position = holder.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION) return;
        String jid = contacts.get(position);
        Contact contact = contactStore.fetch(jid);
        // Without a cached contact the row falls back to a name taken from the jid: the local part
        // for a bare jid (user1@host gives user1), or the whole string otherwise. That name is
        // shown through getDisplayName, with the placeholder avatar.
        if (contact == null) {
            String name = XmppStringUtils.isBareJid(jid)
                    ? XmppStringUtils.parseLocalpart(jid)
                    : jid;

            holder.nameView.setText(StringUtils.getDisplayName(name));
            holder.avatarView.setImageResource(R.drawable.ic_contact_placeholder_avatar);
        } else {
            WeakReference<ContactViewHolder> holderRef = new WeakReference<>(holder);
            bindAvatar(holderRef, holder, contact);
        }
    }

    public void setListener(SelectionPresenter listener) {
        this.listener = listener;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        // Clearing the field stops posted loader runnables from touching rows. The subscription is
        // never recreated, so a reattached adapter gets no further loader updates.
        this.recyclerView = null;

        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        super.onDetachedFromRecyclerView(recyclerView);
    }

    /**
     * Returns the row index of a jid, or -1. A jid that is not bare is first completed with the
     * fixed domain given here, so a plain local part matches the full jid stored in the list.
     */
    int indexOfContact(String jid) {
        if (!XmppStringUtils.isBareJid(jid)) {
            jid = XmppStringUtils.completeJidFrom(jid, "youchat");
        }

        for (String contact : contacts) {
            if (contact.equals(jid)) {
                return contacts.indexOf(contact);
            }
        }
        return -1;
    }
}
