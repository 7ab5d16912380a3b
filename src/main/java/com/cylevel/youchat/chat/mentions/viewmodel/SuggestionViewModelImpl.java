/*
 * Drives mention suggestions for a room's message composer. onTextChanged stores the text up to
 * the end of each edit. When the word ending there begins with "@", it posts the rest of that word
 * as the filter query. observeSuggestions feeds repository search results into the suggestions
 * LiveData, and serialize turns MentionSpans back into tags for sending. findMentionStart reads
 * the text stored by onTextChanged, so it needs at least one enabled text change first.
 */
package com.cylevel.youchat.chat.mentions.viewmodel;

import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.MutableLiveData;
import android.text.Editable;

import com.cylevel.youchat.chat.mentions.Mention;
import com.cylevel.youchat.chat.mentions.MentionSpan;
import com.cylevel.youchat.muc.MucMember;
import com.cylevel.youchat.muc.repository.MucRepository;

import java.util.List;

public class SuggestionViewModelImpl implements SuggestionViewModel {

    private String roomId;

    private MutableLiveData<List<MucMember>> suggestions = new MutableLiveData<>();
    private MutableLiveData<String> query = new MutableLiveData<>();
    private MucRepository repository;

    private String text;

    private boolean enabled = true;

    SuggestionViewModelImpl(String roomId, MucRepository repository) {
        this.roomId = roomId;
        this.repository = repository;
    }

    @Override
    public int findMentionStart(Mention mention, int startIndex, int cursorIndex) {
        String currentText = text.substring(0, cursorIndex);
        int start = currentText.lastIndexOf(" @");

        if (start != -1 || currentText.lastIndexOf("@") != 0) {
            return start + 1;
        }

        return 0;
    }

    @Override
    public LiveData<String> getFilterText() {
        return query;
    }

    @Override
    public String serialize(Editable spans) {
        // Works on a copy, so the caller's Editable keeps its spans. Each span's position is read
        // just before its own replacement, after earlier replacements have shifted the text. "hi
        // @Alice" with a span over 3..9 becomes "hi {{@alice},{@Alice}}".
        Editable text = Editable.Factory.getInstance().newEditable(spans);
        int length = text.length();
        MentionSpan[] mentions = text.getSpans(0, length, MentionSpan.class);
        for(MentionSpan mention: mentions){
            int start = text.getSpanStart(mention);
            int end = text.getSpanEnd(mention);
            text = text.replace(start, end, mention.getTag());
        }

        return text.toString();
    }

    @Override
    public void observeSuggestions(LifecycleOwner lifecycleOwner, String text) {
        // Each call subscribes a new observer to a fresh search. Null result lists are skipped.
        repository.searchMembers(roomId, text).observe(lifecycleOwner, new Observer<List<MucMember>>() {
            @Override
            public void onChanged(List<MucMember> mucMembers) {
                if (mucMembers == null) {
                    return;
                }

                suggestions.postValue(mucMembers);
            }
        });
    }

    /**
     * Add filter to a suggestion view model.
     * @param text input text after mention value.
     * @param startIndex start index of filter text.
     */
    public void updateFilter(String text, int startIndex) {
        // text is the word starting with "@": "@al" posts "al", and a lone "@" posts the empty
        // string.
        String nameString = text.length() == 1 ? "" : text.substring(1);
        query.postValue(nameString);
    }

    @Override
    public void setEnabled(boolean isEnabled) {
        this.enabled = isEnabled;
    }

    @Override
    public LiveData<List<MucMember>> getSuggestions() {
        return suggestions;
    }

    /**
     * Remove filter from a suggestion view model.
     */
    public void clearFilter() {
        query.postValue(null);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // While disabled, an edit updates neither the stored text nor the filter.
        if (!enabled) {
            return;
        }

        text = s.toString();

        if (s.length() == 0) {
            clearFilter();
            return;
        }

        text = s.toString();

        // start + count is where the inserted text ends. Everything after it is dropped, so only
        // the word that ends at the edit is examined.
        int textStartIndex = start + count;

        text = text.substring(0, textStartIndex);

        int startIndex = text.lastIndexOf(" ");
        // A trailing space clears the filter. This also covers an edit that ends at index 0, where
        // the text is empty and both sides are -1. With no space at all, startIndex becomes 0.
        if (startIndex == text.length() - 1) {
            clearFilter();
            return;
        } else  {
            startIndex = startIndex + 1;
        }
        char tagChar = text.charAt(startIndex);
        // For "hi @al" with start 5 and count 1, textStartIndex is 6 and the last space is at 2,
        // so the word is "@al", starting at 3.
        String filterText = text.substring(startIndex, textStartIndex);

        if (String.valueOf(tagChar).equals("@")) {

            updateFilter(filterText, startIndex);
        }

    }
}
