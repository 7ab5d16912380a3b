/*
 * Binds a shared contact card. Bind normalises the card's jid, looks the contact up in the vCard
 * repository for its name and avatar, and picks the buttons from roster membership. Tapping add
 * shows a spinner, subscribes to roster changes on the main thread and queues contact-set and
 * presence requests to the message worker. When a roster change for that jid arrives, the
 * subscription is dropped and the add button becomes a chat button. The subscription is the only
 * state shared between the click and later callbacks, and cancelTask disposes it.
 */
package com.cylevel.youchat.chat.messages;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.cylevel.youchat.R;
import com.cylevel.youchat.ServiceLocator;
import com.cylevel.youchat.chat.MainChatActivity;
import com.cylevel.youchat.chat.MainMenuViewModel;
import com.cylevel.youchat.chat.PrivateChatActivity;
import com.cylevel.youchat.chat.ProfileViewActivity;
import com.cylevel.youchat.api.xmpp.packet.extensions.ContactInfo;
import com.cylevel.youchat.data.chat.ContactCardMessage;
import com.cylevel.youchat.messages.paging.WorkerProvider;
import com.cylevel.youchat.messenger.domain.workers.ContactSetItem;
import com.cylevel.youchat.messenger.domain.workers.PipelineScheduler;
import com.cylevel.youchat.messenger.domain.workers.PresenceItem;
import com.cylevel.youchat.roster.RosterChange;
import com.cylevel.youchat.roster.manager.RosterHolder;
import com.cylevel.youchat.util.AppPreferences;
import com.cylevel.youchat.vcard2.VCardRepository;
import com.cylevel.youchat.vcard2.VCardRepositoryProvider;
import com.cylevel.youchat.vcard2.model.Contact;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.io.File;

import org.jivesoftware.smack.packet.Presence;
import org.jxmpp.util.XmppStringUtils;

public class ContactViewHolder extends BaseMessageBinder<ContactCardMessage> {

    /**
     * Taken once per holder when it is created, then reused for every bind.
     */
    private VCardRepository contactRepository = VCardRepositoryProvider.getRepository();
    private MessageAdapter.ContactViewHolder binding;
    /**
     * Roster-change subscription opened by the add tap; disposed on the matching change or by
     * cancelTask.
     */
    private Disposable subscription;

    public ContactViewHolder(Fragment fragment, MessageAdapter.ContactViewHolder binding) {
        super(binding);
        this.binding = binding;
        this.binding.setBinder(this);
    }


    private void loadAvatar(Contact contact) {
        if (contact == null) {
            binding.contactImage.setImageResource(R.drawable.ic_contact_placeholder_avatar);
            return;
        }
        // A null photo path is replaced so the File can still be built; the local file is used
        // only when it exists, otherwise the avatar URL is loaded with the placeholder shown
        // meanwhile.
        String photoPath = "";
        if (contact.getPhotoPath() != null)
            photoPath = contact.getPhotoPath();
        File avatarFile = new File(photoPath);
        com.bumptech.glide.BitmapRequestBuilder request;
        if (avatarFile.exists()) {
            request = Glide.with(binding.itemView.getContext())
                    .load(avatarFile)
                    .asBitmap();
            request.dontAnimate();
            // Keying the cache on the file's modification time makes Glide reload a file rewritten
            // at the same path instead of serving the old bitmap.
            request.signature(new MediaStoreSignature("jpg", avatarFile.lastModified(), 1));
        } else {
            request = Glide.with(binding.itemView.getContext())
                    .load(contact.getAvatarUrl())
                    .asBitmap();
            request.dontAnimate();
            request.placeholder(R.drawable.ic_contact_placeholder_avatar);
        }

        request.into(binding.contactImage);
    }

    private void setDisplayName(Contact contact,
                                ContactCardMessage messageItem) {
        // Without a repository entry, the name carried in the card itself is shown.
        if (contact == null) {
            binding.contactName.setText(messageItem.getContact().getName());
        } else {
            binding.contactName.setText(contact.getDisplayName());
        }
    }

    private void bindActions(String jid,
                             ContactCardMessage messageItem,
                             boolean isMine) {
        ContactInfo contact = messageItem.getContact();
        // The own-user check compares the card's raw jid, while the roster lookup below uses the
        // jid completed in bind.
        if (AppPreferences.getInstance().getUserKey().equals(contact.getJid())) {
            binding.addButton.setText(R.string.who_you);
            binding.addButton.setOnClickListener(null);
            binding.addButton.setVisibility(View.VISIBLE);
            binding.chatButton .setVisibility(View.GONE);
        } else {
            boolean inContacts = RosterHolder.getRoster().getContact(jid) != null;
            if (binding == null)
                return;
            if (inContacts) {
                binding.chatButton.setVisibility(View.VISIBLE);
                binding.addButton.setVisibility(View.GONE);
                binding.addButton.setText(R.string.action_add);
                // In the main chat screen the tap updates the shared main-menu view model through
                // setBio; elsewhere it opens a private chat activity for the jid.
                binding.chatButton.setOnClickListener(v -> {
                    Context context = v.getContext();
                    if (isInMainChat(context)) {
                        ViewModelProviders.of((MainChatActivity) context)
                                .get(MainMenuViewModel.class)
                                .setBio(jid);
                    } else {
                        context.startActivity(PrivateChatActivity
                                .createIntent(context, jid));
                    }
                });
            } else {

                binding.addButton.setText(R.string.action_add);
                binding.chatButton.setVisibility(View.GONE);
                binding.addButton.setVisibility(View.VISIBLE);

                binding.addButton.setOnClickListener(v -> {
                    binding.addButton.setVisibility(View.GONE);
                    binding.contactLoading.setVisibility(View.VISIBLE);

                    subscription = RosterHolder.getRoster().changeStream()
                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .subscribe(new Consumer<RosterChange>() {
                                @Override
                                public void accept(RosterChange rosterChange) {
                                    // Only a change whose contact user equals the card's raw jid
                                    // ends the wait; other changes, including those with no
                                    // contact, are skipped and the subscription stays open.
                                    if (rosterChange.getContact() == null || !rosterChange.getContact().getUser()
                                            .equals(messageItem.getContact().getJid()))
                                        return;
                                    // Disposed from inside the callback so the buttons switch
                                    // once, even if more changes for this jid follow.
                                    if (subscription != null && !subscription.isDisposed())
                                        subscription.dispose();

                                    if (binding == null)
                                        return;
                                    binding.contactLoading.setVisibility(View.GONE);
                                    binding.addButton.setVisibility(View.GONE);
                                    binding.chatButton.setVisibility(View.VISIBLE);
                                    binding.chatButton.setOnClickListener(v -> {
                                        Context context = v.getContext();
                                        if (isInMainChat(context)) {
                                            ViewModelProviders.of((MainChatActivity) context)
                                                    .get(MainMenuViewModel.class)
                                                    .setBio(jid);
                                        } else {
                                            context.startActivity(PrivateChatActivity
                                                    .createIntent(context, jid));
                                        }
                                    });
                                }
                            });

                    // Queued in this order: a contact-set request and a subscribe presence, then,
                    // when the sync manager already holds a subscription for this jid, a
                    // subscribed presence followed by another contact-set, otherwise just another
                    // contact-set.
                    WorkerProvider.getMessageWorker().enqueue(
                            ContactSetItem.create(messageItem.getContact().getJid(), null)
                    );
                    WorkerProvider.getMessageWorker().enqueue(PresenceItem.create(
                            messageItem.getContact().getJid(), Presence.Type.subscribe
                    ));

                    if (ServiceLocator.getSyncManager().findSubscription(messageItem.getContact().getJid()) != null) {
                        PipelineScheduler scheduler = WorkerProvider.getMessageWorker();
                        PresenceItem subscribedItem = PresenceItem.create(
                                messageItem.getContact().getJid(), Presence.Type.subscribed
                        );
                        ContactSetItem contactItem = ContactSetItem.create(messageItem.getContact().getJid(), null);
                        scheduler.enqueue(subscribedItem);
                        scheduler.enqueue(contactItem);
                    } else {
                        WorkerProvider.getMessageWorker().enqueue(
                                ContactSetItem.create(messageItem.getContact().getJid(), null)
                        );
                    }

                });
            }
        }
        // Runs after both branches, so a holder rebound after an add tap does not keep the spinner
        // from the earlier card.
        binding.contactLoading.setVisibility(View.GONE);
    }

    private boolean isInMainChat(Context context) {
        return context instanceof MainChatActivity;
    }

    private View.OnClickListener profileClickListener(String jid) {
        return view -> {
            ProfileViewActivity.start(view.getContext(), jid, true);
        };
    }

    /**
     * Name and avatar each get their own listener, and both open the profile for the completed
     * jid.
     */
    private void bindProfileClicks(String jid) {
        binding.contactName.setOnClickListener(profileClickListener(jid));
        binding.contactImage.setOnClickListener(profileClickListener(jid));
    }

    /**
     * Drops a pending roster wait before the base cleanup, so a late change cannot switch the
     * buttons of a holder that has moved on.
     */
    @Override
    public void cancelTask() {
        if (subscription != null && !subscription.isDisposed())
            subscription.dispose();
        super.cancelTask();
    }

    @Override
    public void bind(ContactCardMessage messageItem,
                     boolean isMine) {
        super.bind(messageItem, isMine);
        ContactInfo contact = messageItem.getContact();
        // When this check on the jid returns false, the jid is passed with "youchat" to
        // the two-argument call; every later lookup uses the result.
        boolean hasDomain = XmppStringUtils.isBareJid(contact.getJid());
        // Example: a card jid of user1 has no domain and becomes user1@youchat; the completed jid
        // drives the repository fetch, the roster lookup and the chat and profile actions.
        String jid = contact.getJid();
        if (!hasDomain)
            jid = XmppStringUtils.completeJidFrom(jid, "youchat");
        Contact fetchedContact = contactRepository.fetch(jid);
        setDisplayName(fetchedContact, messageItem);
        loadAvatar(fetchedContact);
        bindActions(jid, messageItem, isMine);

        bindProfileClicks(jid);
    }

    @Override
    public View getContentView() {
        return binding.contactCard;
    }
}
