/*
 * Part of the org.webrtc stand-in (the WebRTC media engine, native and not served here): writes the
 * SDP text of offers and answers from the media sections and reads the sections, their tracks and
 * their candidates back from the remote peer's SDP.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns media sections into SDP text and back. parse reads each m= line into a Section and takes
 * its mid, direction, candidate lines and the rtpmap of the first payload type only. It gathers
 * tracks from a=msid lines, and from a=ssrc lines grouped by SSRC, which are added when the next
 * section starts; a repeated stream and track pair is kept once. write emits the session lines, a
 * BUNDLE group of every mid and the stream labels, then each section with its one payload and its
 * tracks.
 */
final class Sdp {

    /** One m= section. */
    static final class Section {
        final String kind;
        String mid;
        String direction = "sendrecv";
        String payload;
        String rtpmap;
        /** Stream label and track id of each track sent in this section. */
        final List<String[]> tracks = new ArrayList<>();
        final List<String> candidates = new ArrayList<>();

        Section(String kind, String mid) {
            this.kind = kind;
            this.mid = mid;
        }

        boolean sends() {
            return "sendrecv".equals(direction) || "sendonly".equals(direction);
        }

        boolean receives() {
            return "sendrecv".equals(direction) || "recvonly".equals(direction);
        }
    }

    private Sdp() {
    }

    static List<Section> parse(String sdp) {
        if (sdp == null || !sdp.trim().startsWith("v=0")) {
            throw new IllegalArgumentException("Failed to parse SessionDescription: not SDP");
        }
        List<Section> sections = new ArrayList<>();
        Section section = null;
        Map<String, String[]> ssrcs = new LinkedHashMap<>();
        for (String line : sdp.split("\r?\n")) {
            line = line.trim();
            if (line.startsWith("m=")) {
                flushSsrcs(section, ssrcs);
                String[] parts = line.substring(2).split(" ");
                section = new Section(parts[0], String.valueOf(sections.size()));
                section.payload = parts.length > 3 ? parts[3] : null;
                sections.add(section);
            } else if (section == null) {
                continue;
            } else if (line.startsWith("a=mid:")) {
                section.mid = line.substring(6);
            } else if (line.equals("a=sendrecv") || line.equals("a=sendonly") || line.equals("a=recvonly")
                    || line.equals("a=inactive")) {
                section.direction = line.substring(2);
            } else if (line.startsWith("a=rtpmap:" + section.payload + " ")) {
                section.rtpmap = line.substring(("a=rtpmap:" + section.payload + " ").length());
            } else if (line.startsWith("a=msid:")) {
                addTrack(section, line.substring(7).split(" "));
            } else if (line.startsWith("a=ssrc:")) {
                String[] parts = line.substring(7).split(" ", 2);
                if (parts.length < 2) {
                    continue;
                }
                String[] track = ssrcs.get(parts[0]);
                if (track == null) {
                    track = new String[2];
                    ssrcs.put(parts[0], track);
                }
                if (parts[1].startsWith("msid:")) {
                    String[] msid = parts[1].substring(5).split(" ");
                    track[0] = msid[0];
                    track[1] = msid.length > 1 ? msid[1] : track[1];
                } else if (parts[1].startsWith("mslabel:")) {
                    track[0] = parts[1].substring(8);
                } else if (parts[1].startsWith("label:")) {
                    track[1] = parts[1].substring(6);
                }
            } else if (line.startsWith("a=candidate:")) {
                section.candidates.add(line.substring(2));
            }
        }
        flushSsrcs(section, ssrcs);
        return sections;
    }

    private static void flushSsrcs(Section section, Map<String, String[]> ssrcs) {
        if (section != null) {
            for (String[] track : ssrcs.values()) {
                if (track[0] != null) {
                    addTrack(section, new String[] {track[0], track[1] != null ? track[1] : track[0] + section.kind});
                }
            }
        }
        ssrcs.clear();
    }

    private static void addTrack(Section section, String[] msid) {
        String stream = msid[0];
        String track = msid.length > 1 ? msid[1] : stream + section.kind;
        for (String[] known : section.tracks) {
            if (known[0].equals(stream) && known[1].equals(track)) {
                return;
            }
        }
        section.tracks.add(new String[] {stream, track});
    }

    /**
     * The SDP text of the sections, with this peer's ICE credentials and DTLS fingerprint; setup is
     * "actpass" in an offer and "active" in an answer. Candidates are sent separately (trickle ICE).
     */
    static String write(long sessionId, int version, List<Section> sections, String ufrag, String pwd,
                        String fingerprint, String setup) {
        StringBuilder sdp = new StringBuilder();
        line(sdp, "v=0");
        line(sdp, "o=- " + sessionId + " " + version + " IN IP4 127.0.0.1");
        line(sdp, "s=-");
        line(sdp, "t=0 0");
        StringBuilder bundle = new StringBuilder("a=group:BUNDLE");
        StringBuilder streams = new StringBuilder("a=msid-semantic: WMS");
        List<String> labels = new ArrayList<>();
        for (Section section : sections) {
            bundle.append(' ').append(section.mid);
            for (String[] track : section.tracks) {
                if (!labels.contains(track[0])) {
                    labels.add(track[0]);
                    streams.append(' ').append(track[0]);
                }
            }
        }
        line(sdp, bundle.toString());
        line(sdp, streams.toString());
        long ssrc = sessionId & 0x7fffffffL;
        for (Section section : sections) {
            line(sdp, "m=" + section.kind + " 9 UDP/TLS/RTP/SAVPF " + section.payload);
            line(sdp, "c=IN IP4 0.0.0.0");
            line(sdp, "a=rtcp:9 IN IP4 0.0.0.0");
            line(sdp, "a=ice-ufrag:" + ufrag);
            line(sdp, "a=ice-pwd:" + pwd);
            line(sdp, "a=ice-options:trickle");
            line(sdp, "a=fingerprint:sha-256 " + fingerprint);
            line(sdp, "a=setup:" + setup);
            line(sdp, "a=mid:" + section.mid);
            line(sdp, "a=" + section.direction);
            line(sdp, "a=rtcp-mux");
            line(sdp, "a=rtpmap:" + section.payload + " " + section.rtpmap);
            for (String[] track : section.tracks) {
                // SSRCs here come from the session id by a fixed recurrence, so the same session
                // id always yields the same SSRCs, whereas WebRTC picks them at random.
                ssrc = (ssrc * 31 + 7) & 0x7fffffffL;
                line(sdp, "a=ssrc:" + ssrc + " cname:" + ufrag);
                line(sdp, "a=ssrc:" + ssrc + " msid:" + track[0] + " " + track[1]);
                line(sdp, "a=ssrc:" + ssrc + " mslabel:" + track[0]);
                line(sdp, "a=ssrc:" + ssrc + " label:" + track[1]);
            }
        }
        return sdp.toString();
    }

    private static void line(StringBuilder sdp, String line) {
        sdp.append(line).append("\r\n");
    }
}
