/*
 * Holds the displayed items and a list of selected ids keyed by display name rather than by
 * position, so a selection survives when filtering replaces the items. One SelectionListener per
 * adapter is shared by every holder. It enforces the limit and, after each tap, fires the
 * RecyclerView's click listener so the fragment can refresh its count and its Done item.
 */
package com.cylevel.youchat.picker.view;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cylevel.youchat.R;
import com.cylevel.youchat.picker.items.PickerItem;

import java.util.ArrayList;
import java.util.List;

final class PickerAdapter extends RecyclerView.Adapter<ContactViewHolder> {

    interface SelectionListener {
        /**
         * Returns true only when the tap added or removed an id, which tells the holder to flip
         * its checkbox.
         */
        boolean onItemClick(int contactIndex);
    }

    private SelectionListener selectionListener;
    private List<PickerItem> items = new ArrayList<>();
    private ArrayList<String> selectedIds = new ArrayList<>();

    PickerAdapter(final RecyclerView recyclerView, final int maxSelect) {
        setupSelectionListener(recyclerView, maxSelect);
    }

    /**
     * A non-null saved list is adopted as the selection itself, not copied, so its ids start out
     * checked.
     */
    PickerAdapter(final RecyclerView recyclerView, final int maxSelect, ArrayList<String> savedSelectedContactsIDs) {
        if (savedSelectedContactsIDs != null)
            selectedIds = savedSelectedContactsIDs;
        setupSelectionListener(recyclerView, maxSelect);
    }

    private void setupSelectionListener(final RecyclerView recyclerView, final int maxSelect) {
        selectionListener = new SelectionListener() {
            @Override
            public boolean onItemClick(int position) {
                if (position == RecyclerView.NO_POSITION) return false;
                boolean result = false;
                String id = items.get(position).getDisplayName();
                if (selectedIds.contains(id)) {
                    selectedIds.remove(id);
                    result = true;
                } else {
                    // maxSelect is the room left after the launch ids. With a limit of 5 and 2
                    // preselected it is 3, so once 3 ids are selected the test 3 > 3 fails and a
                    // fourth tap is refused. Removing an id is always allowed.
                    if (maxSelect > selectedIds.size()) {
                        selectedIds.add(id);
                        result = true;
                    }
                }
                // This fires even when the tap changed nothing.
                recyclerView.callOnClick();
                return result;
            }
        };
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(ContactViewHolder holder, int position) {
        PickerItem pickerItem = items.get(position);
        holder.bind(pickerItem, selectedIds.contains(pickerItem.getDisplayName()));
    }

    void setItems(List<PickerItem> newItems) {
        // Only swaps the list; the caller must notify the adapter itself.
        items = newItems;
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is the layout resource chosen in getItemViewType, so it is inflated directly.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(viewType, parent, false);
        return new ContactViewHolder(itemView, selectionListener);
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).isGroup() ?
                R.layout.item_picker_muc :
                R.layout.item_picker_contact;
    }

    ArrayList<String> getSelectedIds() {
        return selectedIds;
    }
}
