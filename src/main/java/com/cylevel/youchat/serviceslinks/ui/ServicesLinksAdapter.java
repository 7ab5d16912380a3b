/*
 * Grid adapter for the service links. Each cell shows the image for its link, a tap selects the
 * link through the view model, and a press reports the holder to the ItemClearListener. Drag
 * callbacks reorder the adapter's own list and save the new order through the view model after
 * every move.
 */
package com.cylevel.youchat.serviceslinks.ui;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cylevel.youchat.R;
import com.cylevel.youchat.serviceslinks.adapter.touch.ItemClearListener;
import com.cylevel.youchat.serviceslinks.adapter.touch.MoveSwipeListener;
import com.cylevel.youchat.serviceslinks.domain.ServicesLinks;
import com.cylevel.youchat.serviceslinks.domain.ServicesResources;
import com.cylevel.youchat.serviceslinks.presentation.ServicesLinkViewModel;

import java.util.ArrayList;
import java.util.List;

public class ServicesLinksAdapter extends RecyclerView.Adapter<ServicesLinksAdapter.ViewHolder> implements MoveSwipeListener {

    private ServicesLinkViewModel viewModel;
    private List<ServicesLinks> items = new ArrayList<>();
    private final ItemClearListener view;

    ServicesLinksAdapter(ItemClearListener view, ServicesLinkViewModel viewModel){
        this.view = view;
        this.viewModel = viewModel;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View cardView = inflater.inflate(R.layout.item_services_list, parent, false);
        return new ViewHolder(cardView);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    view.onItemClear(holder);
                }
                // Returning false leaves the touch event unconsumed, so the click listener still
                // receives the tap.
                return false;
            }
        });

        // Captured at bind time, so a click selects the link this cell was bound to.
        final ServicesLinks links = items.get(position);

        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewModel.selectLink(links);
            }
        });

        int resource = ServicesResources.getResource(items.get(position).name());
        holder.imageView.setImageResource(resource);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onItemSwiped(int position) {

    }

    /**
     * Replaces the contents of the adapter's own list and redraws every cell.
     */
    void setItems(List<ServicesLinks> newItems){
        items.clear();
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Removing and then inserting shifts the items in between: moving from 0 to 2 in [A, B, C]
        // first gives [B, C] and then [B, C, A].
        ServicesLinks item = items.remove(fromPosition);
        items.add(toPosition, item);

        notifyItemMoved(fromPosition, toPosition);

        // The whole reordered list is saved on every single move step, and returning true reports
        // the move as applied.
        viewModel.saveLinks(items);
        return true;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView imageView;

        ViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.adx_services_list_item_image);
        }
    }
}
