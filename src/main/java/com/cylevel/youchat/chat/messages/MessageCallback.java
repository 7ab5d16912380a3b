/*
 * Extends ChatItemListener with setters for a message row's status code and caption text.
 */
package com.cylevel.youchat.chat.messages;

import com.cylevel.youchat.data.chat.ChatMessage;

public interface MessageCallback<MessageType extends ChatMessage> extends ChatItemListener {
  void setStatus(int status);
  void setCaption(String timestamp);
}
