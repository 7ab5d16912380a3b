/*
 * Base for chat message view holders. The constructor looks up the common message views by id, and
 * the holder stores the binder and the preview action listener, which the chat list reads back
 * through the getters. Selection mode is driven through setSelectionVisible and setChecked. These
 * keep the item view's activated state in step with the checkbox, so isItemActivated reports
 * selection even in layouts that have no checkbox.
 */
package com.cylevel.youchat.chat.messages;

import android.animation.ObjectAnimator;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylevel.youchat.R;
import com.cylevel.youchat.chat.preview.PreviewContract;

import de.hdodenhof.circleimageview.CircleImageView;

public abstract class MessageViewHolder extends RecyclerView.ViewHolder
        implements ChatHolderMarker {

    TextView username;
    TextView timeTextView;
    CircleImageView avatar;
    ImageView messageStatus;
    TextView deleteAtTextView;
    ImageButton errorButton;
    View backAddView;
    public ConstraintLayout replyLayout;
    public TextView fromUsername;
    public TextView messagePreview;
    public ImageView replyImagePreview;
    public TextView replyFileExtension;
    CheckBox selectionBox;

    private ChatItemListener listener;
    private PreviewContract actionListener;

    MessageViewHolder(View itemView) {
        super(itemView);
        // findViewById returns null for ids missing from the given layout, so each of these fields
        // can be null depending on the message type; only selectionBox is null-checked here.
        backAddView = itemView.findViewById(R.id.backAdd);

        timeTextView = itemView.findViewById(R.id.time_text_view);
        avatar = itemView.findViewById(R.id.userAvatar);
        messageStatus = itemView.findViewById(R.id.message_status);
        username = itemView.findViewById(R.id.username);
        selectionBox = itemView.findViewById(R.id.selection_box);
        errorButton = itemView.findViewById(R.id.errorButton);
        TextView maxSizeErrorView = itemView.findViewById(R.id.max_size_error_textView);
        deleteAtTextView = itemView.findViewById(R.id.delete_at_text_view);
        replyLayout = itemView.findViewById(R.id.reply_layout);
        fromUsername = itemView.findViewById(R.id.from_username);
        messagePreview = itemView.findViewById(R.id.message_preview_text);
        replyImagePreview = itemView.findViewById(R.id.reply_image_preview);
        replyFileExtension = itemView.findViewById(R.id.reply_file_extension);
    }

    public boolean isItemActivated() {
        return itemView.isActivated();
    }

    public void setBinder(ChatItemListener listener) {
        this.listener = listener;
    }

    public void setActionListener(PreviewContract listener) {
        this.actionListener = listener;
    }

    /**
     * When animated, the box slides its translation from -100 to 30 pixels; when not, its X
     * position is set to 30 directly. Hiding is never animated.
     */
    public void setSelectionVisible(boolean visible, boolean animated) {
        if (selectionBox == null)
            return;
        if (visible) {
            selectionBox.setVisibility(View.VISIBLE);
            if (animated)
                ObjectAnimator.ofFloat(selectionBox, "TranslationX", -100, 30).start();
            else
                selectionBox.setX(30);
        } else {
            selectionBox.setVisibility(View.GONE);
        }
    }

    public void setChecked(boolean isChecked) {
        if (selectionBox != null)
            selectionBox.setChecked(isChecked);
        // Activation is set even when the box is missing, and isItemActivated reads it back.
        itemView.setActivated(isChecked);
    }

    public ChatItemListener getListener() {
        return listener;
    }

    public PreviewContract getActionListener() {
        return actionListener;
    }
}
