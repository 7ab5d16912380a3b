/*
 * Fills the views that every favorite row shares: the date as day, month and two-digit year in the
 * default locale, and the sender's display name looked up from the snapshot's from value, left
 * blank when no attachment is found. In select mode a long press toggles the checkbox and reports
 * the favorite to the view model. bindItemSelection binds the row and then sets the checkbox's
 * visibility and checked state.
 */
package com.cylevel.youchat.favorites.presentation.item;

import android.view.View;

import com.cylevel.youchat.favorites.domain.Favorite;
import com.cylevel.youchat.favorites.presentation.FavoritesViewModel;
import com.cylevel.youchat.favorites.view.FavoriteSendDialog;
import com.cylevel.youchat.favorites.view.holder.FavoriteViewHolder;
import com.cylevel.youchat.message.Attachment;
import com.cylevel.youchat.realm.util.RealmUtil;
import com.cylevel.youchat.util.ThreadUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FavoriteBinder {

    private FavoritesViewModel viewModel;

    private FavoriteViewHolder view;

    public FavoriteBinder(FavoriteViewHolder view) {
        this.view = view;
    }

    public void bindItem(final Favorite favorite, final boolean selectMode) {

        String owner = favorite.toSnapshot().getFrom();

        Date date = favorite.getDate();

        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yy", Locale.getDefault());

        view.dateView.setText(format.format(date));

        Attachment attachment = RealmUtil.getAttachment(owner);

        if (attachment != null) {
            view.fromView.setText(attachment.getDisplayName());
        } else {
            view.fromView.setText("");
        }

        if (selectMode) {

            viewModel = FavoriteSendDialog.obtainViewModel(view.itemView.getContext());

            view.itemView.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    view.checkBox.setChecked(!view.checkBox.isChecked());
                    ThreadUtils.execute(() -> viewModel.selectItem(favorite));
                    return true;
                }
            });
        }
    }

    public void bindItemSelection(final Favorite favorite, boolean selectMode, boolean selection) {

        bindItem(favorite, selectMode);

        // GONE removes the hidden checkbox from the layout, so it takes no space.
        view.checkBox.setVisibility(selectMode ? View.VISIBLE : View.GONE);

        // Applied after bindItem, so the checkbox shows the given selection.
        view.checkBox.setChecked(selection);
    }
}
