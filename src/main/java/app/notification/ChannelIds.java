/*
 * Holds the one notification channel id that MediaNotifier posts under.
 */
package app.notification;

public final class ChannelIds {

    private static final String CHANNEL_ID = "you_chat_other";

    public static final String getChannelId() {
        return CHANNEL_ID;
    }
}
