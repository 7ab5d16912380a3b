/*
 * Maps notification method names to parsers, and is filled once with every built-in type when the
 * class loads.
 */
package com.cylevel.youchat.videosignaling.mymrpc;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationRegistry {
    /**
     * Declared before the static block so that the list exists when registerAll adds to it during
     * class initialization.
     */
    private static final List<NotificationParser> parsers = new ArrayList<>();

    static {
        NotificationTypes notificationTypes = new NotificationTypes();
        notificationTypes.registerAll();
    }

    /**
     * Scans in registration order and uses the first parser whose name matches, returning null
     * when none does.
     */
    public static MymRpcNotification parse(String methodName, JSONObject notification) throws JSONException {

        MymRpcNotification result = null;
        for (NotificationParser parser : parsers) {
            if (parser.getMethodName().equals(methodName)) {
                result = parser.parse(notification);
                break;
            }
        }
        return result;
    }

    public static void register(NotificationParser parser) {
        parsers.add(parser);
    }

}
