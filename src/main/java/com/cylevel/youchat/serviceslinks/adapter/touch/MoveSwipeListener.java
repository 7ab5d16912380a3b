/*
 * Declares callbacks for moving a list item between adapter positions and for swiping one away.
 */
package com.cylevel.youchat.serviceslinks.adapter.touch;

public interface MoveSwipeListener {
    boolean onItemMove(int fromPosition, int toPosition);

    void onItemSwiped(int position);
}
