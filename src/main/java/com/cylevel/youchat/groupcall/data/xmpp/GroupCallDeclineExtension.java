package com.cylevel.youchat.groupcall.data.xmpp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * A group call ended or declined: end in urn:xmpp:yc:avc:1 with the session id, the reason and the
 * participants it concerns.
 */
public class GroupCallDeclineExtension extends GroupCallExtension {
    public static final String ELEMENT = "end";

    /**
     * Why a call ended for someone; written in lower case (reason).
     */
    public enum GroupCallEndReason {
        FINISHED, DECLINED, BUSY, EMPTY;

        /**
         * The reason named by the text in any case, or fallback when it names none (or is null).
         */
        public static GroupCallEndReason parse(String value, GroupCallEndReason fallback) {
            if (value != null) {
                for (GroupCallEndReason reason : values()) {
                    if (reason.name().equals(value.toUpperCase(Locale.US))) {
                        return reason;
                    }
                }
            }
            return fallback;
        }

        /**
         * As parse(value, FINISHED): without a known reason the call simply ended.
         */
        public static GroupCallEndReason parse(String value) {
            return parse(value, FINISHED);
        }

        @Override
        public String toString() {
            return name().toLowerCase(Locale.US);
        }
    }

    private final GroupCallEndReason reason;

    public GroupCallDeclineExtension(String sessionId, List<String> participants, GroupCallEndReason reason) {
        super(sessionId, participants);
        this.reason = reason;
    }

    public static void registerProvider() {
        ProviderManager.addExtensionProvider(ELEMENT, NAMESPACE, new Provider<GroupCallDeclineExtension>() {
            @Override
            GroupCallDeclineExtension create(Map<String, String> attributes, LinkedHashMap<String, Boolean> participants) {
                return new GroupCallDeclineExtension(attributes.get("sid"), new ArrayList<>(participants.keySet()),
                        GroupCallEndReason.parse(attributes.get("reason")));
            }
        });
    }

    public GroupCallEndReason getReason() {
        return reason;
    }

    @Override
    void addAttributes(XmlStringBuilder xml) {
        xml.optAttribute("reason", reason);
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }
}
