/*
 * Builds and reads broadcast intents for media deletion and for friend-request and message count
 * changes; each getter reads the same extra key that its matching creator writes.
 */
package com.cylevel.youchat;

import android.content.Intent;

/**
 * Container for app-wide broadcast-intents.
 */
public class BroadcastIntents {
    /**
     * Falls back to 0 when the intent lacks the extra, so a missing count reads the same as an
     * empty one.
     */
    public static int getFriendRequestsCount(Intent intent) {
        return intent.getIntExtra("friendRequestsCount", 0);
    }

    public static Intent createMediaDeletedIntent() {
        return new Intent("medias.deleted");
    }

    /**
     * A receiver must filter on "friend.requests.count.changed" and read the value back with
     * getFriendRequestsCount.
     */
    public static Intent createFriendRequestsCountIntent(int friendRequestsCount){
        Intent intent = new Intent("friend.requests.count.changed");
        intent.putExtra("friendRequestsCount", friendRequestsCount);
        return intent;
    }

    public static int getMessageCount(Intent intent) {
        return intent.getIntExtra("messageCount", 0);
    }

    public static Intent createMessageCountIntent(int messageCount){
        Intent intent = new Intent("message.count.changed");
        intent.putExtra("messageCount", messageCount);
        return intent;
    }
}
