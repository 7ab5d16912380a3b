/*
 * Defines the display side of the chat screen that a ChatPresenter drives: messages, errors,
 * loading and refresh indicators, chat states and reply clearing. It extends LifecycleOwner, so
 * the presenter's LiveData can be observed bound to the view's lifecycle.
 */
package com.cylevel.youchat.chat;

import android.arch.lifecycle.LifecycleOwner;

import com.cylevel.youchat.api.ApiError;
import com.cylevel.youchat.data.chat.ChatMessage;
import com.cylevel.youchat.vcard2.model.Contact;

import org.jivesoftware.smackx.chatstates.ChatState;

public interface ChatView extends LifecycleOwner {

    void setPresenter(final ChatPresenter presenter);

    void showMessage(ChatMessage message);

    void showAttachment(Contact contact);

    void finishActionMode();

    void showError(ApiError error);

    void setLoading(boolean visible);

    void setRefreshing(boolean refreshing);

    boolean isRefreshing();

    void showChatState(ChatState state);

    void clearReply();

    void hideProgress();
}
