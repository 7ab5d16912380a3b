/*
 * Text favorite storing the message text as received, which may contain mention placeholders.
 * expandPlaceholders turns them into display names for showing, and the snapshot offers both
 * forms.
 */
package com.cylevel.youchat.favorites.domain.file;

import com.cylevel.youchat.chat.mentions.Mention;
import com.cylevel.youchat.favorites.domain.BaseFavorite;
import com.cylevel.youchat.favorites.domain.FavoriteSnapshot;

public class TextFavorite extends BaseFavorite {

    String text;


    private TextFavorite(String from, String text) {
        super(from);
        this.text = text;
    }

    static TextFavorite create(String from, String text) {
        return new TextFavorite(from, text);
    }

    // Replaces each "{{@...},{@...}}" mention placeholder with the mention's display name.
    final String expandPlaceholders(String chatText) {
        // A null text yields an empty string, and text without a complete placeholder comes back
        // unchanged.
        if (chatText == null) return "";
        // Example: in "Hi {{@a},{@b}}!" the begin index is 3, "},{@" is at 7 and the first "}}"
        // after it is at 12, so the placeholder is the 11 characters from index 3 to 13.
        int userDataBeginIndex = chatText.indexOf("{{@");
        int userDataEndIndex = chatText.indexOf("},{@");
        int userDataLastIndex = chatText.indexOf("}}", userDataEndIndex);
        if (userDataBeginIndex == -1 || userDataLastIndex == -1 || userDataEndIndex == -1 || userDataEndIndex <= userDataBeginIndex) {
            return chatText;
        }
        // The placeholder runs from "{{@" through the first "}}" after "},{@", with both closing braces
        // included.
        String userData = chatText.substring(userDataBeginIndex, userDataLastIndex + 2);
        Mention mention = Mention.parse(userData);
        // If Mention.parse rejects a placeholder, the text is returned as it stands and any later
        // placeholders stay unexpanded.
        if (mention == null) {
            return chatText;
        }
        // replace swaps every copy of this exact placeholder at once, and the recursion then
        // handles the next distinct one until none remains.
        chatText = chatText.replace(userData, mention.getDisplayName());
        return expandPlaceholders(chatText);
    }

    @Override
    public FavoriteSnapshot toSnapshot() {
        return new TextSnapshot(this);
    }
}
