/*
 * Read-only event value, created only through the package-private factories, which set a kind of
 * JOIN, LEAVE or OVERFLOW and, for join and leave, a jid and text.
 */
package com.cylevel.youchat.chat.events;

public class ChatEvent {

    public static final int JOIN = 1;
    public static final int OVERFLOW = 2;
    public static final int LEAVE = 3;

    public int getKind() {
        return kind;
    }

    private int kind;
    private String jid;
    private String text;


    public String getJid() {
        return jid;
    }

    public String getText() {
        return text;
    }



    /**
     * The private constructor forces creation through the factories, each of which sets a kind.
     */
    private ChatEvent() {

    }

    static ChatEvent ofLeave(String jid, String formattedText) {
        ChatEvent result = new ChatEvent();
        result.kind = LEAVE;
        result.jid = jid;
        result.text = formattedText;
        return result;
    }

    static ChatEvent ofJoin(String jid, String formattedText) {
        ChatEvent result = new ChatEvent();
        result.kind = JOIN;
        result.jid = jid;
        result.text = formattedText;
        return result;
    }

    /**
     * Overflow events carry no jid or text, so both getters return null for them.
     */
    static ChatEvent ofOverflow() {
        ChatEvent result = new ChatEvent();
        result.kind = OVERFLOW;
        return result;
    }
}
