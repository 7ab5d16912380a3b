/*
 * Defines the server-to-client notifications this client understands. Each one is a subclass of
 * MymRpcNotification with a private parser that reads the params object and fills the
 * notification's private fields directly. Each type's static register method adds a fresh parser
 * to NotificationRegistry, and registerAll, called from the registry's static initializer,
 * registers all six once. A parser throws JSONException when a required key is missing, and
 * PacketParser turns that into an ErrorResponse.
 */
package com.cylevel.youchat.videosignaling.mymrpc;

import java.util.Date;

import com.cylevel.youchat.conference.MediaState;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationTypes {

    /**
     * Announces a new participant with a name, a numeric role, a join time and, for low roles, a
     * media state. Attendee.fromJoinedNotification copies it into an Attendee.
     */
    public static class AttendeeJoinedNotification extends MymRpcNotification {
        private String name;
        private int role;
        private MediaState mediaState;
        private Date joinedAt;

        public AttendeeJoinedNotification() {
            super("attendeeJoined");
        }

        /**
         * The same literal is passed to the constructor and returned by getMethod, so the registry
         * key and the notification's method agree.
         */
        public static String methodName() {
            return "attendeeJoined";
        }

        /**
         * Each call adds another parser. Lookup stops at the first match, so a repeated
         * registration is never used.
         */
        public static void register()
        {
            NotificationRegistry.register(new AttendeeJoinedParser());
        }

        @Override
        public String getMethod() {
            return "attendeeJoined";
        }

        public Date getJoinedAt() {
            return joinedAt;
        }

        /**
         * Null when the role was 4 or more, because the parser skips the media state in that case.
         */
        public MediaState getMediaState() {
            return mediaState;
        }

        public String getName() {
            return name;
        }

        public int getRole() {
            return role;
        }

        /**
         * Reads from the notification's params object, not the whole packet, since PacketParser
         * passes only params.
         */
        private static class AttendeeJoinedParser implements NotificationParser {
            @Override
            public AttendeeJoinedNotification parse(JSONObject json) throws JSONException {
                AttendeeJoinedNotification notification = new AttendeeJoinedNotification();
                notification.name = json.getString("name");
                notification.role = json.getInt("role");

                // Media state is only read for roles below 4
                if (notification.role < 4) {
                    JSONObject mediaState = json.getJSONObject("mediaState");
                    notification.mediaState = MediaState.fromJson(mediaState);
                }

                // joinedAt is taken as milliseconds since the epoch, so 1000 becomes one second
                // past it.
                long timestamp = json.getLong("joinedAt");
                notification.joinedAt = new Date(timestamp);

                return notification;
            }

            @Override
            public String getMethodName() {
                return AttendeeJoinedNotification.methodName();
            }
        }
    }

    /**
     * Carries only the name of the participant who left.
     */
    public static class AttendeeLeftNotification extends MymRpcNotification {

        private String name;

        public AttendeeLeftNotification(String methodName) {
            super(methodName);
        }

        public static String methodName() {
            return "attendeeLeft";
        }

        public static void register()
        {
            NotificationRegistry.register(new AttendeeLeftParser());
        }

        /**
         * Returns the fixed name whatever string the constructor received; the parser passes the
         * same one.
         */
        @Override
        public String getMethod() {
            return "attendeeLeft";
        }

        public String getName() {
            return name;
        }

        private static class AttendeeLeftParser implements NotificationParser {

            @Override
            public AttendeeLeftNotification parse(JSONObject json) throws JSONException {
                // getMethodName here is the parser's own method, which returns
                // AttendeeLeftNotification.methodName().
                AttendeeLeftNotification notification = new AttendeeLeftNotification(getMethodName());
                notification.name = json.getString("name");
                return notification;
            }

            @Override
            public String getMethodName() {
                return AttendeeLeftNotification.methodName();
            }
        }
    }

    /**
     * Reports that a participant started publishing a stream, identified by name and stream id.
     */
    public static class MediaPublishedNotification extends MymRpcNotification {

        private String name;
        private String streamId;

        public MediaPublishedNotification() {
            super("mediaPublished");
        }

        public static String methodName() {
            return "mediaPublished";
        }

        public static void register()
        {
            NotificationRegistry.register(new MediaPublishedParser());
        }

        @Override
        public String getMethod() {
            return "mediaPublished";
        }

        public String getName() {
            return name;
        }

        public String getStreamId() {
            return streamId;
        }

        private static class MediaPublishedParser implements NotificationParser {

            @Override
            public MediaPublishedNotification parse(JSONObject json) throws JSONException {
                // Both name and streamId are required, and either one missing throws
                // JSONException.
                MediaPublishedNotification notification = new MediaPublishedNotification();
                notification.name = json.getString("name");
                notification.streamId = json.getString("streamId");
                return notification;
            }

            @Override
            public String getMethodName() {
                return MediaPublishedNotification.methodName();
            }
        }
    }

    /**
     * Reports that a participant stopped publishing a stream. Unlike the other types it has no
     * static methodName, so the parser's getMethodName holds the registry key.
     */
    public static class MediaUnpublishedNotification extends MymRpcNotification {

        private String name;
        private String streamId;

        public MediaUnpublishedNotification(String methodName) {
            super(methodName);
        }

        public static void register()
        {
            NotificationRegistry.register(new MediaUnpublishedParser());
        }

        @Override
        public String getMethod() {
            return "mediaUnpublished";
        }

        private static class MediaUnpublishedParser implements NotificationParser {

            @Override
            public MymRpcNotification parse(JSONObject json) throws JSONException {
                // Uses the parser's getMethodName as the constructor argument, which is the same
                // literal getMethod returns.
                MediaUnpublishedNotification notification = new MediaUnpublishedNotification(getMethodName());
                notification.name = json.getString("name");
                notification.streamId = json.getString("streamId");
                return notification;
            }

            @Override
            public String getMethodName() {
                return "mediaUnpublished";
            }
        }
    }

    /**
     * Reports a participant's new media state. METHOD_NAME is the single value behind methodName,
     * getMethod and the parser key.
     */
    public static class AttendeeStateChangedNotification extends MymRpcNotification {

        private static String METHOD_NAME = "attendeeStateChanged";
        private MediaState mediaState;
        private String name;

        public AttendeeStateChangedNotification(String methodName) {
            super(methodName);
        }

        public static final String methodName() {
            return METHOD_NAME;
        }

        public static void register() {
            NotificationRegistry.register(new AttendeeStateChangedParser());
        }

        @Override
        public String getMethod() {
            return METHOD_NAME;
        }

        public MediaState getMediaState() {
            return mediaState;
        }

        public String getName() {
            return name;
        }

        static class AttendeeStateChangedParser implements NotificationParser {
            @Override
            public MymRpcNotification parse(JSONObject json) throws JSONException {
                AttendeeStateChangedNotification notification = new AttendeeStateChangedNotification(getMethodName());
                notification.name = json.getString("name");
                // Unlike attendeeJoined, mediaState is required here for every participant.
                notification.mediaState = MediaState.fromJson(json.getJSONObject("mediaState"));
                return notification;
            }

            @Override
            public String getMethodName() {
                return METHOD_NAME;
            }
        }
    }

    /**
     * An ICE candidate from the server. It shares the name iceCandidate with
     * AddIceCandidateRequest, and PacketParser tells them apart because it parses notifications
     * only when the packet has no id.
     */
    public static class IceCandidateNotification extends MymRpcNotification {

        private String name;
        private String streamId;
        private String candidate;
        private String sdpMid;
        private int sdpMLineIndex;

        public IceCandidateNotification() {
            super("iceCandidate");
        }

        public static String methodName() {
            return "iceCandidate";
        }

        public static void register() {
            NotificationRegistry.register(new IceCandidateParser());
        }

        @Override
        public String getMethod() {
            return "iceCandidate";
        }

        public String getCandidate() {
            return candidate;
        }

        public String getName() {
            return name;
        }

        public int getSdpMLineIndex() {
            return sdpMLineIndex;
        }

        public String getSdpMid() {
            return sdpMid;
        }

        static class IceCandidateParser implements NotificationParser {
            @Override
            public MymRpcNotification parse(JSONObject json) throws JSONException {
                // Every field, including sdpMLineIndex, is required, so a missing key throws
                // before the notification is returned.
                IceCandidateNotification notification = new IceCandidateNotification();
                notification.name = json.getString("name");
                notification.streamId = json.getString("streamId");
                notification.candidate = json.getString("candidate");
                notification.sdpMid = json.getString("sdpMid");
                notification.sdpMLineIndex = json.getInt("sdpMLineIndex");

                return notification;
            }

            @Override
            public String getMethodName() {
                return "iceCandidate";
            }
        }
    }

    /**
     * Registers each of the six types once; calling it again would add duplicates that lookups
     * never reach.
     */
    public void registerAll() {
        AttendeeJoinedNotification.register();
        AttendeeLeftNotification.register();
        MediaPublishedNotification.register();
        MediaUnpublishedNotification.register();
        AttendeeStateChangedNotification.register();
        IceCandidateNotification.register();
    }
}
