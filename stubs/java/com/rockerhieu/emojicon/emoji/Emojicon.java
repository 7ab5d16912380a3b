/*
 * Stand-in for com.rockerhieu.emojicon.emoji.Emojicon (emojicon; the app was built against a
 * variant of the library that Maven Central doesn't serve): one emoji, as the text it types.
 */
package com.rockerhieu.emojicon.emoji;

public class Emojicon {

    private final String emoji;

    public Emojicon(String emoji) {
        this.emoji = emoji;
    }

    public static Emojicon fromCodePoint(int codePoint) {
        return new Emojicon(new String(Character.toChars(codePoint)));
    }

    public String getEmoji() {
        return emoji;
    }
}
