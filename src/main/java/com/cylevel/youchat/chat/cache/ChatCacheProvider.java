package com.cylevel.youchat.chat.cache;

/**
 * Hands out the one draft store of the app.
 */
public class ChatCacheProvider {
    private static ChatCacheManager manager;

    public static synchronized ChatCacheManager getManager() {
        if (manager == null) {
            manager = new ChatCacheManager();
        }
        return manager;
    }
}
