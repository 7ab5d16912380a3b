/*
 * Builds a SuggestionViewModelImpl for one room, taking the member repository from MucProvider.
 */
package com.cylevel.youchat.chat.mentions.viewmodel;

import com.cylevel.youchat.muc.MucProvider;
import com.cylevel.youchat.muc.repository.MucRepository;

public class SuggestionViewModelFactory {

    public static SuggestionViewModelImpl create(String roomId) {
        MucRepository repository = MucProvider.getRepository();

        return new SuggestionViewModelImpl(roomId, repository);
    }
}
