/*
 * Marker interface with no methods, typed by the chat message kind a holder binds.
 */
package com.cylevel.youchat.chat.favorites.type;

import com.cylevel.youchat.data.chat.ChatMessage;

public interface MessageBinding<MT extends ChatMessage>
{
}
