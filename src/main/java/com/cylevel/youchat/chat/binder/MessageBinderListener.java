package com.cylevel.youchat.chat.binder;

import com.cylevel.youchat.chat.messages.ChatEventListener;

/**
 * What the message binders report back to the repository: a file attachment's new state
 * (onEventReceived) and a media item's new local path (setAlias, with the item id and the path).
 */
public interface MessageBinderListener extends ChatEventListener {

    void setAlias(String jid, String name);
}
