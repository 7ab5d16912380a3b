/*
 * RecyclerView adapter for favorites. View types are FavoriteItemType ordinals, so each row gets a
 * holder built for its type and a binder from FavoriteBinderFactory with the chat id. The adapter
 * keeps the list being shown, a multi-selection list used in selection mode, and the item and view
 * of the last long press outside selection mode for callers to read.
 */
package com.cylevel.youchat.favorites.view;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.cylevel.youchat.favorites.domain.Favorite;
import com.cylevel.youchat.favorites.domain.FavoriteItemType;
import com.cylevel.youchat.favorites.presentation.item.FavoriteBinderFactory;
import com.cylevel.youchat.favorites.view.holder.FavoriteViewHolder;

import java.util.ArrayList;
import java.util.List;

class FavoritesAdapter extends RecyclerView.Adapter<FavoriteViewHolder> {
    private List<Favorite> items = new ArrayList<>();
    /**
     * Set by a long press outside selection mode; null when the press hit no valid position.
     */
    private Favorite selectedItem;
    private View selectedView;
    /**
     * Matched with contains and remove, so matching relies on Favorite's equals.
     */
    private List<Favorite> selectedItems = new ArrayList<>();
    private boolean selectionMode = false;
    private String chatId;


    FavoritesAdapter(String chatId) {
        this.chatId = chatId;
    }

    /**
     * Replaces the contents in place; no notify call is made here.
     */
    void setItems(List<Favorite> favoritesToShow) {
        items.clear();
        items.addAll(favoritesToShow);
    }

    @Override
    public FavoriteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inverse of getItemViewType: the ordinal is turned back into the enum constant.
        FavoriteViewHolder holder = FavoriteViewHolder.createForType(parent, FavoriteItemType.values()[viewType]);
        // Set presenter
        if (holder.getPresenter() == null) {
            // The binder is created here, and again in onBindViewHolder if still null, so each
            // holder has one before binding.
            holder.presenter = FavoriteBinderFactory.create(holder, chatId);
        }
        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).toSnapshot().getType().ordinal();
    }

    /**
     * Rebuilds the selection from the ids in the order given, taking the first item with each id.
     * Ids with no match are skipped, and a repeated id adds its item twice. For example, ids [b,
     * x] over items [a, b] select only b.
     */
    void selectItemsByIds(List<String> ids) {
        int i, j;
        boolean found;

        if (selectedItems.size() > 0) {
            selectedItems.clear();
        }

        for (i = 0; i < ids.size(); i++) {
            found = false;
            String id = ids.get(i);

            for (j = 0; !found && j < items.size(); j++) {
                if (items.get(j).getId().equals(id)) {
                    selectedItems.add(items.get(j));
                    found = true;
                }
            }
        }
    }

    @Override
    public void onBindViewHolder(final FavoriteViewHolder holder, int
            position) {
        final Favorite favorite = items.get(position);

        // Set presenter
        if (holder.presenter == null) {
            holder.presenter = FavoriteBinderFactory.create(holder, chatId);
        }

        // Bind long click listener for selection mode
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                // In selection mode a long press acts as a click, running the row's click
                // handling, and the long press is consumed.
                if (selectionMode) {
                    holder.itemView.performClick();
                    return true;
                }

                // The position is read at press time rather than captured at bind, since rows
                // move; a stale or out-of-range position clears the record.
                int position = holder.getAdapterPosition();

                if (position != RecyclerView.NO_POSITION && position < items.size()) {
                    selectedItem = items.get(position);
                    selectedView = v;
                } else {
                    selectedItem = null;
                    selectedView = null;
                }
                // Returning false leaves the long press unconsumed, so other handlers still
                // receive it.
                return false;
            }
        });

        // Check state comes from selectedItems only in selection mode; otherwise every row is
        // bound unchecked.
        if (selectionMode) {
            holder.presenter.bindItemSelection(favorite, true, selectedItems.contains(favorite));
        } else {
            holder.presenter.bindItemSelection(favorite, false, false);
        }

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
    }

    boolean isSelected(Favorite favorite) {
        return selectedItems.contains(favorite);
    }

    void addSelectedItem(Favorite item) {
        selectedItems.add(item);
    }

    void removeSelectedItem(Favorite item) {
        selectedItems.remove(item);
    }

    Favorite getSelectedItem() {
        return selectedItem;
    }

    void clearSelection() {
        selectedItems.clear();
    }

    /**
     * Returns the live list, so changes made by callers alter the selection directly.
     */
    List<Favorite> getSelectedItems() {
        return this.selectedItems;
    }

    int getSelectedCount() {
        return this.selectedItems.size();
    }

    ArrayList<String> getSelectedIds() {
        ArrayList<String> ids = new ArrayList<>();
        for (int i = 0; i < selectedItems.size(); i++) {
            ids.add(selectedItems.get(i).getId());
        }

        return ids;
    }

    View getSelectedView() {
        return selectedView;
    }
}
