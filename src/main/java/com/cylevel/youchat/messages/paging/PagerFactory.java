/*
 * Builds the session objects for one chat around a shared MessagePager: create wires a
 * MessageSender through its builder, and createSession hands over to MessageFacade.create.
 */
package com.cylevel.youchat.messages.paging;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.cylevel.youchat.chat.attachments.AttachmentRepositories;

public class PagerFactory {

    public static ChatSessionApi create(Context context, String chatId, String sessionId, MessagePager pager){
        MessageSender.MessageSenderBuilder builder = new MessageSender.MessageSenderBuilder();

        // The pager acts as the sender's dispatcher, Glide is bound to the given context, and
        // attachments come from the repository for this chat id.
        builder.setDispatcher(pager);
        builder.setIdentity(chatId, sessionId);
        builder.setGlide(Glide.with(context));
        builder.setStorage(com.cylevel.youchat.ServiceLocator.getChatService());
        builder.setPrefs(com.cylevel.youchat.vcard2.VCardRepositoryProvider.getRepository());
        builder.setMediaStore(AttachmentRepositories.forChat(chatId));

        return builder.build();
    }

    public static MessageFacade createSession(String chatId, String sessionId, MessagePager pager){
        return MessageFacade.create(pager, chatId, sessionId);
    }
}
