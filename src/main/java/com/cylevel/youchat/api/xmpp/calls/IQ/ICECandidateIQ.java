/*
 * Smack IQ that carries one ICE candidate for a call session, in a "candidate" element of
 * namespace urn:xmpp:yc:avc:0. Its action is either add or remove. When the element is written,
 * sid, type, mLineIndex and mid become attributes and the candidate string becomes the element
 * text.
 */
package com.cylevel.youchat.api.xmpp.calls.IQ;

import java.util.Locale;

import org.jivesoftware.smack.packet.IQ;

public class ICECandidateIQ extends IQ {

    private String sessionId;

    public enum Type {
        add, remove;

        /**
         * Case is ignored by lowercasing with Locale.US, so "ADD" gives add. A null name returns
         * null, and an unknown name throws IllegalArgumentException from valueOf.
         */
        public static Type fromString(String name) {
            if (name == null) {
                return null;
            }
            return Type.valueOf(name.toLowerCase(Locale.US));
        }
    }

    private Type type;
    private int lineIndex;
    private String mid;
    private String candidate;

    public ICECandidateIQ(String sid, int index, String label,
            String candidate, Type type) {
        super("candidate", "urn:xmpp:yc:avc:0");
        this.sessionId = sid;
        this.lineIndex = index;
        this.mid = label;
        this.candidate = candidate;
        this.type = type;
    }

    public Type getAction() {
        return type;
    }

    public int getLineIndex() {
        return lineIndex;
    }

    public String getMid() {
        return mid;
    }

    public String getCandidate() {
        return candidate;
    }

    public String getSessionId() {
        return sessionId;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(
            IQChildElementXmlStringBuilder xml) {
        xml.optAttribute("sid", sessionId);
        // type has no null check, so it must be set; toString yields the lowercase constant name,
        // such as "remove".
        xml.optAttribute("type", type.toString());
        xml.optIntAttribute("mLineIndex", lineIndex);
        xml.optAttribute("mid", mid);
        // The start tag must be closed before the candidate text is appended, or the text would
        // land inside the tag.
        xml.rightAngleBracket();
        xml.append(candidate);

        return xml;
    }
}
