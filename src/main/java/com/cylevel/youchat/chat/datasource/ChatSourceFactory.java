/*
 * Builds a MessagePager for one chat from three sources: an archive source and a local Realm
 * source keyed by myChatID that share the main Realm thread, plus a network source backed by
 * ChatHistoryProvider's repository. The network source is keyed by chatPartner instead, and
 * onlyCaches is passed as its useRemote flag.
 */
package com.cylevel.youchat.chat.datasource;

import com.cylevel.youchat.chat.sync.ChatHistoryProvider;
import com.cylevel.youchat.chat.sync.ChatSync;
import com.cylevel.youchat.realmthread.DefaultRealmThread;
import com.cylevel.youchat.realmthread.RealmThreads;
import com.cylevel.youchat.messages.paging.MessagePager;

public class ChatSourceFactory {

    public static MessagePager createChatSource(final String myChatID, String chatPartner, boolean onlyCaches) {
        DefaultRealmThread thread = RealmThreads.getMainThread();
        ArchiveMessageSource archiveMessageSource = new ArchiveMessageSource(thread, myChatID);
        RealmMessageSource realmMessageSource = new RealmMessageSource(thread, myChatID);
        ChatSync remoteSource = ChatHistoryProvider.getRepository();
        NetworkMessageSource networkMessageSource = new NetworkMessageSource(remoteSource, myChatID, onlyCaches);
        // Required, since the NetworkMessageSource constructor does not store its chatId argument;
        // without this call its chatId stays null.
        networkMessageSource.setChatId(chatPartner);
        return MessagePager.create(archiveMessageSource, realmMessageSource, networkMessageSource);
    }
}
