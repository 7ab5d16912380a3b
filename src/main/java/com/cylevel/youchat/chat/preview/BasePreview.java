/*
 * Fills a message holder's reply strip and builds the full preview dialog, resolving the sender's
 * display name and avatar along the way. bind and showDialog first show what is at hand: the
 * message description, a cached contact or a placeholder. bind and loadContact then subscribe to
 * the VCardLoader stream on the main thread and queue a request for the sender's jid on a
 * single-thread executor. Both paths share one subscription field, so each new lookup disposes the
 * previous one. dispose tears down the subscription and swaps in a new executor; subclasses add
 * type-specific content after calling super.
 */
package com.cylevel.youchat.chat.preview;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylevel.youchat.R;
import com.cylevel.youchat.chat.messages.MessageViewHolder;
import com.cylevel.youchat.data.chat.ChatMessage;
import com.cylevel.youchat.util.StringUtils;
import com.cylevel.youchat.vcard2.VCardLoader;
import com.cylevel.youchat.vcard2.VCardRepositoryProvider;
import com.cylevel.youchat.vcard2.model.Contact;

import de.hdodenhof.circleimageview.CircleImageView;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Generic over the message type so each subclass's bind, showDialog and onPrimaryChanged receive
 * its own payload class; subclasses call super to get the shared layout and contact handling.
 */
public abstract class BasePreview<MT extends ChatMessage> implements PreviewContract<MT> {
    /**
     * Single-threaded, so contact requests queued by bind and loadContact run one after another in
     * the order they were queued.
     */
    private Executor executor;
    private VCardLoader repository;
    /**
     * The one live contact subscription; bind and loadContact both replace it, so only the newest
     * lookup can still write into the views.
     */
    private Disposable subscription;
    /**
     * The dialog last passed to showDialog; the contact consumer in loadContact writes into it
     * only while it is showing, and the close button dismisses whatever dialog this holds.
     */
    private Dialog dialog;

    /**
     * Package-private so subclasses and the sticker helper classes in this package can reach the
     * holder's views.
     */
    MessageViewHolder host;

    {
        // Created per instance in the initializer, before the constructor body runs; dispose
        // replaces it rather than leaving it unusable.
        executor = Executors.newSingleThreadExecutor();
    }

    protected BasePreview(MessageViewHolder messageHolder, VCardLoader vCardLoader) {
        host = messageHolder;
        repository = vCardLoader;
    }

    /**
     *
     * Load real actual contact avatar on screen.
     *
     * @param contact contact provider
     * @param avatarView view holder
     */
    private void loadAvatar(Contact contact, ImageView avatarView) {
        // Resolution order is an existing local file, then the remote URL, then the placeholder.
        // Example: a path that no longer exists on disk, with a non-empty URL, switches src to the
        // URL, which then fails the file check below and takes the remote branch.
        String src = contact.getAvatarPath();

        // fall back to the remote avatar when the local file is missing
        if (StringUtils.isEmpty(src) || !new File(src).exists()) {
            src = contact.getAvatarUrl();
        }

        com.bumptech.glide.BitmapRequestBuilder request;

        // Neither a usable local path nor a URL: the bundled placeholder is shown without
        // animation.
        if (StringUtils.isEmpty(src)) {
            request = com.bumptech.glide.Glide.with(host.itemView.getContext())
                    .load(R.drawable.ic_contact_placeholder_image)
                    .asBitmap();
            request.dontAnimate();
        } else {
            File img = new File(src);
            if (img.exists()) {
                request = com.bumptech.glide.Glide.with(host.itemView.getContext())
                        .load(img)
                        .asBitmap();
                request.dontAnimate();
                request.placeholder(R.drawable.ic_contact_placeholder_image);
                // The signature includes the file's modification time, so replacing the avatar
                // file on disk gives a new cache key instead of the old cached bitmap.
                request.signature(new com.bumptech.glide.signature.MediaStoreSignature(".jpg", img.lastModified(), 1));
            } else {
                // Remote avatar; the placeholder stays visible until the download finishes.
                request = com.bumptech.glide.Glide.with(host.itemView.getContext())
                        .load(contact.getAvatarUrl())
                        .asBitmap();
                request.placeholder(R.drawable.ic_contact_placeholder_image);
            }
        }

        request.into(avatarView);
    }

    /**
     *
     * Load contact request serviced by repository thread.
     * Loads data and renders contact on screen.
     *
     * @param jid of contact that should be loaded to screen
     */
    private void loadContact(final String jid) {
        // Dropping the earlier subscription keeps a lookup started by bind or an earlier dialog
        // from writing into the views.
        if (subscription != null && !subscription.isDisposed()) {
            subscription.dispose();
        }
        // The consumer runs on the main thread because it touches views; it is subscribed before
        // the request is queued below, so it is already listening when the request runs.
        subscription = repository.observe().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Contact>() {
                    @Override
                    public void accept(Contact contact) {
                        // Null emissions are ignored and the subscription stays open for a later
                        // contact.
                        if (contact == null) {
                            return;
                        }

                        // An empty contact name falls back to the formatted local part of the jid,
                        // e.g. for alice@host the text is formatUsername("alice").
                        String username = StringUtils.isEmpty(contact.getName())
                                ? StringUtils.formatUsername(org.jxmpp.util.XmppStringUtils.parseLocalpart(jid))
                                : contact.getName();

                        // Only the first non-null contact is applied; disposing here ends the
                        // subscription.
                        if (subscription != null && !subscription.isDisposed()) {
                            subscription.dispose();
                        }

                        // The message row label is updated even when the lookup was started from
                        // the dialog.
                        host.fromUsername.setText(username);
                        host.fromUsername.setVisibility(View.VISIBLE);

                        // The dialog views are written only while it is on screen; a dismissed
                        // dialog is left alone.
                        if (dialog != null && dialog.isShowing()) {
                            CircleImageView avatar = (CircleImageView) dialog.findViewById(R.id.dialog_reply_preview_contact_ava);
                            TextView user = (TextView) dialog.findViewById(R.id.dialog_reply_preview_from_username);
                            user.setText(username);
                            loadAvatar(contact, avatar);
                        }
                    }
                });

        // repository.request runs off the main thread; its result arrives through the observe
        // stream above.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                repository.request(jid);
            }
        });
    }

    /**
     *
     * Cleanup used resources.
     * Disposes repository subscription.
     */
    @Override
    public void dispose() {
        if (subscription != null && !subscription.isDisposed()) {
            subscription.dispose();
        }
        // shutdown lets already queued requests finish but rejects new ones, so a fresh executor
        // is created afterwards to keep bind and loadContact usable after dispose.
        if (executor instanceof ExecutorService) {
            ((ExecutorService) executor).shutdown();
        }
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     *
     * Show default dialog.
     * Frame everything that is common in all types.
     *
     * @param messagePayload message payload holder
     */
    void showDialog(
            final Dialog dialog,
            MT messagePayload
    ) {
        // Stored so the close button and a later contact update in loadContact can reach this
        // dialog; this method never calls show, the caller does.
        this.dialog = dialog;

        // getWindow may return null; the transparent background is applied only when a window
        // exists.
        if (this.dialog.getWindow() != null) {
            this.dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        // Subclasses rely on this content view: they look up R.id.layout_stub in it after calling
        // super.
        this.dialog.setContentView(R.layout.dialog_reply_full_preview);
        Button button = (Button) this.dialog.findViewById(R.id.dialog_reply_preview_btn_close);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the field rather than the parameter, so it dismisses whichever dialog was
                // stored last.
                BasePreview.this.dialog.dismiss();
            }
        });

        final CircleImageView avatarHolder = (CircleImageView) this.dialog.findViewById(R.id.dialog_reply_preview_contact_ava);
        final TextView userNameHolder = (TextView) this.dialog.findViewById(R.id.dialog_reply_preview_from_username);

        final String jid = messagePayload.getSender();

        // try to load contact
        Contact contact = VCardRepositoryProvider.getInstance().findContact(jid);

        // A cached contact fills the dialog at once; otherwise the formatted jid and placeholder
        // avatar stand until loadContact delivers the contact.
        if (contact == null) {
            // display default user label and avatar, then try to request user data from server
            userNameHolder.setText(StringUtils.formatUsername(org.jxmpp.util.XmppStringUtils.parseLocalpart(jid)));

            com.bumptech.glide.BitmapRequestBuilder request = com.bumptech.glide.Glide.with(host.itemView.getContext())
                    .load(R.drawable.ic_contact_placeholder_image)
                    .asBitmap();
            request.dontAnimate();
            request.into(avatarHolder);
            // Only this branch queues a contact request.
            loadContact(jid);
        } else {
            // cached contact came in - set name and preview image
            userNameHolder.setText(contact.getName());
            loadAvatar(contact, avatarHolder);
        }
    }

    /**
     * Handles host click element binding.
     *
     * @param fragment contained holder.
     * @param messagePayload clicked item payload.
     * @param reversed if holder was reversed.
     */
    @Override
    public void onPrimaryChanged(
            Fragment fragment,
            MT messagePayload,
            boolean reversed
    ) {
        // A reversed tap flips the holder's checked state from its current activation; a normal
        // tap does nothing here and is left to subclasses.
        if (reversed) {
            // inverse activation
            host.setChecked(!host.isItemActivated());
        }
    }

    /**
     *
     * Binds provided view holder with layout data
     * or hides the reply layout if there is no payload.
     *
     * @param messagePayload message payload holder
     */
    @Override
    public void bind(final MT messagePayload) {
        // A holder without a reply layout gets no preview at all, not even the sender name.
        if (host.replyLayout == null) {
            return;
        }

        // A null payload hides the reply strip and skips the contact lookup.
        if (messagePayload == null) {
            host.replyLayout.setVisibility(View.GONE);
            return;
        } else {
            host.replyLayout.setVisibility(View.VISIBLE);
        }

        // Image state is reset to blank and hidden so each subclass starts clean; subclasses that
        // show an image make it visible again themselves.
        host.replyFileExtension.setVisibility(View.GONE);
        host.replyImagePreview.setImageBitmap(null);
        host.replyImagePreview.setColorFilter(null);
        host.replyImagePreview.setVisibility(View.GONE);
        // describe gives the default preview text; subclasses may overwrite it after super
        // returns.
        host.messagePreview.setText(messagePayload.describe(host.messagePreview.getContext()));

        final String jid = messagePayload.getSender();

        // Shares the subscription field with loadContact, so binding cancels any contact lookup
        // the dialog still had pending.
        if (subscription != null && !subscription.isDisposed()) {
            subscription.dispose();
        }
        subscription = repository.observe().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Contact>() {
                    @Override
                    public void accept(Contact contact) {
                        if (contact == null) {
                            return;
                        }

                        String username = StringUtils.isEmpty(contact.getName())
                                ? StringUtils.formatUsername(org.jxmpp.util.XmppStringUtils.parseLocalpart(jid))
                                : contact.getName();

                        if (subscription != null && !subscription.isDisposed()) {
                            subscription.dispose();
                        }

                        // Unlike loadContact, only the row's name label is updated here; no avatar
                        // is loaded and the dialog is not touched.
                        host.fromUsername.setText(username);
                        host.fromUsername.setVisibility(View.VISIBLE);
                    }
                });

        // Queued on the same single thread as the dialog's requests.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                repository.request(jid);
            }
        });
    }
}
