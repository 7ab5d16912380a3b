/*
 * Parses a successful joinMeeting reply into the meeting name and the list of attendees, and marks
 * it SUCCESSFUL. Parsing is strict for the top-level keys but lenient for each attendee.
 */
package com.cylevel.youchat.videosignaling.mymrpc;

import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JoinMeetingResponse extends MymRpcResponse {

    private static final String TAG = "d";

    private String name;
    private List<Attendee> attendees;

    public JoinMeetingResponse(int id) {
        super(id);
    }

    public static JoinMeetingResponse fromJson(int id, JSONObject result) throws JSONException {
        JoinMeetingResponse response = new JoinMeetingResponse(id);
        // Set before any key is read, but a JSONException thrown later discards the whole response
        // anyway.
        response.responseType = ResponseType.SUCCESSFUL;

        response.name = result.getString("name");
        int role = result.getInt("role");
        long timestamp = result.getLong("joinedAt");
        Date joinedAt = new Date(timestamp);

        // If everything is ok then json contains array of 'attendee objects'
        JSONArray attendees = result.getJSONArray("attendees");
        // The list is presized to the array length, and skipped attendees just leave it shorter:
        // three entries with one bad one give two attendees.
        response.attendees = new ArrayList<>(attendees.length());
        for (int i = 0; i < attendees.length(); i++) {
            JSONObject attendee = attendees.getJSONObject(i);
            try {
                response.attendees.add(Attendee.fromJson(attendee));
            } catch (JSONException e) {
                // Skip an attendee whose json could not be parsed
                Log.e(TAG, "Attendee info parsing failed", e);
            }
        }

        // These values are read into locals and dropped. A missing or mistyped key still throws
        // JSONException and fails the whole join reply.
        boolean showAttendees = result.getBoolean("showAttendees");
        long meetingLasts = result.getLong("meetingLasts");
        long maxChatMsgLen = result.getLong("maxChatMsgLen");
        int videoQualityIndex = result.getInt("videoQualityIndex");
        long videoBitrate = result.getLong("videoBitrate");
        String sessionId = result.getString("sessionId");

        return response;
    }

    public List<Attendee> getAttendees() {
        return attendees;
    }

    public String getName() {
        return name;
    }
}
