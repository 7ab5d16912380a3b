/*
 * Builds the join-intent registration URL by appending its path to a fixed base URL on port 5543.
 */
package com.cylevel.youchat;

public class ServerEndpoints {
    private static String baseUrl = "https://sig.messenger.example:5543";

    // join intent registration endpoint
    public static final String registerJoinIntentUrl = baseUrl + "/api/yc/registerJoinIntent";
}
