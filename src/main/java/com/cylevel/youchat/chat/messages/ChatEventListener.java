/*
 * Declares one callback that hands a FileAttachment value to a listener.
 */
package com.cylevel.youchat.chat.messages;

import com.cylevel.youchat.data.chat.FileAttachment;

public interface ChatEventListener {
  void onEventReceived(FileAttachment eventType);
}
