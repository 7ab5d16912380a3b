/*
 * Narrows a list of user ids to those whose contact name contains the filter text, ignoring case,
 * as a BackgroundLiveTask built on the given executor.
 */
package com.cylevel.youchat.groupcall.domain.search;

import android.util.Pair;

import com.cylevel.youchat.muc.BackgroundLiveTask;
import com.cylevel.youchat.vcard2.VCardRepository;
import com.cylevel.youchat.vcard2.VCardRepositoryProvider;
import com.cylevel.youchat.vcard2.model.Contact;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class FilterUsersTask extends BackgroundLiveTask<List<String>, Pair<List<String>, String>> {

    public FilterUsersTask(Executor executor) {
        super(executor);
    }

    @Override
    protected List<String> compute(Pair<List<String>, String> filterParameter) {
        List<String> users = filterParameter.first;
        String filter = filterParameter.second;

        List<String> filtered = new ArrayList<>();
        VCardRepository vCardRepository = VCardRepositoryProvider.getRepository();
        // Users with no contact or no name are dropped. For example, the filter "an" keeps a user
        // named "Anna" because "anna" contains "an". An empty filter keeps every user that has a
        // name.
        for (String user: users) {
            Contact vCard = vCardRepository.fetch(user);
            if (vCard != null && vCard.getName() != null)
                if (vCard.getName().toLowerCase().contains(filter.toLowerCase()))
                    filtered.add(user);
        }

        return filtered;
    }
}
