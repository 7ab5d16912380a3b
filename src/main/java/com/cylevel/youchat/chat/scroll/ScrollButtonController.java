/*
 * Keeps a mini floating button over a message list that is hidden while the adapter's last item is
 * visible and shown otherwise. attach must run before anything is shown: it adds the button to
 * root and registers the scroll listener. From then on update runs on every scroll and on each
 * lock or unlock, and detach undoes both.
 */
package com.cylevel.youchat.chat.scroll;

import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cylevel.youchat.R;
import com.cylevel.youchat.messages.paging.MessagePager;

/**
 * The scroll-down button of a message list. It shows while the list is scrolled away from its
 * newest message, and a tap brings the list back to the end. While locked (a voice note is being
 * recorded) it stays hidden.
 */
public class ScrollButtonController {

    private final RecyclerView list;
    private final MessagePager pager;
    private final View root;
    private FloatingActionButton button;
    private boolean locked;

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            update();
        }
    };

    public ScrollButtonController(RecyclerView list, MessagePager pager, View root) {
        this.list = list;
        this.pager = pager;
        this.root = root;
    }

    /**
     * Adds the button over the list and starts following its scrolling.
     */
    public void attach() {
        // A second attach does nothing, so no second button or listener is added; nor does a root
        // that cannot hold children.
        if (button != null || !(root instanceof ViewGroup)) {
            return;
        }
        button = new FloatingActionButton(root.getContext());
        button.setImageResource(R.drawable.ic_keyboard_arrow_down);
        button.setSize(FloatingActionButton.SIZE_MINI);
        // Converts 16 dp to pixels, so at density 2.0 the margins are 32 px and the bottom margin
        // 128 px.
        int margin = (int) (16 * root.getResources().getDisplayMetrics().density);
        ViewGroup.MarginLayoutParams params;
        // Layout params have to match the parent's type; any parent other than CoordinatorLayout
        // gets FrameLayout params, which still carry the gravity.
        if (root instanceof CoordinatorLayout) {
            CoordinatorLayout.LayoutParams lp = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.BOTTOM | Gravity.END;
            params = lp;
        } else {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.BOTTOM | Gravity.END;
            params = lp;
        }
        params.setMargins(margin, margin, margin, margin * 4);
        // Hidden until the first scroll lets update work out the position.
        button.setVisibility(View.GONE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The target comes from the pager's items, not the adapter; with no items the
                // scroll is skipped but the button still hides.
                int count = pager.getItems().size();
                if (count > 0) {
                    list.scrollToPosition(count - 1);
                }
                button.setVisibility(View.GONE);
            }
        });
        ((ViewGroup) root).addView(button, params);
        list.addOnScrollListener(scrollListener);
    }

    /**
     * Does nothing harmful when attach never ran: removing an unregistered listener has no effect
     * and the null check skips the view removal.
     */
    public void detach() {
        list.removeOnScrollListener(scrollListener);
        if (button != null) {
            ((ViewGroup) root).removeView(button);
            button = null;
        }
    }

    /**
     * Hides the button at once; unlock then shows it again only if the list is still away from its
     * end.
     */
    public void lock() {
        locked = true;
        update();
    }

    public void unlock() {
        locked = false;
        update();
    }

    private void update() {
        if (button == null) {
            return;
        }
        // Defaults to true, so the button stays hidden without a LinearLayoutManager or an
        // adapter.
        boolean atEnd = true;
        RecyclerView.LayoutManager layoutManager = list.getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager && list.getAdapter() != null) {
            int last = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
            // With 20 items and the last visible item at 18, 18 >= 19 is false, so the button
            // shows; NO_POSITION, when nothing is laid out, counts as the end.
            atEnd = last == RecyclerView.NO_POSITION || last >= list.getAdapter().getItemCount() - 1;
        }
        button.setVisibility(locked || atEnd ? View.GONE : View.VISIBLE);
    }
}
