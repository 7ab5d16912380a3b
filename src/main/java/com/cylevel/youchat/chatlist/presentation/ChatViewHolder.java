package com.cylevel.youchat.chatlist.presentation;

import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.util.Strings;
import com.cylevel.youchat.R;
import com.cylevel.youchat.chats.list.ConversationItem;
import com.cylevel.youchat.data.chat.ChatMessage;
import com.cylevel.youchat.muc.headline.MucHeadlineMessage;
import com.cylevel.youchat.realmthread.RealmThreads;
import com.cylevel.youchat.util.AppPreferences;
import com.cylevel.youchat.util.ThreadUtils;
import com.cylevel.youchat.vcard2.VCardLoader;
import com.cylevel.youchat.vcard2.VCardLoaderFactory;
import com.cylevel.youchat.vcard2.VCardRepositoryProvider;
import com.cylevel.youchat.vcard2.model.Contact;

import io.reactivex.disposables.Disposable;

import java.util.Date;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.ocpsoft.prettytime.PrettyTime;

public class ChatViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
    TextView titleView;
    ImageView avatarView;
    ImageView mucIconView;
    Runnable pendingDownloadTask;
    Runnable pendingUiTask;
    protected boolean isOnTop;
    private PrettyTime prettyTime;
    private TextView dateView;
    TextView messageView;
    private TextView fromView;
    private TextView unreadCountView;
    private int defaultBackground;
    private static final Executor backgroundExecutor = Executors.newSingleThreadExecutor();
    private Disposable presenceDisposable;

    ChatViewHolder(View itemView, PrettyTime prettyTime, int defaultBackground) {
        super(itemView);
        this.avatarView = itemView.findViewById(R.id.avatar_image);
        this.mucIconView = itemView.findViewById(R.id.muc_icon_imageView);
        this.titleView = itemView.findViewById(R.id.chat_title_text);
        this.dateView = itemView.findViewById(R.id.last_message_date_text);
        this.messageView = itemView.findViewById(R.id.last_message_content_text);
        this.fromView = itemView.findViewById(R.id.last_message_from);
        this.unreadCountView = itemView.findViewById(R.id.unread_count_text);
        this.prettyTime = prettyTime;
        this.defaultBackground = defaultBackground;
    }

    private void showDraft(String draftMessage, Date draftDate) {
        messageView.setText(draftMessage);
        Spannable spannableMessage = Spannable.Factory.getInstance().newSpannable(messageView.getText());
        spannableMessage.setSpan(new StyleSpan(Typeface.ITALIC), 0, draftMessage.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        messageView.setText(spannableMessage);
        this.fromView.setText(R.string.message_draft);

        Spannable spannableFrom = Spannable.Factory.getInstance().newSpannable(fromView.getText());
        spannableFrom.setSpan(new ForegroundColorSpan(Color.RED), 0, spannableFrom.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        fromView.setText(spannableFrom);

        this.fromView.setVisibility(View.VISIBLE);
        this.dateView.setText(prettyTime.format(draftDate));
    }

    private boolean isOlderThanThirtyDays(Date date) {
        if (date == null)
            return true;
        return date.getTime() < (new Date().getTime() - 30 * 24 * 60 * 60 * 1000L);
    }

    private void bindLastMessage(final ConversationItem item) {
        ChatMessage lastMessage = item.getLastMessage();
        if (lastMessage != null && !Strings.isEmptyOrWhitespace(lastMessage.describe(itemView.getContext()))) {
            String body = item.getLastMessage().describe(itemView.getContext());
            messageView.setText(body);

            if(lastMessage instanceof MucHeadlineMessage || isOlderThanThirtyDays(item.getLastActivity())) {
                fromView.setVisibility(View.GONE);
                return;
            }

            final String sender = lastMessage.getSender();
            final String domain = org.jxmpp.util.XmppStringUtils.parseDomain(lastMessage.getThreadId());

            Contact contact;
            if (domain.equals("conference.youchat")) {
                if (sender.equals(AppPreferences.getInstance().getUserKey())) {
                    fromView.setText(String.format("%s: ", itemView.getContext().getString(R.string.who_you)));
                    fromView.setVisibility(View.VISIBLE);
                } else {
                    contact = VCardRepositoryProvider.getRepository().getContact(sender);
                    if (contact != null) {
                        fromView.setText(String.format("%s: ", contact.getName()));
                        fromView.setVisibility(View.VISIBLE);
                    }

                    final VCardLoader contactLoader = VCardLoaderFactory.create();
                    presenceDisposable = contactLoader.observe()
                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .subscribe(new io.reactivex.functions.Consumer<Contact>() {
                                @Override
                                public void accept(Contact contact) {
                                    if (contact != null && contact.getJid().equals(sender)) {
                                        if (item.getRawStatus() != null && item.getRawStatus().length() > 0) {
                                            return;
                                        }

                                        fromView.setText(String.format("%s: ", contact.getName()));
                                        fromView.setVisibility(View.VISIBLE);
                                    }
                                }
                            });

                    backgroundExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            contactLoader.request(sender);
                        }
                    });
                }
            } else {
                fromView.setVisibility(View.GONE);
            }
        } else {
            unreadCountView.setVisibility(View.INVISIBLE);
            messageView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            fromView.setVisibility(View.GONE);
            messageView.setText(R.string.chats_no_messages);
        }
    }

    private void bindDate(final ConversationItem item) {
        Date lastActivity = item.getLastActivity();
        if (lastActivity != null) {
            dateView.setText(prettyTime.format(lastActivity));
        } else {
            dateView.setText("");
        }
    }

    private void bindEmptyMessage(final ConversationItem item) {
        if (item.getLastMessage() == null) {
            unreadCountView.setVisibility(View.INVISIBLE);
            messageView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            messageView.setText(R.string.chats_no_messages);
            fromView.setVisibility(View.GONE);
        }
    }

    private void bindUnreadCount(ConversationItem item) {
        if (item.getUnreadCount() > 0) {
            unreadCountView.setVisibility(View.VISIBLE);
            unreadCountView.setText(String.valueOf(item.getUnreadCount()));
            messageView.setTypeface(null, Typeface.BOLD);
            fromView.setTypeface(null, Typeface.BOLD);
        } else {
            unreadCountView.setVisibility(View.INVISIBLE);
            messageView.setTypeface(null, Typeface.NORMAL);
            fromView.setTypeface(null, Typeface.NORMAL);
        }
    }

    private void bindBackground(ConversationItem item) {
        if (item.isFlagged()) {
            itemView.setBackgroundResource(R.color.colorAccent_10);
        } else {
            itemView.setBackgroundResource(defaultBackground);
        }
    }

    private void bindItemDetails(ConversationItem item) {
        bindUnreadCount(item);
        if (isOlderThanThirtyDays(item.getLastActivity())) {
            messageView.setText(R.string.chats_no_messages);
            fromView.setVisibility(View.GONE);
            messageView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        bindLastMessage(item);
        bindDate(item);
        bindEmptyMessage(item);
        if (!Strings.isEmptyOrWhitespace(item.getRawStatus()) && item.hasNewStatus()) {
            showDraft(item.getStatus(), item.getLastActivity());
        }
    }

    public void bind(final ConversationItem item) {
        this.isOnTop = item.isFlagged();

        bindItemDetails(item);

        bindBackground(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        int titleStringResId;
        int actionId;
        if (isOnTop) {
            titleStringResId = R.string.action_remove_from_top;
            actionId = R.id.chat_list_context_remove_from_top;
        } else {
            titleStringResId = R.string.action_move_on_top;
            actionId = R.id.chat_list_context_move_on_top;
        }
        // 2304 is the menu group of the chat list context menu
        menu.add(2304, actionId, 0, titleStringResId);
    }

    public void cancelPendingTasks(){
        if (pendingDownloadTask != null){
            RealmThreads.getVCardsThread().cancel(pendingDownloadTask);
        }
        if (pendingUiTask != null){
            ThreadUtils.cancel(pendingUiTask);
        }
        if(presenceDisposable != null && !presenceDisposable.isDisposed()){
            presenceDisposable.dispose();
        }
    }
}
