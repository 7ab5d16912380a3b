/*
 * Shows the file attachments of one chat in a list and lets the user delete them. newInstance
 * stores the chat id and peer JID as arguments. onCreateView reads them, picks a layout and wires
 * FilesAdapter, and onViewCreated opens the chat in FilesViewModel and feeds its LiveData list
 * into the adapter or the empty state. A row's delete action builds a FileMessage from the stored
 * ChatMessage, then showDeleteDialog confirms it and deleteMessage asks the view model to delete
 * and reloads on success. In conference mode, connection events between onStart and onStop redraw
 * the rows.
 */
package com.cylevel.youchat.chat.files.presentation;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import at.grabner.circleprogress.CircleProgressView;

import com.cylevel.youchat.R;
import com.cylevel.youchat.ServiceLocator;
import com.cylevel.youchat.chat.ChatRepository2;
import com.cylevel.youchat.chat.MainChatActivity;
import com.cylevel.youchat.chat.data.local.AttachmentRecord;
import com.cylevel.youchat.chat.delete.Result;
import com.cylevel.youchat.chat.files.data.FilesRepositoryFactory;
import com.cylevel.youchat.data.chat.FileAttachment;
import com.cylevel.youchat.data.chat.FileMessage;
import com.cylevel.youchat.message.ChatMessage;
import com.cylevel.youchat.realmthread.RealmThreads;
import com.cylevel.youchat.muc.MucProvider;
import com.cylevel.youchat.realm.util.RealmUtil;
import com.cylevel.youchat.roster.task.ChatTarget;
import com.cylevel.youchat.roster.task.TaskHolder;
import com.cylevel.youchat.util.AppPreferences;
import com.cylevel.youchat.util.StringUtils;
import com.cylevel.youchat.vcard2.VCardRepositoryProvider;
import com.cylevel.youchat.vcard2.model.Contact;

import io.reactivex.FlowableSubscriber;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.realm.Realm;

import org.jxmpp.util.XmppStringUtils;
import org.reactivestreams.Subscription;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class FilesFragment extends Fragment {
    /**
     * Both ids stay empty strings until onCreateView copies them from the arguments, so they are
     * not read before that.
     */
    private String chatId = "";
    private String withJid = "";
    private RecyclerView recyclerView;
    private View emptyView;
    private View emptyStateTextView;
    private FilesAdapter adapter;
    private FilesViewModel filesViewModel;
    /**
     * Held so onStop can cancel the event stream that onStart opens; each onStart in conference
     * mode replaces it with the new subscription.
     */
    private Subscription subscription;
    /**
     * Shown when a delete is confirmed and dismissed once the delete result arrives, whether it
     * succeeded or failed.
     */
    private ProgressDialog progressDialog;
    /**
     * True when withJid is empty or names a conference host; it decides both the event
     * subscription and how rows are bound.
     */
    private boolean isConference;

    /**
     * The ids travel in the argument bundle so they survive fragment recreation; the two keys must
     * match the ones read in onCreateView.
     */
    public static FilesFragment newInstance(String chatId, String withJid) {
        FilesFragment fragment = new FilesFragment();
        Bundle args = new Bundle();
        args.putString("CHAT_ID_KEY", chatId);
        args.putString("WITH_JID_KEY", withJid);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();

        if (args == null) {
            getActivity().finish();
            return container;
        }

        chatId = args.getString("CHAT_ID_KEY");
        withJid = args.getString("WITH_JID_KEY");

        // A MainChatActivity host gets the all-files layout; any other host gets the per-chat
        // layout. Both must contain the ids looked up below.
        View root = inflater.inflate(isMainChat() ? R.layout.fragment_all_files : R.layout.fragment_files, container, false);
        recyclerView = root.findViewById(R.id.files_recyclerView);
        emptyView = root.findViewById(R.id.files_empty_view);
        emptyStateTextView = root.findViewById(R.id.empty_state_textView);
        recyclerView.setLayoutManager(new LinearLayoutManager(container.getContext()));

        // For example, a withJid of "" or one containing "conference.youchat" gives true, while
        // "alice@host" gives false.
        isConference = StringUtils.isEmpty(withJid) || withJid.contains("conference.youchat");

        adapter = new FilesAdapter(this, withJid, isConference);
        // Stable ids come from getItemId, which hashes each attachment's caption.
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);
        // The date-header decoration draws over the same list and is attached once per created
        // view.
        recyclerView.addItemDecoration(new DateHeaderDecoration(container.getContext()));
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The factory hands the view model its repository; ViewModelProviders returns the same
        // instance across configuration changes for this fragment.
        filesViewModel = ViewModelProviders.of(this, new FilesViewModel.Factory(FilesRepositoryFactory.create()))
                .get(FilesViewModel.class);

        // Opening the chat starts the load whose result arrives through getFiles below;
        // deleteMessage calls this again to reload.
        filesViewModel.openChat(chatId, withJid);

        filesViewModel.getFiles().observe(this, new Observer<List<FileAttachment>>() {
            @Override
            public void onChanged(List<FileAttachment> items) {
                // A null list is ignored, so the previous display stays as it was.
                if (items == null) return;

                // An empty list only swaps visibility and leaves the adapter's old items in place,
                // since the list itself is hidden.
                if (items.isEmpty()) {
                    emptyView.setVisibility(View.VISIBLE);
                    emptyStateTextView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    emptyStateTextView.setVisibility(View.GONE);

                    adapter.setItems(items);
                }
            }
        });
    }

    @Override
    public void onStart() {
        RealmThreads.getMainThread().postAsync(realm -> {
            List<AttachmentRecord> records = realm.where(AttachmentRecord.class).findAll();

            for (AttachmentRecord record : records) {
                FileAttachment attachment = FileAttachment.fromLocalRecord(record, new Date());

                if (attachment == null) return;

                ChatMessage message = realm
                        .where(ChatMessage.class)
                        .equalTo("uid", attachment.getId())
                        .findFirst();

                if (message != null) {
                    attachment.setStatus(message.getStatus());
                }
            }
        });
        // The event subscription runs only for conference chats and is cancelled in onStop.
        if (isConference) observeConnectionEvents();
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Null when no subscription was made, as for non-conference chats.
        if (subscription != null) {
            subscription.cancel();
        }
    }

    private void observeConnectionEvents() {
        // Events are delivered on the main thread because onNext touches the adapter.
        TaskHolder.getInstance().getEvents()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new FlowableSubscriber<ChatTarget>() {
                    @Override
                    public void onSubscribe(Subscription subscription) {
                        FilesFragment.this.subscription = subscription;
                        // Requesting one item at a time means the next event is delivered only
                        // after onNext has handled the current one and requested again.
                        subscription.request(1);
                    }

                    @Override
                    public void onNext(ChatTarget chatTarget) {
                        int key = chatTarget.getKey();

                        // Event keys 0 to 4 refresh the file list
                        if (key == 0
                                || key == 1
                                || key == 2
                                || key == 3
                                || key == 4) {
                            adapter.notifyDataSetChanged();
                        }

                        // The next event is requested for every key, so unknown keys are skipped
                        // without stalling the stream.
                        subscription.request(1);
                    }

                    @Override
                    public void onError(Throwable t) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * The host activity type chooses the layout in onCreateView.
     */
    private boolean isMainChat() {
        return getActivity() instanceof MainChatActivity;
    }

    /**
     * showForCheckbox controls whether the extra checkbox naming the recipient appears; the
     * checkbox state later sets the forAll argument of deleteMessage.
     */
    private void showDeleteDialog(final Boolean showForCheckbox,
                                  FileMessage message) {
        Context context = getContext();
        // Returns quietly when the fragment is no longer attached.
        if (context == null) return;

        final String currentUserKey = AppPreferences.getInstance()
                .getUserKey();
        final String senderKey = message.getSender();

        View dialogView = LayoutInflater.from(context)
                .inflate(R.layout.dialog_message_delete, null);
        final CheckBox checkBox = dialogView.findViewById(R.id.delete_for_checkbox);

        if (showForCheckbox) {
            Contact contact = VCardRepositoryProvider.getInstance()
                    .getContact(message.getRecipient());

            // The contact's display name is preferred; without a vCard the local part of the
            // recipient JID is used, e.g. "bob" for "bob@host".
            String name = contact == null ? XmppStringUtils.parseLocalpart(message.getRecipient()) : contact.getName();

            checkBox.setText(String.format(getString(R.string.delete_dialog_for), name));
            checkBox.setVisibility(View.VISIBLE);
        }

        TextView messageTextView = dialogView.findViewById(R.id.message_text_view);
        // The wording depends on whether the current user sent the file: a matching key selects
        // the message-deletion text, otherwise the file-deletion text.
        messageTextView.setText(currentUserKey.equals(senderKey) ? R.string.delete_file_message_confirmation : R.string.delete_file_confirmation);

        new AlertDialog.Builder(context)
                .setView(dialogView)
                .setPositiveButton(R.string.action_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The progress dialog cannot be cancelled and stays up until
                        // deleteMessage's observer dismisses it.
                        progressDialog = ProgressDialog.show(getContext(), "Deleting", "Please wait", true, false);
                        // forAll is the negated checkbox state, so an unchecked or hidden checkbox
                        // passes true; permanent is true when someone other than the current user
                        // sent the file.
                        deleteMessage(message, !checkBox.isChecked(), !currentUserKey.equals(senderKey));
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create()
                .show();
    }

    /**
     * Observes the LiveData returned by the view model for this delete and reacts to each result
     * it posts.
     */
    private void deleteMessage(FileMessage fileMessage, boolean forAll, boolean permanent) {
        filesViewModel.deleteFiles(fileMessage, forAll, this.withJid, permanent)
                .observe(this, new Observer<Result<Void>>() {
                    @Override
                    public void onChanged(Result<Void> result) {
                        if (result == null) return;
                        if (result.isSuccess()) {

                            // On success the chat is reopened so the list reloads without the
                            // deleted file.
                            filesViewModel.openChat(chatId, withJid);
                        } else {
                            // The error carries a string resource id, which the toast shows
                            // directly.
                            Toast.makeText(getContext(), result.getError().getMessageResourceId(), Toast.LENGTH_SHORT)
                                    .show();
                        }

                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    }
                });
    }

    /**
     * Binds FileAttachment rows; each holder keeps one FileMessageBinder that renders the row and
     * supplies its delete button.
     */
    static class FilesAdapter extends RecyclerView.Adapter<FilesAdapter.FileViewHolder> {
        private List<FileAttachment> items = new ArrayList<>();
        private FilesFragment fragment;
        private String withJid;
        private boolean isConference;

        public FilesAdapter(FilesFragment fragment, String withJid, boolean isConference) {
            this.fragment = fragment;
            this.withJid = withJid;
            this.isConference = isConference;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            // The id is the caption's hash code, so two attachments with equal captions get the
            // same id.
            return items.get(position)
                    .getCaption()
                    .hashCode();
        }

        /**
         * The incoming elements are copied into the adapter's own list, so later changes to the
         * caller's list do not reach the adapter until setItems is called again.
         */
        public void setItems(List<FileAttachment> items) {
            this.items.clear();
            this.items.addAll(items);

            notifyDataSetChanged();
        }

        /**
         * Returns the adapter's live backing list, not a copy.
         */
        public List<FileAttachment> getItems() {
            return items;
        }

        @Override
        public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_filelist, parent, false);

            final FileViewHolder holder = new FileViewHolder(root);

            final ChatRepository2 repository = ServiceLocator.getChatService();
            final String userKey = AppPreferences.getInstance()
                    .getUserKey();

            FileMessageBinder binder = new FileMessageBinder(holder, repository, userKey, this.withJid);

            return holder;
        }

        @Override
        public void onBindViewHolder(FileViewHolder holder, final int position) {
            final FileAttachment attachment = items.get(position);

            final String userKey = AppPreferences.getInstance().getUserKey();

            // The binder is created once per holder and reused when the holder is recycled for
            // another position.
            if (holder.presenter == null) {
                ChatRepository2 repository = ServiceLocator.getChatService();

                holder.presenter = new FileMessageBinder(holder, repository, userKey, this.withJid);
            }

            // A thumbnail containing "conference.youchat" routes message updates to the MUC
            // repository; any other value goes to the one-to-one chat service.
            holder.presenter.setMessageUpdater(attachment.getThumbnail().contains("conference.youchat")
                    ? MucProvider.getRepository()
                    : ServiceLocator.getChatService());

            holder.presenter.bind(attachment, this.isConference);

            // The listener is set again on every bind so it captures the attachment now at this
            // position, not one from an earlier bind.
            holder.presenter.setDeleteListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // The realm is closed on every path: in the empty-id branch directly, and
                    // after the lookup through the finally block.
                    Realm realm = RealmUtil.getChatRealm();

                    if (StringUtils.isEmpty(attachment.getId())) {
                        realm.close();
                        return;
                    }

                    // The message id must be a UUID string; the attachment's thumbnail and
                    // description fill the constructor's other fields, and withJid names the chat.
                    final FileMessage message = new FileMessage(
                            UUID.fromString(attachment.getId()),
                            attachment.getThumbnail(),
                            new Date(),
                            attachment.getDescription(),
                            withJid,
                            attachment);

                    try {
                        ChatMessage chatMessage = realm.where(ChatMessage.class)
                                .equalTo("uid", attachment.getId())
                                .findFirst();

                        // Without a stored ChatMessage the delete stops here with a toast and no
                        // dialog appears.
                        if (chatMessage == null) {
                            Toast.makeText(view.getContext(), R.string.error_file_not_found, Toast.LENGTH_SHORT)
                                    .show();

                            return;
                        }

                        // The sender is the bare JID of the stored group id, and the stored body
                        // is used as the archive id for the delete request.
                        message.setSender(XmppStringUtils.parseBareJid(chatMessage.getGroupId()));
                        message.setArchiveId(chatMessage.getBody());
                    } finally {
                        realm.close();
                    }

                    // The checkbox is offered only for the current user's own file in a
                    // non-conference chat. For example, withJid "alice@host" with a sender equal
                    // to the user key gives true. Any withJid containing "conference.youchat"
                    // gives false.
                    Boolean isSelfMessage = !withJid.contains("conference.youchat") &&
                            (!"".equals(withJid) ||
                                    !message.getThreadId().contains("conference.youchat"))
                            ? userKey.equals(message.getSender())
                            : false;

                    fragment.showDeleteDialog(isSelfMessage, message);
                }
            });
        }

        /**
         * Holds the row's views once so the binder can update them without repeated lookups.
         */
        class FileViewHolder extends RecyclerView.ViewHolder {
            TextView extensionTextView;
            TextView fileNameTextView;
            TextView fileSizeTextView;
            ImageView fileIconImageView;
            ImageView downloadButton;
            CircleProgressView downloadProgressBar;
            ImageView cancelDownloadButton;
            View optionsMenuImageView;
            TextView fromTextView;

            /**
             * Set lazily in onBindViewHolder and kept for the holder's lifetime.
             */
            FileMessageBinder presenter;

            public FileViewHolder(View root) {
                super(root);

                extensionTextView = root.findViewById(R.id.file_extension_textView);
                fileNameTextView = root.findViewById(R.id.file_name_textView);
                fileSizeTextView = root.findViewById(R.id.file_size_textView);
                fileIconImageView = root.findViewById(R.id.file_icon_imageView);
                downloadButton = root.findViewById(R.id.download_button);
                downloadProgressBar = root.findViewById(R.id.download_progressBar);
                cancelDownloadButton = root.findViewById(R.id.cancel_download_button);
                optionsMenuImageView = root.findViewById(R.id.options_menu_imageView);
                fromTextView = root.findViewById(R.id.from_textView);
            }
        }

    }
}
