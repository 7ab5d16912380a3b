/*
 * Binds a text favorite: the row shows the snapshot's text. A click either toggles selection
 * through the view model or opens the send dialog with the text inflated into its stub. In that
 * dialog, mentions are rendered as clickable tags that open the tagged contact's profile. The view
 * model is fetched on every bind and read by the click listener.
 */
package com.cylevel.youchat.favorites.presentation.item;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import com.cylevel.youchat.R;
import com.cylevel.youchat.chat.ProfileViewActivity;
import com.cylevel.youchat.chat.mentions.MentionRenderer;
import com.cylevel.youchat.chat.mentions.TagClickSpan;
import com.cylevel.youchat.favorites.domain.Favorite;
import com.cylevel.youchat.favorites.presentation.FavoritesViewModel;
import com.cylevel.youchat.favorites.view.FavoriteSendDialog;
import com.cylevel.youchat.favorites.view.holder.TextViewHolder;
import com.cylevel.youchat.util.ThreadUtils;

class TextItemBinder extends FavoriteBinder {

    private FavoritesViewModel viewModel;

    private TextViewHolder holder;

    private String chatId;

    TextItemBinder(TextViewHolder holder, String chatId) {
        super(holder);
        this.holder = holder;
        this.chatId = chatId;
    }

    /**
     * Uses the row's context, not the dialog's, to start the profile screen for the tapped mention
     * id.
     */
    private void openProfile(String contactId) {
        Context context = holder.rootView.getContext();
        ProfileViewActivity.start(context, contactId, true);
    }

    /**
     * In selection mode a click only flips the checkbox and reports the favorite, returning before
     * the dialog code. Otherwise a fresh dialog is built on each click.
     */
    private View.OnClickListener createClickListener(final Favorite favorite, final boolean selectionMode) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (selectionMode) {
                    holder.checkBox.setChecked(!holder.checkBox.isChecked());
                    ThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            viewModel.selectItem(favorite);

                        }
                    });
                    return;
                }

                Context context = v.getContext();
                Dialog dialog = new Dialog(context);
                FavoriteSendDialog.showSendDialog(context, dialog, chatId, favorite);
                ViewStub viewStub = dialog.findViewById(R.id.layout_stub);
                viewStub.setLayoutResource(R.layout.dialog_favorites_text_type);
                viewStub.inflate();
                TextView text = dialog.findViewById(R.id.dialog_favorites_text);
                text.setText(favorite.toSnapshot().getText());
                // Created after setText, so refresh sees the favorite's text; mentions are drawn
                // in the accent color.
                MentionRenderer mentionRenderer = new MentionRenderer(new TagClickSpan.TagClickListener() {
                    @Override
                    public void onTagClicked(String id) {
                        openProfile(id);
                    }
                }, text, dialog.getContext().getResources().getColor(R.color.colorAccent));
                mentionRenderer.refresh();

                dialog.show();
            }
        };
    }

    @Override
    public void bindItem(Favorite favorite, boolean selectionMode) {
        super.bindItem(favorite, selectionMode);
        // Refreshed on each bind; the click listener below reads it.
        viewModel = FavoriteSendDialog.obtainViewModel(holder.rootView.getContext());
        String favoriteText = favorite.toSnapshot().getText();
        holder.text.setText(favoriteText);
        holder.rootView.setOnClickListener(createClickListener(favorite, selectionMode));
    }
}
