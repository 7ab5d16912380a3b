package com.cylevel.youchat.chat.mentions.viewmodel;

import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LiveData;
import android.text.Editable;

import com.cylevel.youchat.chat.mentions.Mention;
import com.cylevel.youchat.muc.MucMember;

import java.util.List;

/**
 * Follows the word being typed in a chat input and offers room members matching an "@" word.
 */
public interface SuggestionViewModel {

    /**
     * Returns the index where a new mention tag should start.
     *
     * @param startIndex    Start index of the current mention filter.
     * @param cursorIndex   Current text cursor position.
     * @return The index where a new mention tag should start.
     */
    int findMentionStart(Mention mention, int startIndex, int cursorIndex);

    /**
     * Returns the current filter text of the mention suggestion.
     *
     * @return The current filter text of the mention suggestion.
     */
    LiveData<String> getFilterText();

    /**
     * Returns the current member suggestions.
     *
     * @return The current member suggestions.
     */
    LiveData<List<MucMember>> getSuggestions();


    /**
     * Turns text-change handling on or off.
     */
    void setEnabled(boolean isEnabled);

    /**
     * Serialize editable to string. This is used to convert mention tag
     * items to string messages.
     *
     * @param spans span items included in editable.
     * @return the text with mention spans replaced by their tags.
     */
    String serialize(Editable spans);

    /**
     * Starts to observe mentions suggestions for user based on input text.
     */
    void observeSuggestions(LifecycleOwner lifecycleOwner, String text);

    /**
     * Arguments follow TextWatcher.onTextChanged: count characters at start replaced before old
     * ones.
     */
    void onTextChanged(CharSequence s, int start, int before, int count);
}
