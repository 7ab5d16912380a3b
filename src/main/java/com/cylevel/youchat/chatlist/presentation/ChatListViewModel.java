/*
 * Holds the chat list and delete errors for the chat list screen. loadChats observes the LiveData
 * returned by LoadContactsTask for a null argument and copies each non-null list into chats;
 * deleteChat runs ContactExistsTask with a chat id and reports a false result as
 * R.string.error_generic through errorMessage. Instances come from Factory, which passes the
 * LoadContactsTask to the constructor and sets the other two fields directly, so deleteChat relies
 * on the Factory having supplied chatActions.
 */
package com.cylevel.youchat.chatlist.presentation;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProvider;

import com.cylevel.youchat.R;
import com.cylevel.youchat.chats.list.ConversationItem;
import com.cylevel.youchat.chats.list.ConversationRepository;
import com.cylevel.youchat.roster.task.ContactExistsTask;
import com.cylevel.youchat.roster.task.LoadContactsTask;
import com.cylevel.youchat.util.SingleLiveEvent;

import java.util.List;

class ChatListViewModel extends ViewModel {

    private MutableLiveData<List<ConversationItem>> chats = new MutableLiveData<>();
    private LoadContactsTask chatRepository;
    private ConversationRepository userSession;
    /**
     * Carries string resource ids rather than message text.
     */
    private SingleLiveEvent<Integer> errorMessage = new SingleLiveEvent<>();
    private ContactExistsTask chatActions;

    public ChatListViewModel(LoadContactsTask chatRepository) {
        this.chatRepository = chatRepository;
    }

    public void loadChats(LifecycleOwner lifecycleOwner) {
        chatRepository.executeLiveData(null)
                .observe(lifecycleOwner, new Observer<List<ConversationItem>>() {
                    @Override
                    public void onChanged(List<ConversationItem> conversationItems) {
                        if (conversationItems == null) return;
                        // postValue hands the list to the main thread; if several lists arrive
                        // before it runs, observers see only the last.
                        chats.postValue(conversationItems);
                    }
                });
    }

    void deleteChat(LifecycleOwner lifecycleOwner, String id) {
        final LiveData<Boolean> result = chatActions.executeLiveData(id);
        result.observe(lifecycleOwner, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean success) {
                if (success == null) return;
                // only the first result is of interest
                result.removeObserver(this);
                if (!success) {
                    errorMessage.setValue(R.string.error_generic);
                }
            }
        });
    }

    public LiveData<Integer> getErrorMessage() {
        return errorMessage;
    }

    static class Factory implements ViewModelProvider.Factory {
        private LoadContactsTask repository;
        private ContactExistsTask chatActions;
        private ConversationRepository userSession;

        public Factory(ConversationRepository userSession, LoadContactsTask repository, ContactExistsTask chatActions) {
            super();
            this.repository = repository;
            this.chatActions = chatActions;
            this.userSession = userSession;
        }

        @Override
        public <T extends ViewModel> T create(Class<T> modelClass) {
            // modelClass is not consulted: every call returns a new ChatListViewModel cast to the
            // requested type.
            ChatListViewModel result = new ChatListViewModel(repository);
            result.chatActions = chatActions;
            result.userSession = userSession;
            //noinspection unchecked
            return (T)result;
        }
    }
}
