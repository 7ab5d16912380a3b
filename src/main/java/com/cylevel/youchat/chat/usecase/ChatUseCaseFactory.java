/*
 * Wires chat and roster use cases to their collaborators and to the executor each one runs on.
 * Static methods build the delete interactor, message loader, picker and roster loaders, and
 * instance methods build contact lookup, referral, MUC removal, private chat delete and contact
 * tasks. The executors differ by use case. ThreadUtils background work, the primary handler and
 * the secondary handler are each wrapped as an Executor. Others use the socket client's execute
 * method or executor, or a new single-thread executor for each picker.
 */
package com.cylevel.youchat.chat.usecase;

import com.cylevel.youchat.App;
import com.cylevel.youchat.ServiceLocator;
import com.cylevel.youchat.api.http.ChatApiService;
import com.cylevel.youchat.api.http.MediaApi;
import com.cylevel.youchat.api.socket.SocketClient;
import com.cylevel.youchat.chat.add_contact.contacts.ContactListLoader;
import com.cylevel.youchat.chat.domain.delete.DeleteHandler;
import com.cylevel.youchat.chat.domain.delete.DeleteInteractor;
import com.cylevel.youchat.chat.domain.delete.LocalMessageStore;
import com.cylevel.youchat.chat.domain.delete.RemoteDeleter;
import com.cylevel.youchat.chat.usecase.messages.FetchReferralLinkTask;
import com.cylevel.youchat.chat.usecase.messages.LoadMessagesTask;
import com.cylevel.youchat.roster.task.ContactExistsTask;
import com.cylevel.youchat.roster.task.LoadContactsTask;
import com.cylevel.youchat.roster.task.MucRemoveTask;
import com.cylevel.youchat.roster.task.PrivateChatDeleteTask;
import com.cylevel.youchat.roster.task.TaskHolder;
import com.cylevel.youchat.realmthread.DefaultRealmThread;
import com.cylevel.youchat.realmthread.RealmThreads;
import com.cylevel.youchat.muc.MucProvider;
import com.cylevel.youchat.picker.items.loader.ItemsLoader;
import com.cylevel.youchat.roster.manager.RosterHolder;
import com.cylevel.youchat.roster.manager.RosterManager;
import com.cylevel.youchat.roster.data.loader.ContactRemover;
import com.cylevel.youchat.roster.data.loader.ContactsLoader;
import com.cylevel.youchat.roster.data.loader.FavouriteRepository;
import com.cylevel.youchat.util.ThreadUtils;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ChatUseCaseFactory {

    /**
     * Hands commands to ThreadUtils.runInBackground; used by createLoadContactsTask and
     * createContactExistsTask.
     */
    private static Executor backgroundExecutor = new Executor() {
        @Override
        public void execute(Runnable command) {
            ThreadUtils.runInBackground(command);
        }
    };

    /**
     * Posts commands to the App primary handler; the message sender and private chat delete
     * builders receive it.
     */
    private static Executor mainExecutor = new Executor() {
        @Override
        public void execute(Runnable command) {
            App.getPrimaryHandler().post(command);
        }
    };

    static {
        Executors.newSingleThreadExecutor();
    }

    public static DeleteInteractor createDeleteChatUseCase(LocalMessageStore localMessageStore, RemoteDeleter deleter) {
        // Delete work is posted to the secondary handler rather than the primary one.
        return DeleteInteractor.create(new DeleteHandler(localMessageStore, deleter), new Executor() {
            @Override
            public void execute(Runnable command) {
                App.getSecondaryHandler().post(command);
            }
        });
    }

    public static LoadMessagesTask createMessagesLoader(LoadMessagesTask.MessageStore store) {
        final SocketClient socketClient = ServiceLocator.getSocketClient();
        final MediaApi mediaApi = ServiceLocator.getHttpClient();
        // This local executor hides the static backgroundExecutor field; LoadMessagesTask runs its
        // work through socketClient.execute instead.
        Executor backgroundExecutor = new Executor() {
            @Override
            public void execute(Runnable command) {
                socketClient.execute(command);
            }
        };

        return new LoadMessagesTask(backgroundExecutor, mediaApi, store);
    }

    public static ItemsLoader createPicker(boolean includeSelf, boolean useMain) {
        // Stays null when useMain is false, and ItemsLoader then receives a null Realm thread.
        DefaultRealmThread realmThread = null;

        if (useMain) {
            realmThread = RealmThreads.getMainThread();
        }
        // Each call creates a new single-thread executor, so every picker gets its own worker
        // thread.
        return new ItemsLoader(
                Executors.newSingleThreadExecutor(),
                RosterHolder.getRoster(),
                includeSelf,
                realmThread);
    }

    /**
     * This method and the two after it each pass the socket client's executor and RosterHolder's
     * roster manager to their loader.
     */
    public static FavouriteRepository createAccountsLoader() {
        RosterManager manager = RosterHolder.getRosterManager();
        return new FavouriteRepository(
                ServiceLocator.getSocketClient().getExecutor(),
                manager
        );
    }

    public static ContactRemover createGroupsLoader() {
        RosterManager manager = RosterHolder.getRosterManager();
        return new ContactRemover(
                ServiceLocator.getSocketClient().getExecutor(),
                manager
        );
    }

    public static ContactsLoader createContactsLoader() {
        RosterManager manager = RosterHolder.getRosterManager();
        return new ContactsLoader(
                ServiceLocator.getSocketClient().getExecutor(),
                manager
        );
    }

    /**
     * Instance method, though it reads no instance state; callers need a ChatUseCaseFactory
     * object.
     */
    public ContactListLoader createAddContactUseCase() {
        ChatApiService chatApiService = ServiceLocator.getHttpRequestFactory();
        return new ContactListLoader(ServiceLocator.getSocketClient().getExecutor(), chatApiService);
    }

    public FetchReferralLinkTask createReferralUseCase() {
        ChatApiService chatApiService = ServiceLocator.getHttpRequestFactory();
        return new FetchReferralLinkTask(ServiceLocator.getSocketClient().getExecutor(), chatApiService);
    }


    /**
     * The builder receives the primary-handler executor, the TaskHolder singleton, the main Realm
     * thread and the MUC manager and repository.
     */
    public MucRemoveTask createMessageSender() {
        MucRemoveTask.Builder builder = new MucRemoveTask.Builder(mainExecutor, TaskHolder.getInstance());
        builder.withRealmExecutor(RealmThreads.getMainThread());
        builder.withMucRoomStore(MucProvider.getManager());
        builder.withMucRepository(MucProvider.getRepository());
        return builder.build();
    }

    /**
     * Built from the primary-handler executor, TaskHolder as chat store, the main Realm thread and
     * the HTTP request factory.
     */
    public PrivateChatDeleteTask createPrivateChatDeleteTask() {
        PrivateChatDeleteTask.Builder builder = new PrivateChatDeleteTask.Builder(mainExecutor);
        builder.withChatStore(TaskHolder.getInstance());
        builder.withRealmExecutor(RealmThreads.getMainThread());
        builder.withHttpApi(ServiceLocator.getHttpRequestFactory());
        return builder.build();
    }

    /**
     * backgroundExecutor here is the static ThreadUtils wrapper, not the socket-based one in
     * createMessagesLoader.
     */
    public LoadContactsTask createLoadContactsTask() {
        return new LoadContactsTask(backgroundExecutor, TaskHolder.getInstance(), RealmThreads.getMainThread());
    }

    public ContactExistsTask createContactExistsTask() {
        return new ContactExistsTask(backgroundExecutor, TaskHolder.getInstance(), RealmThreads.getMainThread());
    }
}
