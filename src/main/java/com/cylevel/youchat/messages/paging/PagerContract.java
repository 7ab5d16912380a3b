/*
 * Empty interface with no members; MessagePager implements it.
 */
package com.cylevel.youchat.messages.paging;

public interface PagerContract {
}
