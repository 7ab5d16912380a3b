/*
 * Empty marker type passed to view holders' setBinder so that any binder can register itself.
 */
package com.cylevel.youchat.chat.messages;

public interface ChatItemListener {
}
