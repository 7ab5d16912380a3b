/*
 * Turns a click on a view into an ItemClickCallback call that also carries the position fixed at
 * construction, so one callback can serve many list rows.
 */
package com.cylevel.youchat.click;

import android.view.View;

public final class ItemClickListener implements View.OnClickListener {

    final ItemClickCallback callback;
    final int position;

    public ItemClickListener(ItemClickCallback callback, int position) {
        super();
        this.callback = callback;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        callback.onItemClick(position, view);
    }

    public interface ItemClickCallback {
        void onItemClick(int position, View clickedView);
    }
}
