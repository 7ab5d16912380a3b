/*
 * Holds one meeting participant's name, media state and stream ids. It is built either from an
 * attendee entry in a join reply or from an attendeeJoined notification. Streams only grow:
 * fromJson fills them in array order, addStream appends, and getLastStream picks the newest.
 */
package com.cylevel.youchat.videosignaling.mymrpc;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.cylevel.youchat.conference.MediaState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Attendee {

    private MediaState mediaState;
    private List<String> streams = new ArrayList<>();
    private String name;

    /**
     * Copies only the name and media state. Streams start empty, and the media state is null when
     * the notification's role was 4 or more.
     */
    public static Attendee fromJoinedNotification(NotificationTypes.AttendeeJoinedNotification notification) {
        Attendee attendee = new Attendee();

        attendee.name = notification.getName();
        Date joinedAt = notification.getJoinedAt();
        int role = notification.getRole();
        attendee.mediaState = notification.getMediaState();

        return attendee;
    }

    /**
     * name, role and joinedAt are required, so a missing one throws JSONException, yet the role
     * and join time are read and not kept. mediaState and streams are optional.
     */
    public static Attendee fromJson(JSONObject jsonObject) throws JSONException {
        Attendee attendee = new Attendee();

        attendee.name = jsonObject.getString("name");
        int role = jsonObject.getInt("role");
        long joinTime = jsonObject.getLong("joinedAt");
        Date joinedAt = new Date(joinTime);
        if (jsonObject.has("mediaState")) {
            JSONObject mediaState = jsonObject.getJSONObject("mediaState");
            attendee.mediaState = MediaState.fromJson(mediaState);
        }

        if (jsonObject.has("streams")) {
            JSONArray streams = jsonObject.getJSONArray("streams");
            if (streams != null) {
                for (int i = 0; i < streams.length(); i++) {
                    // Each stream entry must be an object with a string id; one bad entry throws
                    // and fails the whole attendee.
                    JSONObject stream = streams.getJSONObject(i);
                    String streamId = stream.getString("id");
                    attendee.streams.add(streamId);
                }
            }
        }

        return attendee;
    }

    /**
     * Returns the empty string rather than null when no stream is known: streams ["a","b"] give
     * "b", and no streams give "".
     */
    public String getLastStream() {
        if (streams.isEmpty()) {
            return "";
        } else {
            return streams.get(streams.size() - 1);
        }
    }

    public void setMediaState(MediaState mediaState) {
        this.mediaState = mediaState;
    }

    public void setName(String name) {
        this.name = name;
    }

    public MediaState getMediaState() {
        return mediaState;
    }

    public void addStream(String streamId) {
        streams.add(streamId);
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the live list, not a copy, so changes made by callers show up here.
     */
    public List<String> getStreams() {
        return streams;
    }
}
