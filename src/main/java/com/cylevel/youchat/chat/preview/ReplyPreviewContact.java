/*
 * Shows a shared contact card in the reply widget and, when the preview becomes primary, in a
 * dialog with a name, an avatar and an area that opens the profile when tapped. bind and
 * showDialog first look the jid up in the local vCard repository. On a miss they show a
 * jid-derived name or the card's own name and call loadContact. loadContact subscribes to the
 * loader's contact stream on the main thread, then requests the jid on a single background thread;
 * the first matching update fills the widget and, if it is showing, the dialog, then ends the
 * subscription. bind, loadContact and dispose share pendingSubscription, so at most one lookup is
 * active.
 */
package com.cylevel.youchat.chat.preview;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cylevel.youchat.R;
import com.cylevel.youchat.api.xmpp.packet.extensions.ContactInfo;
import com.cylevel.youchat.chat.ProfileViewActivity;
import com.cylevel.youchat.chat.messages.MessageViewHolder;
import com.cylevel.youchat.data.chat.ContactCardMessage;
import com.cylevel.youchat.util.StringUtils;
import com.cylevel.youchat.vcard2.VCardLoader;
import com.cylevel.youchat.vcard2.VCardRepository;
import com.cylevel.youchat.vcard2.VCardRepositoryProvider;
import com.cylevel.youchat.vcard2.model.Contact;

import de.hdodenhof.circleimageview.CircleImageView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Used to display a contact item in the reply widget.
 */
public class ReplyPreviewContact extends BasePreview<ContactCardMessage> {

    private VCardRepository contactRepository;
    private VCardLoader contactService;
    /**
     * A single thread runs contact requests one at a time, in the order they were submitted;
     * dispose shuts it down.
     */
    private Executor executor;

    /**
     * The currently active contact-stream subscription, disposed before each new lookup and on
     * dispose.
     */
    private Disposable pendingSubscription;

    /**
     * Assigned only in onPrimaryChanged; loadContact updates its views only while it is showing.
     */
    private Dialog replyDialog;

    protected ReplyPreviewContact(MessageViewHolder host, VCardLoader contactService) {
        super(host, contactService);
        contactRepository = VCardRepositoryProvider.getRepository();
        executor = Executors.newSingleThreadExecutor();
        host.setActionListener(this);

        this.contactService = contactService;
    }

    /**
     * Tries sources in this order: a local avatar file if it exists, then the avatar URL, then a
     * placeholder when both are empty.
     */
    private void loadAvatar(Contact contact, ImageView imageView) {
        com.bumptech.glide.BitmapRequestBuilder request;
        String uri = contact.getAvatarPath();

        if (StringUtils.isNullOrEmpty(uri) || !new File(uri).exists()) {
            uri = contact.getAvatarUrl();
        }

        if (StringUtils.isNullOrEmpty(uri)) {
            request = com.bumptech.glide.Glide.with(host.itemView.getContext())
                    .load(R.drawable.ic_contact_placeholder_image)
                    .asBitmap();
            request.dontAnimate();
        } else {
            File imageFile = new File(uri);
            // When uri came from the URL fallback, no such file exists, so the URL branch below
            // loads it.
            if (imageFile.exists()) {
                request = com.bumptech.glide.Glide.with(host.itemView.getContext())
                        .load(imageFile)
                        .asBitmap();
                request.dontAnimate();
                request.placeholder(R.drawable.ic_contact_placeholder_image);

                //Signature are written so that cache will regenerate when avatar changes
                request.signature(new com.bumptech.glide.signature.MediaStoreSignature(".jpg", imageFile.lastModified(), 1));
            } else {
                request = com.bumptech.glide.Glide.with(host.itemView.getContext())
                        .load(contact.getAvatarUrl())
                        .asBitmap();
                request.placeholder(R.drawable.ic_contact_placeholder_image);
            }

        }

        request.into(imageView);
    }

    private void loadAvatar(Contact contact, CircleImageView imageView) {
        // A null contact gets the avatar placeholder without any Glide request.
        if (contact == null) {
            imageView.setImageResource(R.drawable.ic_contact_placeholder_avatar);
            return;
        }

        // A null path cannot match an existing file, so it falls through to the URL branch.
        String uri = (contact.getAvatarPath() == null) ? "" : contact.getAvatarPath();
        File imageFile = new File(uri);
        if (imageFile.exists()) {
            com.bumptech.glide.BitmapRequestBuilder request = com.bumptech.glide.Glide.with(imageView.getContext())
                    .load(imageFile)
                    .asBitmap();
            request.dontAnimate();

            //Signature are written so that cache will regenerate when avatar changes
            request.signature(new com.bumptech.glide.signature.MediaStoreSignature("jpg", imageFile.lastModified(), 1));
            request.into(imageView);
        } else {
            com.bumptech.glide.BitmapRequestBuilder request = com.bumptech.glide.Glide.with(imageView.getContext())
                    .load(contact.getAvatarUrl())
                    .asBitmap();
            request.dontAnimate();
            request.placeholder(R.drawable.ic_contact_placeholder_avatar);
            request.into(imageView);
        }
    }

    private void loadContact(String jid) {
        // Drops any earlier lookup so only one subscription updates the UI at a time.
        if (pendingSubscription != null && !pendingSubscription.isDisposed()) {
            pendingSubscription.dispose();
        }
        // Subscribes before the request is queued, so the cache update the request triggers is not
        // missed.
        pendingSubscription = contactService.observe()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Contact>() {
                    @Override
                    public void accept(Contact contact) throws Exception {
                        // The stream carries updates for other contacts too; only the requested
                        // jid is handled.
                        if (contact == null || !contact.getJid().equals(jid)) {
                            return;
                        }

                        String displayName = nameOf(contact, jid);

                        // only the first matching update is needed
                        if (pendingSubscription != null && !pendingSubscription.isDisposed()) {
                            pendingSubscription.dispose();
                        }

                        host.messagePreview.setText(displayName);
                        loadAvatar(contact, host.replyImagePreview);

                        if (replyDialog != null && replyDialog.isShowing()) {
                            CircleImageView imagePreview = replyDialog.findViewById(R.id.reply_preview_contact_image);
                            TextView name = replyDialog.findViewById(R.id.reply_preview_contact_name);
                            name.setText(displayName);

                            // The cast selects the ImageView overload, which falls back from the
                            // file to the URL and then to the placeholder.
                            loadAvatar(contact, (ImageView) imagePreview);
                        }
                    }
                });
        // Moves the request off the main thread; the subscription above delivers its result.
        executor.execute(new Runnable() {

            @Override
            public void run() {
                // this request will trigger a cache update and the previous subscription will update the UI
                contactService.request(jid);
            }
        });
    }

    private View.OnClickListener buildProfileClickListener(final String jid) {
        return (view) -> {
            ProfileViewActivity.start(view.getContext(), jid, true);
        };
    }

    @Override
    public void dispose() {
        // After shutdown the executor rejects new tasks, so loadContact must not be called after
        // dispose.
        if (pendingSubscription != null && !pendingSubscription.isDisposed()) {
            pendingSubscription.dispose();
        }
        ((ExecutorService) executor).shutdown();
        super.dispose();
    }

    void showDialog(Dialog replyDialog, ContactCardMessage contactCardMessage) {
        super.showDialog(replyDialog, contactCardMessage);
        String jid;
        ContactInfo contactInfo = contactCardMessage.getContact();
        // A bare jid is used as is; any other value is completed with the youchat domain before
        // the lookup.
        if (org.jxmpp.util.XmppStringUtils.isBareJid(contactInfo.getJid())) {
            jid = contactInfo.getJid();
        } else {
            jid = org.jxmpp.util.XmppStringUtils.completeJidFrom(contactInfo.getJid(), "youchat");
        }

        // A synchronous cache lookup; null means the contact is not known locally yet.
        Contact contact = contactRepository.fetch(jid);

        // init specific dialog view
        ViewStub stub = replyDialog.findViewById(R.id.layout_stub);
        stub.setLayoutResource(R.layout.dialog_reply_preview_contact_type);
        stub.inflate();

        CircleImageView imagePreview = replyDialog.findViewById(R.id.reply_preview_contact_image);
        TextView name = replyDialog.findViewById(R.id.reply_preview_contact_name);

        LinearLayout profileClickView = replyDialog.findViewById(R.id.dialog_reply_preview_content_layout);
        // Tapping the content area opens the profile for the same resolved jid used for the
        // lookup.
        profileClickView.setOnClickListener(buildProfileClickListener(jid));

        if (contact == null) {
            // Falls back to the name carried in the card until loadContact supplies the stored
            // contact.
            name.setText(contactCardMessage.getContact().getName());

            //another try in background
            loadContact(jid);
        } else {
            name.setText(nameOf(contact, jid));
        }

        // A null contact reaches the CircleImageView overload, which shows the avatar placeholder.
        loadAvatar((contact == null) ? contact : contact, imagePreview);

        replyDialog.show();
    }

    @Override
    public void onPrimaryChanged(Fragment parentFragment, ContactCardMessage primaryValue, boolean uiIgnoreState) {
        super.onPrimaryChanged(parentFragment, primaryValue, uiIgnoreState);
        if (uiIgnoreState == false
                && parentFragment.getContext() != null) {
            // Kept in a field so a later loadContact result can update this dialog.
            replyDialog = new Dialog(parentFragment.getContext());
            showDialog(replyDialog, primaryValue);
            replyDialog.show();
        }
    }

    @Override
    public void bind(ContactCardMessage contactCardMessage) {
        super.bind(contactCardMessage);
        // A recycled holder may now show a different card, so any lookup still running for the
        // previous one is cancelled.
        if (pendingSubscription != null && !pendingSubscription.isDisposed()) {
            pendingSubscription.dispose();
        }

        // Unlike showDialog, bind looks up the card's jid exactly as given, without completing it.
        String fromJid = contactCardMessage.getContact().getJid();

        VCardRepository repository = VCardRepositoryProvider.getRepository();
        Contact contact = repository.fetch(fromJid);
        if (contact == null) {
            // Until the contact loads, the widget shows a name built from the jid's localpart.
            String displayName = StringUtils.toDisplayName(org.jxmpp.util.XmppStringUtils.parseLocalpart(fromJid));
            host.messagePreview.setText(displayName);
            com.bumptech.glide.BitmapRequestBuilder request = com.bumptech.glide.Glide.with(host.itemView.getContext())
                    .load(R.drawable.ic_contact_placeholder_image)
                    .asBitmap();
            request.dontAnimate();
            request.into(host.replyImagePreview);

            //try to load in background
            loadContact(fromJid);
        } else {
            host.messagePreview.setText(nameOf(contact, fromJid));
            loadAvatar(contact, host.replyImagePreview);
        }
        host.replyImagePreview.setVisibility(View.VISIBLE);
    }

    /** The contact's name; a contact with no name gets a display name derived from the jid. */
    private static String nameOf(Contact contact, String jid) {
        return StringUtils.isNullOrEmpty(contact.getName())
                ? StringUtils.toDisplayName(org.jxmpp.util.XmppStringUtils.parseLocalpart(jid))
                : contact.getName();
    }

}
