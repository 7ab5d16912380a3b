/*
 * Wraps another RecyclerView adapter and interleaves text header rows at chosen places in its
 * data. Headers live in a SparseArray keyed by their adapter position. toDataPosition and
 * toAdapterPosition translate between the combined list and the wrapped adapter's own positions
 * for binding, ids and view types. An observer on the wrapped adapter forwards its change
 * notifications and recomputes hasData; while the wrapped adapter is empty, the whole list,
 * headers included, reports zero items. Header positions are only computed in setSections, so it
 * must be called again whenever the data shifts.
 */
package com.cylevel.youchat.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cylevel.youchat.calls.ui.history.CallHistoryAdapter;

import java.util.Arrays;
import java.util.Comparator;

public class SectionedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    private RecyclerView.Adapter wrappedAdapter;
    private SparseArray<SectionItem> headers;
    private int headerLayout;
    private int headerTextId;
    /**
     * Starts true so headers show before the first change notification; after that it tracks
     * whether the wrapped adapter has any items.
     */
    private boolean hasData = true;


    public SectionedAdapter(Context context, int headerLayout, int headerTextId,
                            RecyclerView.Adapter adapter) {
        super();
        headers = new SparseArray<>();
        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.headerLayout = headerLayout;
        this.headerTextId = headerTextId;
        wrappedAdapter = adapter;
        this.context = context;

        // Each forwarded event first refreshes hasData, so getItemCount agrees with the wrapped
        // adapter when RecyclerView queries it again.
        wrappedAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {

            @Override
            public void onChanged() {
                hasData = wrappedAdapter.getItemCount() > 0;
                SectionedAdapter.this.notifyDataSetChanged();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                hasData = wrappedAdapter.getItemCount() > 0;
                SectionedAdapter.this.notifyItemRangeInserted(positionStart, itemCount);
            }

            @Override
            public void onItemRangeRemoved(int fromPosition, int toPosition) {
                hasData = wrappedAdapter.getItemCount() > 0;
                SectionedAdapter.this.notifyItemRangeRemoved(fromPosition, toPosition);
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                hasData = wrappedAdapter.getItemCount() > 0;
                SectionedAdapter.this.notifyItemRangeChanged(positionStart, itemCount);
            }
        });
    }

    @Override
    public int getItemCount() {
        // Example: 10 data items and 3 headers give 13 rows, but 0 data items give 0 rows even if
        // headers were set.
        return hasData ? wrappedAdapter.getItemCount() + headers.size() : 0;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Gives the call history adapter a back reference to this wrapper before the wrapped
        // adapter is attached.
        if(wrappedAdapter instanceof CallHistoryAdapter){
            ((CallHistoryAdapter) wrappedAdapter).setSectionedAdapter(this);
        }
        wrappedAdapter.onAttachedToRecyclerView(recyclerView);
    }

    public void setSections(SectionItem[] sections) {
        headers.clear();
        // Headers are sorted by data position so that each one's offset equals the number of
        // headers before it. Arrays.sort is stable for objects, so headers sharing a data position
        // keep their given order.
        Arrays.sort(sections, new Comparator<SectionItem>() {
            @Override
            public int compare(SectionItem o1, SectionItem o2) {
                return (o1.dataPosition == o2.dataPosition ? 0 : (o1.dataPosition < o2.dataPosition ? -1 : 1));
            }
        });
        int i = 0;
        for (SectionItem section : sections) {
            // Each earlier header pushes this one down a row. Headers at data positions 0 and 3
            // land at adapter rows 0 and 4, which puts data items 0 to 2 at rows 1 to 3 and item 3
            // at row 5.
            section.adapterPosition = section.dataPosition + i++;
            headers.append(section.adapterPosition, section);
        }
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // view type 0 is the header, wrapped types are shifted by one
        if (viewType == 0) {
            View headerView = LayoutInflater.from(context).inflate(headerLayout, viewGroup, false);
            return new HeaderViewHolder(headerView, headerTextId);
        } else {
            return wrappedAdapter.onCreateViewHolder(viewGroup, viewType - 1);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        wrappedAdapter.onDetachedFromRecyclerView(recyclerView);
        super.onDetachedFromRecyclerView(recyclerView);
    }

    @Override
    public long getItemId(int position) {
        if (isHeader(position)) {
            // Header ids count down from Integer.MAX_VALUE by the header's index, e.g. the second
            // header gets 2147483646.
            return Integer.MAX_VALUE - headers.indexOfKey(position);
        } else {
            return wrappedAdapter.getItemId(toDataPosition(position));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Header rows get their section title; data rows are bound by the wrapped adapter at the
        // translated position.
        if (isHeader(position)) {
            ((HeaderViewHolder) viewHolder).titleView.setText(headers.get(position).title);
        } else {
            wrappedAdapter.onBindViewHolder(viewHolder, toDataPosition(position));
        }
    }

    public boolean isHeader(int position) {
        return headers.get(position) != null;
    }

    @Override
    public int getItemViewType(int position) {
        // Stays in step with onCreateViewHolder(): headers are 0 and every wrapped type is shifted up by one.
        return isHeader(position) ? 0 : wrappedAdapter.getItemViewType(toDataPosition(position)) + 1;
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {

        public TextView titleView;

        public HeaderViewHolder(View itemView, int textViewId) {
            super(itemView);
            titleView = itemView.findViewById(textViewId);
        }

    }

    /**
     * Counts the headers whose data position is at or before realPosition and adds that count. The
     * loop can stop at the first later header because SparseArray keeps keys ascending and keys
     * grow with data position. With headers at data 0 and 3, data item 3 maps to row 5.
     */
    public int toAdapterPosition(int realPosition) {
        int offset = 0;
        for (int i = 0; i < headers.size(); i++) {
            if (headers.valueAt(i).dataPosition <= realPosition) {
                offset++;
            } else {
                break;
            }
        }
        return realPosition + offset;
    }

    /**
     * Returns -1 for a header row. Otherwise it subtracts one for each header at or above the row,
     * so row 5 with headers at rows 0 and 4 maps back to data item 3.
     */
    public int toDataPosition(int adapterPosition) {
        if (isHeader(adapterPosition)) {
            return -1;
        }
        int offset = 0;
        for (int i = 0; i < headers.size(); i++) {
            if (headers.valueAt(i).adapterPosition <= adapterPosition) {
                offset--;
            } else {
                break;
            }
        }
        return adapterPosition + offset;
    }

    /**
     * One header: the caller gives dataPosition, setSections fills in adapterPosition, and title
     * is shown in the header's text view.
     */
    public static class SectionItem {

        int adapterPosition;
        int dataPosition;
        CharSequence title;

        public SectionItem(int dataPosition, CharSequence title) {
            this.dataPosition = dataPosition;
            this.title = title;
        }
    }

}
