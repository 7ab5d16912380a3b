package com.cylevel.youchat.roster.task;

import com.cylevel.youchat.chats.list.ChatListManager;

//Provides a lazily created shared ChatListManager.
public class TaskHolder {
    private static ChatListManager instance;

    //Returns the global instance of ChatListManager.
    public static ChatListManager getInstance() {
        // Created on the first call, and later calls return that same instance.
        if (instance == null) {
            instance = new ChatListManager();
        }
        return instance;
    }
}
