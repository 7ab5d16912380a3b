/*
 * Binds each call history item to an inflated data-binding row, keeping the list it was given. The
 * list is replaced by building a new adapter rather than by updating this one.
 */
package com.cylevel.youchat.calls.ui.history.details;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cylevel.youchat.R;

import java.util.List;

public class CallHistoryAdapter extends RecyclerView.Adapter<CallHistoryAdapter.CallHistoryViewHolder> {

    private List<CallHistoryItem> items;

    public CallHistoryAdapter(List<CallHistoryItem> items) {
        this.items = items;
        setHasStableIds(true);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(CallHistoryViewHolder holder, int position) {
        holder.item = items.get(position);
        ViewDataBinding binding = holder.getBinding();
        // Sets the item on the row binding, then runs pending bindings immediately so the row
        // shows its data before it is laid out, not on the next frame.
        binding.setVariable(24, holder.item);
        binding.executePendingBindings();
    }

    @Override
    public CallHistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_call_details_list_item, parent, false);
        return new CallHistoryViewHolder(view);
    }

    public class CallHistoryViewHolder extends RecyclerView.ViewHolder {

        ViewDataBinding binding;
        public CallHistoryItem item;

        public CallHistoryViewHolder(View view) {
            super(view);

            // Attaches a generated binding to the inflated row, so the row layout must be a
            // data-binding layout.
            binding = android.databinding.DataBindingUtil.bind(view);
        }

        public ViewDataBinding getBinding() {
            return binding;
        }
    }
}
