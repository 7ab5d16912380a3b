/*
 * Smack IQ in a "media" element of namespace urn:xmpp:yc:avc:0, with two forms chosen by the
 * factories. create(sid, mediaType) builds a change request naming audio or video, with empty
 * content. create(sid, sdp, type) carries session description text and no media type. When the
 * element is written, sid and type become attributes, plus "to" when a media type is set, and the
 * content becomes the element text.
 */
package com.cylevel.youchat.api.xmpp.calls.IQ;

import java.util.Locale;

import org.jivesoftware.smack.packet.IQ;

public class MediaIQ extends IQ {
    public enum Type {
        offer, answer, change;

        /**
         * Lowercasing with Locale.US makes the lookup case-insensitive, so "Offer" gives offer.
         * Null returns null, and unknown names throw from valueOf.
         */
        public static Type fromString(String name) {
            if (name == null) {
                return null;
            }
            return Type.valueOf(name.toLowerCase(Locale.US));
        }
    }

    public enum MediaType {
        audio, video;

        /**
         * Same rule as Type.fromString: "VIDEO" gives video, and null gives null.
         */
        public static MediaType fromString(String name) {
            if (name == null) {
                return null;
            }
            return MediaType.valueOf(name.toLowerCase(Locale.US));
        }
    }

    private String sessionId;
    private Type type;
    private MediaType mediaType;
    private String content;

    public static MediaIQ create(String sid, MediaType mediaType) {
        return new MediaIQ(sid, mediaType);
    }

    public static MediaIQ create(String sid, String sdp, Type type) {
        return new MediaIQ(sid, sdp, type);
    }

    private MediaIQ(String sid, MediaType mediaType) {
        super("media", "urn:xmpp:yc:avc:0");
        this.sessionId = sid;
        // Empty content keeps the element text empty while still letting append run; the action is
        // fixed to change.
        this.content = "";
        this.type = Type.change;
        this.mediaType = mediaType;
    }

    private MediaIQ(String sid, String sdp, Type type) {
        super("media", "urn:xmpp:yc:avc:0");
        this.sessionId = sid;
        this.content = sdp;
        this.type = type;
        // A null media type marks this as the SDP form and makes the builder leave out "to".
        this.mediaType = null;
    }

    public Type getAction() {
        return type;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    public String getContent() {
        return content;
    }

    public String getSessionId() {
        return sessionId;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(
            IQChildElementXmlStringBuilder xml) {
        xml.optAttribute("sid", sessionId);
        // type has no null check, so a null type passed to the SDP factory fails here.
        xml.optAttribute("type", type.toString());
        // "to" is written only for the media-change form; for example, video becomes to="video".
        if (mediaType != null) {
            xml.optAttribute("to", mediaType.toString());
        }
        xml.rightAngleBracket();
        xml.append(content);

        return xml;
    }
}
