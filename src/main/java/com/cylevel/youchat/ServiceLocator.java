package com.cylevel.youchat;

import com.cylevel.youchat.api.http.AccountRequests;
import com.cylevel.youchat.api.http.ChatApiService;
import com.cylevel.youchat.api.http.MediaApi;
import com.cylevel.youchat.api.http.RemoteTokenProvider;
import com.cylevel.youchat.api.http.TokenProvider;
import com.cylevel.youchat.api.socket.SocketClient;
import com.cylevel.youchat.chat.ChatRepository;
import com.cylevel.youchat.chat.ChatRepository2;
import com.cylevel.youchat.chat.ChatRepositoryImpl;
import com.cylevel.youchat.chat.XmppChatManager;
import com.cylevel.youchat.data.chat.MessageMapper;
import com.cylevel.youchat.dto.ServiceHolder;
import com.cylevel.youchat.deletion.scheduler.DeleteScheduler;
import com.cylevel.youchat.realmthread.DefaultRealmThread;
import com.cylevel.youchat.realmthread.RealmThreads;
import com.cylevel.youchat.callback.subscription.DefaultSubscriptionRegistry;
import com.cylevel.youchat.callback.subscription.SubscriptionRegistry;
import com.cylevel.youchat.update.LaunchHandler;
import com.cylevel.youchat.update.UpdateModule;
import com.cylevel.youchat.util.AppPreferences;

/**
 * Holds lazily created, process-wide instances. resetAll clears every one except the settings
 * store.
 */
public class ServiceLocator {

    // singleton instances
    private static MediaApi httpClient;
    private static ChatApiService httpRequestFactory;
    private static AccountRequests httpRequestSender;
    private static MessageMapper messageMapper;
    private static volatile ChatRepository2 chatService;
    private static SubscriptionRegistry syncManager;
    private static SocketClient socketClient;

    private static LaunchHandler settingsStore;
    /**
     * This lock guards only chat-service construction. The other getters and resetAll lock on the
     * class instead.
     */
    private static final Object serviceLock = new Object();

    /**
     * Returns the application http-client for network requests
     *
     * @return instance of http-client
     */
    public static synchronized MediaApi getHttpClient() {
        if (httpClient == null) httpClient = new MediaApi();
        return httpClient;
    }

    /**
     * Returns the application request factory instance
     *
     * @return instance of request factory
     */
    public static synchronized ChatApiService getHttpRequestFactory() {
        if (httpRequestFactory == null) httpRequestFactory = new ChatApiService();
        return httpRequestFactory;
    }

    /**
     * Returns the application request sender instance
     *
     * @return instance of request sender factory
     */
    public static synchronized AccountRequests getHttpRequestSender() {
        if(httpRequestSender == null) httpRequestSender = new AccountRequests();
        return httpRequestSender;
    }

    /**
     * Returns the application message mapper instance
     *
     * @return instance of message mapper
     */
    public static synchronized MessageMapper getMessageMapper() {
        if (messageMapper == null) messageMapper = new MessageMapper();
        return messageMapper;
    }

    /**
     * Returns the application chat service instance
     *
     * @return instance of chat service
     */
    public static ChatRepository2 getChatService() {
        if (chatService == null) {
            // The service is built from the main realm thread's repository, the delete scheduler
            // and the expired-message worker, and its session is set before it is returned.
            synchronized (serviceLock) {
                if (chatService != null) {
                    return chatService;
                }
                // create chat service
                DefaultRealmThread realmThread = RealmThreads.getMainThread();
                ChatRepositoryImpl chatRepository = new ChatRepositoryImpl(realmThread);
                DeleteScheduler deleteScheduler = ServiceHolder.getDeleteScheduler();
                com.cylevel.youchat.selfdelete.domain.worker.DeleteScheduler expiredMessageWorker = ServiceHolder.getExpiredMessageWorker();
                ChatRepository2 service = new ChatRepository(chatRepository, deleteScheduler, expiredMessageWorker);

                // set the chat manager instance
                service.setSession(XmppChatManager.create(null));
                chatService = service;
            }
        }
        return chatService;
    }

    /**
     * Returns the application subscription registry instance.
     *
     * @return instance of subscription registry
     */
    public static synchronized SubscriptionRegistry getSyncManager() {
        // The next call after resetAll creates a new registry.
        if (syncManager == null) syncManager = new DefaultSubscriptionRegistry();
        return syncManager;
    }

    /**
     * Returns the application socket client
     *
     * @return instance of socket client
     */
    public static synchronized SocketClient getSocketClient() {
        if (socketClient == null) socketClient = new SocketClient();
        return socketClient;
    }

    /**
     * Creates a new instance of access token provider
     *
     * @return instance of access token provider
     */
    public static synchronized TokenProvider createRequester() {
        // Unlike the getters, each call builds a new provider from the member id and access token
        // stored at that moment, so a changed token shows up on the next call.
        AppPreferences prefs = AppPreferences.getInstance();
        String prefPublicToken = prefs.getMemberId();
        String accessToken = prefs.getAccessToken();
        return new RemoteTokenProvider(prefPublicToken, accessToken, getHttpRequestSender());
    }

    /**
     * Returns the application settings-store instance
     *
     * @return instance of settings-store
     */
    public static synchronized LaunchHandler getSettingsStore() {
        if (settingsStore == null) settingsStore = UpdateModule.createLaunchHandler();
        return settingsStore;
    }

    /**
     * Resets the cached instances in the service locator, except the settings-store.
     */
    public static synchronized void resetAll() {
        httpClient = null;
        httpRequestFactory = null;
        httpRequestSender = null;
        syncManager = null;
        chatService = null;
        socketClient = null;
        messageMapper = null;
    }
}
