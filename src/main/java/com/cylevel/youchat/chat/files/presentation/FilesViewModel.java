/*
 * Holds the files screen state. openChat sets the chat id and builds the delete use case, and the
 * file list follows that id through switchMap to the FilesProvider. deleteFiles resets the file's
 * state and notifies the group or private chat store. It then either removes the file from disk
 * only or runs the delete use case, refreshing that store once the deletion finishes. openChat
 * must run before deleteFiles; without it the chat id is null and deleteFiles returns a LiveData
 * that never emits.
 */
package com.cylevel.youchat.chat.files.presentation;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.Transformations;
import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProvider;

import android.arch.core.util.Function;

import com.cylevel.youchat.ServiceLocator;
import com.cylevel.youchat.chat.data.local.FileState;
import com.cylevel.youchat.chat.delete.DeleteFacade;
import com.cylevel.youchat.chat.delete.Result;
import com.cylevel.youchat.chat.session.ChatProvider;
import com.cylevel.youchat.chat.domain.delete.DeleteInteractor;
import com.cylevel.youchat.chat.domain.delete.DeleteType;
import com.cylevel.youchat.chat.usecase.ChatUseCaseFactory;
import com.cylevel.youchat.data.chat.FileAttachment;
import com.cylevel.youchat.data.chat.FileMessage;
import com.cylevel.youchat.muc.MucProvider;
import com.cylevel.youchat.util.AppPreferences;
import com.cylevel.youchat.util.FileUtils;

import java.util.List;

public class FilesViewModel extends ViewModel {

    private FilesProvider filesProvider;
    private DeleteInteractor deleteUseCase;

    private MutableLiveData<String> chatIdInput = new MutableLiveData<>();
    /**
     * Each new chat id swaps to a fresh LiveData from the provider. filesProvider is read only
     * when an id arrives, so the Factory can set it after construction.
     */
    private LiveData<List<FileAttachment>> files = Transformations.switchMap(chatIdInput, new Function<String, LiveData<List<FileAttachment>>>() {
        @Override
        public LiveData<List<FileAttachment>> apply(String input) {
            return filesProvider.loadFiles(input);
        }
    });

    /**
     * An empty recipient means the message's own recipient is used. local deletes only the stored
     * file instead of running the delete use case.
     */
    public LiveData<com.cylevel.youchat.chat.delete.Result<Void>> deleteFiles(final FileMessage fileMessage,
                                                                                 final boolean forEveryone,
                                                                                 String recipient,
                                                                                 final boolean local) {
        String chatId = chatIdInput.getValue();
        if (chatId == null) {
            return new MutableLiveData<>(); // never load
        }
        if ("".equals(recipient)) {
            recipient = fileMessage.getRecipient();
        }
        // An empty chat id lists files from every chat, so the chat id and the delete use case
        // come from the message's own thread.
        if ("".equals(chatIdInput.getValue())) {
            chatId = fileMessage.getThreadId();
            deleteUseCase = createDeleteUseCase(chatId, recipient);
        }

        // A chat counts as a group when its id contains this substring.
        final boolean isGroup = chatId.contains("conference.youchat");
        String myRecipientJid = AppPreferences.getInstance().getUserKey();
        // For a private delete, the own user key is passed here when deleting for everyone and the
        // recipient otherwise; the execute call below gets the opposite pairing.
        final DeleteType deleteType = isGroup ? DeleteType.GROUP : DeleteType.privateFor(forEveryone, forEveryone ? myRecipientJid : recipient);
        // The content is reset to IDLE and passed to the group repository or chat service as an
        // event before any deletion happens.
        fileMessage.getContent().setState(FileState.IDLE);
        if (isGroup) {
            MucProvider.getRepository().onEventReceived(fileMessage.getContent());
        } else {
            ServiceLocator.getChatService().onEventReceived(fileMessage.getContent());
        }
        if (local) {
            // Local delete: only the file on disk is removed
            FileUtils.deleteFileSafely(fileMessage.getContent().getPath());
            MutableLiveData<com.cylevel.youchat.chat.delete.Result<Void>> liveData = new MutableLiveData<>();
            // Success with a null payload is posted right away; no delete use case runs on this
            // path.
            liveData.postValue(new com.cylevel.youchat.chat.delete.Result<>(null));
            if (isGroup) {
                MucProvider.getRepository().onChatsChanged(null);
            } else {
                ServiceLocator.getChatService().storeRoomMessages(null);
            }
            return liveData;
        }
        final LiveData<com.cylevel.youchat.chat.delete.Result<Void>> deleteResult = deleteUseCase.execute(fileMessage, deleteType, forEveryone ? recipient : myRecipientJid);
        // Waits for the first non-null result, refreshes the chat store, then removes itself so
        // the forever observer is not kept alive; the caller receives the same LiveData.
        deleteResult.observeForever(new Observer<com.cylevel.youchat.chat.delete.Result<Void>>() {
            @Override
            public void onChanged(com.cylevel.youchat.chat.delete.Result<Void> result) {
                if (result == null) return;

                if (isGroup) {
                    MucProvider.getRepository().onChatsChanged(null);
                } else {
                    ServiceLocator.getChatService().storeRoomMessages(null);
                }
                deleteResult.removeObserver(this);
            }
        });
        return deleteResult;
    }

    /**
     * Builds the chat's DeleteFacade and passes it as both arguments of the use case factory.
     */
    DeleteInteractor createDeleteUseCase(String chatId, String userJid) {
        DeleteFacade deleteFacade = ChatProvider.getInstance().buildChat(chatId, userJid);
        return ChatUseCaseFactory.createDeleteChatUseCase(deleteFacade, deleteFacade);
    }

    public LiveData<List<FileAttachment>> getFiles() {
        return files;
    }

    public void openChat(String chatId, String userJid) {
        deleteUseCase = createDeleteUseCase(chatId, userJid);
        chatIdInput.setValue(chatId);
    }

    /**
     * Creates the view model through its no-argument constructor and then injects the provider.
     * The unchecked cast assumes FilesViewModel is the class requested.
     */
    static class Factory implements ViewModelProvider.Factory {
        private FilesProvider filesProvider;

        public Factory(FilesProvider filesProvider) {
            this.filesProvider = filesProvider;
        }

        @Override
        public <T extends ViewModel> T create(Class<T> modelClass) {
            FilesViewModel filesViewModel = new FilesViewModel();
            filesViewModel.filesProvider = filesProvider;
            return (T) filesViewModel;
        }
    }
}
