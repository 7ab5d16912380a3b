/*
 * Declares one callback that receives the RecyclerView view holder of a cleared item.
 */
package com.cylevel.youchat.serviceslinks.adapter.touch;

import android.support.v7.widget.RecyclerView;

public interface ItemClearListener {

    void onItemClear(RecyclerView.ViewHolder viewHolder);
}
