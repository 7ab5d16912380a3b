/*
 * Hosts the main menu and routes the menu view model's navigation events to a destination. On
 * layouts with a detail container, it swaps tagged fragments into that pane. On other layouts, it
 * starts separate activities. Static factory methods build launch intents, and onCreate and
 * onNewIntent read their extras, act on them and mostly remove them, so a chat, call, group call,
 * step game or contacts screen opens once. currentFragmentTag names the pane's current fragment
 * and is saved and restored across recreation. Contact sharing goes through the picker result, and
 * startup checks run after launch extras and may finish the activity.
 */
package com.cylevel.youchat.chat;

import android.app.Activity;
import android.app.ProgressDialog;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;

import com.cylevel.youchat.App;
import com.cylevel.youchat.R;
import com.cylevel.youchat.ServiceLocator;
import com.cylevel.youchat.api.xmpp.packet.extensions.ContactInfo;
import com.cylevel.youchat.base.BaseActivity;
import com.cylevel.youchat.callback.ResultCallback;
import com.cylevel.youchat.calls.service.CallSession;
import com.cylevel.youchat.calls.service.RingingStateReceiver;
import com.cylevel.youchat.calls.ui.call.CallActivity;
import com.cylevel.youchat.calls.ui.history.details.CallDetailsActivity;
import com.cylevel.youchat.calls.ui.history.details.TabletCallDetailsFragment;
import com.cylevel.youchat.chat.add_contact.MobileContactsActivity;
import com.cylevel.youchat.chat.datasource.ChatSourceFactory;
import com.cylevel.youchat.chat.delete.DeleteFacade;
import com.cylevel.youchat.chat.session.ChatManager;
import com.cylevel.youchat.chat.session.ChatProvider;
import com.cylevel.youchat.chat.domain.delete.DeleteInteractor;
import com.cylevel.youchat.chat.files.FilesActivity;
import com.cylevel.youchat.chat.files.presentation.FilesFragment;
import com.cylevel.youchat.chat.fragment.MeFragment;
import com.cylevel.youchat.chat.fragment.MeSettingsFragment;
import com.cylevel.youchat.chat.service.ChatService;
import com.cylevel.youchat.chat.stickers.MyStickersActivity;
import com.cylevel.youchat.chat.stickers.StickersUpdater;
import com.cylevel.youchat.chat.usecase.ChatUseCaseFactory;
import com.cylevel.youchat.chats.list.ConversationItem;
import com.cylevel.youchat.roster.task.MucRemoveTask;
import com.cylevel.youchat.data.chat.ChatMessage;
import com.cylevel.youchat.data.chat.ContactCardMessage;
import com.cylevel.youchat.domain.Result;
import com.cylevel.youchat.emptystate.EmptyStateFragment;
import com.cylevel.youchat.favorites.view.FavoritesActivity;
import com.cylevel.youchat.favorites.view.FavoritesTabsFragment;
import com.cylevel.youchat.groupcall.GroupCallAction;
import com.cylevel.youchat.groupcall.GroupCallBaseActivity;
import com.cylevel.youchat.groupcall.domain.GroupCall;
import com.cylevel.youchat.groupcall.session.GroupCallProvider;
import com.cylevel.youchat.keepalive.KeepAliveChatActivity;
import com.cylevel.youchat.message.Conversation;
import com.cylevel.youchat.realmthread.RealmConsumer;
import com.cylevel.youchat.realmthread.RealmThreads;
import com.cylevel.youchat.messages.paging.ChatSessionApi;
import com.cylevel.youchat.messages.paging.MessageFacade;
import com.cylevel.youchat.messages.paging.MessagePager;
import com.cylevel.youchat.messages.paging.PagerFactory;
import com.cylevel.youchat.messages.paging.WorkerProvider;
import com.cylevel.youchat.messenger.domain.workers.StickerDownloadPipelineItem;
import com.cylevel.youchat.muc.MucActivity;
import com.cylevel.youchat.muc.MucChatPresenter;
import com.cylevel.youchat.muc.MucProvider;
import com.cylevel.youchat.muc.repository.MucRepository;
import com.cylevel.youchat.muc.view.MucFragment;
import com.cylevel.youchat.picker.PickerMode;
import com.cylevel.youchat.picker.view.PickerActivity;
import com.cylevel.youchat.privacy.PrivacyListFragment;
import com.cylevel.youchat.privacy.PrivacyListsActivity;
import com.cylevel.youchat.privacy.PrivacyProvider;
import com.cylevel.youchat.realm.util.RealmUtil;
import com.cylevel.youchat.roster.RosterContact;
import com.cylevel.youchat.serviceslinks.ServicesLinksActivity;
import com.cylevel.youchat.serviceslinks.ui.ServicesListFragment;
import com.cylevel.youchat.shoppro.ShopProActivity;
import com.cylevel.youchat.stepclub.GameClock;
import com.cylevel.youchat.stepclub.StepClubDependencies;
import com.cylevel.youchat.stepclub.StepsClubActivity;
import com.cylevel.youchat.support.model.TicketManager;
import com.cylevel.youchat.support.view.TicketsList.TicketListActivity;
import com.cylevel.youchat.util.AppLog;
import com.cylevel.youchat.util.AppPreferences;
import com.cylevel.youchat.util.DateUtil;
import com.cylevel.youchat.util.DownloadUtils;
import com.cylevel.youchat.util.SingleLiveEvent;
import com.cylevel.youchat.util.StartupRouter;
import com.cylevel.youchat.util.StringUtils;
import com.cylevel.youchat.util.ThreadUtils;
import com.cylevel.youchat.util.analytics.AnalyticsTracker;
import com.cylevel.youchat.vcard2.model.Contact;

import io.realm.Realm;
import io.realm.RealmQuery;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * MainChat is multi pane layout with TabletMainMenuFragment as the base view
 */
public class MainChatActivity extends BaseActivity
        implements RingingStateReceiver.RingingListener {
    /**
     * Log tag used only by the download progress poller at the end of the class.
     */
    private static final String TAG = MainChatActivity.class.getSimpleName();

    /**
     * Holds a menu page index that onCreate pushes into openPageData. A missing value is read as
     * -1, which means no page change. Page 1 together with EXTRA_CALL_HISTORY_USERNAME also opens
     * call details on wide layouts.
     */
    private static final String EXTRA_OPEN_PAGE = "extra.open_page";
    private static final String EXTRA_CALL_HISTORY_USERNAME = "extra.call.history.username";
    /**
     * Holds a conversation jid or username. onCreate picks a room or a private chat by whether the
     * value contains the conference domain, then removes the extra so it is not acted on again.
     */
    private static final String EXTRA_OPEN_CHAT_JID = "extra.open_chat.username";
    // use sid.
    private static final String EXTRA_OPEN_CHAT_SID = "extra.open_chat.sid";

    // use chatId.
    private static final String EXTRA_OPEN_CHAT_ID = "extra.open_chat.id";

    /**
     * The presence of this extra requests the mobile contacts screen, even when its value is an
     * empty string. The string itself is passed on to MobileContactsActivity.
     */
    private static final String EXTRA_OPEN_MOBILE_CONTACTS = "extra.open_mobile_contacts";
    /**
     * Marker extra. Only whether its value is empty is tested, so any non-empty value requests
     * that the group call screen be reopened.
     */
    private static final String EXTRA_OPEN_GROUP_CALL_ID = "extra.open.groupcall";
    /**
     * Marker for an incoming group call. Only a non-null value is checked before all of the
     * intent's extras are forwarded to GroupCallBaseActivity.
     */
    private static final String EXTRA_TAP_GROUP_CALL_ID = "extra.start.groupcall";
    /**
     * Step game id. Null and empty values are both ignored by onCreate and onNewIntent.
     */
    private static final String EXTRA_OPEN_STEP_GAME_ID = "extra.open.stepgame";
    /**
     * Request code that onActivityResult matches before it handles picked contacts. Results with
     * any other code go only to the superclass.
     */
    private static final int PICK_REQUEST_CODE = 7;

    private ProgressDialog progressDialog;
    /**
     * A value of -1 means no download is being tracked yet. progressUpdater polls the download
     * with this id.
     */
    private long progressId = -1;
    /**
     * Created in a field initializer while the activity is constructed on the main thread, so
     * progressUpdater runs on the UI thread.
     */
    private Handler handler = new Handler();

    /**
     * Static, so it survives activity recreation and resets only when the process restarts.
     * initPushService uses it to report step sensor availability once per process.
     */
    private static boolean sStartupInitDone = false;

    /**
     * Non-null only while a receiver is registered. onPause unregisters it and sets it back to
     * null, so the same receiver is not unregistered twice.
     */
    private BroadcastReceiver broadcastReceiver;

    // Android Chathead / callservice
    private boolean isServiceBound = false;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected. onDestroy unbinds only while
     * it is non-null.
     */
    private ChatService chatService;
    /**
     * Delivers ringing events to onRinging. It is registered when the chat service connects and
     * unregistered on disconnect and in onDestroy.
     */
    private RingingStateReceiver callController = new RingingStateReceiver();
    /**
     * Built as a type prefix plus an id, for example "PrivateChat" + "u1" gives "PrivateChatu1".
     * It starts as an empty string rather than null because onNewIntent calls contains on it.
     */
    private String currentFragmentTag = "";
    /**
     * Obtained in onCreate. Each LiveData it exposes is one kind of navigation event from the
     * menu.
     */
    private MainMenuViewModel mainMenuViewModel;
    /**
     * Declared as MutableLiveData but created as a SingleLiveEvent. This activity sets 0 after
     * opening a chat or sharing to several chats, sets 1 after opening a call, and sets the page
     * passed in the launch intent.
     */
    private android.arch.lifecycle.MutableLiveData<Integer> openPageData = new SingleLiveEvent<>();
    /**
     * Set by pickContactToShare and sent to every chat the picker returns. It is not cleared after
     * sharing, so a later picker result reuses it.
     */
    private Contact pendingShareContact;

    /**
     * Plain intent with no extras or flags; every other factory here starts from it.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, MainChatActivity.class);
    }

    /**
     * True while the group call service reports a current call. onCreate uses it to allow a launch
     * from recents to reopen the group call screen.
     */
    private boolean isGroupCallActive() {
        return GroupCallProvider.getCallService().getCall() != null;
    }

    /**
     * Delegates with a null username, so only the page extra can be set.
     */
    public static Intent createIntentForPage(Context context, int openPage) {
        return createIntentForPageAndUser(context, openPage, null);
    }

    /**
     * With openPage -1, no extras are added at all. The username is stored only when a page is
     * given. Example: (context, 1, "u1") stores page 1 and username "u1", which onCreate turns
     * into a call details pane on wide layouts.
     */
    public static Intent createIntentForPageAndUser(Context context, int openPage, String user) {
        Intent activityIntent = createIntent(context);
        if (openPage != -1) {
            activityIntent.putExtra(EXTRA_OPEN_PAGE, openPage);
            if (user != null) {
                activityIntent.putExtra(EXTRA_CALL_HISTORY_USERNAME, user);
            }
        }
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return activityIntent;
    }

    /**
     * Targets GroupCallBaseActivity directly rather than this activity. It copies the call's
     * participants, local jid and call id under the keys that activity reads, with the OPEN action
     * name.
     */
    public static Intent createGroupCallIntent(Context context, GroupCall groupCall) {
        Intent intent = new Intent(context, GroupCallBaseActivity.class);
        intent.putStringArrayListExtra("users", new ArrayList<String>(groupCall.getParticipants()));
        intent.putExtra("groupId", groupCall.getLocalJid());
        intent.putExtra("action", GroupCallAction.OPEN.name());
        intent.putExtra("sessionId", groupCall.getCallId());
        // The value only has to be non-empty for the open-marker test to pass.
        intent.putExtra(EXTRA_OPEN_GROUP_CALL_ID, "abc");
        // NEW_TASK allows the intent to be started from a non-activity context.
        // EXCLUDE_FROM_RECENTS keeps the resulting task out of the recents list.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        return intent;
    }

    /**
     * The sid names a call session that onCreate looks up before opening CallActivity. addFlags
     * combines all three flags, and NEW_TASK lets callers outside an activity start it.
     */
    public static Intent createChatSidIntent(Context context, String sid) {
        Intent intent = createIntent(context);
        intent.putExtra(MainChatActivity.EXTRA_OPEN_CHAT_SID, sid);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Builds the intent for an incoming group call.
     */
    public static Intent createReceiveGroupCallIntent(
            String group,
            List<String> participantIds /* jids */,
            String joinKey,
            String sessionId,
            Context context) {
        // The marker makes onCreate and onNewIntent forward every extra to GroupCallBaseActivity
        // instead of handling them here.
        Intent intent = createIntent(context);
        intent.putExtra(EXTRA_TAP_GROUP_CALL_ID, "yes");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        // Participants are reduced to their localparts. Example: "u1@host/res" becomes "u1".
        ArrayList<String> workJids = new ArrayList<>();
        for (String string : participantIds) {
            workJids.add(org.jxmpp.util.XmppStringUtils.parseLocalpart(string));
        }

        intent.putStringArrayListExtra("users", workJids);
        intent.putExtra("groupId", org.jxmpp.util.XmppStringUtils.parseBareJid(group));

        intent.putExtra("joinKey", joinKey);
        intent.putExtra("action", GroupCallAction.RECEIVE.name());
        intent.putExtra("sessionId", sessionId);
        intent.putExtra("initiator", org.jxmpp.util.XmppStringUtils.parseResource(group));

        return intent;
    }

    /**
     * A null chatId produces an intent with no extras. setFlags followed by addFlags leaves both
     * SINGLE_TOP and CLEAR_TOP set, so a running instance on top receives the id through
     * onNewIntent.
     */
    public static Intent createChatIdIntent(Context context, String chatId) {
        Intent intent = createIntent(context);
        if (chatId != null) {
            intent.putExtra(EXTRA_OPEN_CHAT_ID, chatId);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    public static Intent createMobileContactsIntent(Context context, String contacts) {
        Intent intent = createIntent(context);
        // A null list is stored as "" so that the extra is still present; onCreate only checks it
        // for non-null before opening contacts.
        intent.putExtra(EXTRA_OPEN_MOBILE_CONTACTS, contacts == null ? "" : contacts);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * Without a chat id, it falls back to the messages page, index 0.
     */
    public static Intent createChatIdOrMessagesIntent(Context context, String chatId) {
        Intent intent = createIntent(context);
        if (chatId != null) {
            intent.putExtra(EXTRA_OPEN_CHAT_ID, chatId);
        } else {
            intent.putExtra(EXTRA_OPEN_PAGE, 0);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * Same fallback as createChatIdOrMessagesIntent, but the value goes in the username extra,
     * which onCreate handles before the chat id extra.
     */
    public static Intent createChatUsernameIntent(Context context, String username) {
        Intent intent = createIntent(context);
        if (username != null) {
            intent.putExtra(EXTRA_OPEN_CHAT_JID, username);
        } else {
            intent.putExtra(EXTRA_OPEN_PAGE, 0);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * Only SINGLE_TOP is set. A null id adds no extra, and empty ids are ignored when the intent
     * is read.
     */
    public static Intent createStepGameIntent(Context context, String stepGameId) {
        Intent intent = createIntent(context);
        if (stepGameId != null) {
            intent.putExtra(EXTRA_OPEN_STEP_GAME_ID, stepGameId);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    /**
     * Records its tag, so the empty state is what a later save restores. It is used on a fresh
     * wide layout and after a chat, favorites or contact pane is removed or blocked.
     */
    private void showEmptyFragment() {
        currentFragmentTag = "EmptyFragment";
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(currentFragmentTag);
        // An existing empty fragment with isVisible() false goes through remove() and is rebuilt. One with isVisible()
        // true is kept.
        if (fragment != null && !fragment.isVisible()) {
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.remove(fragment);
            transaction.commit();
            fragment = null;
        }
        if (fragment == null) {
            EmptyStateFragment emptyFragment = EmptyStateFragment.newInstance();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.replace(R.id.detailContainer, emptyFragment, currentFragmentTag);
            transaction.commit();
        }
    }

    /**
     * True when the system relaunched the task from the recents list. onCreate then skips
     * reopening the mobile contacts screen.
     */
    private boolean isLaunchedFromHistory() {
        return (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;
    }

    /**
     * The layout inflated in onCreate decides this, and each caller asks again instead of caching
     * the answer.
     */
    private boolean hasDetailContainer() {
        // This is a tablet.
        return findViewById(R.id.detailContainer) != null;
    }

    /**
     * Sent on every onStart to local listeners only. The broadcast carries no extras.
     */
    private void sendActivityStartedBroadcast() {
        Intent intent = new Intent("main_activity.started");
        LocalBroadcastManager.getInstance(App.getAppContext()).sendBroadcast(intent);
    }

    /**
     * The step service is fetched on every onCreate, but its availability goes to analytics only
     * the first time in a process, guarded by the static flag.
     */
    private void initPushService() {
        GameClock stepService = StepClubDependencies.getStepService(this);
        if (!sStartupInitDone) {
            AnalyticsTracker.getInstance(this).trackStepSensor(stepService.isAvailable(this));
            sStartupInitDone = true;
        }
    }

    /**
     * Builds a room pane. It creates a message pager over the room, using the jid for both ids and
     * the room flag true, plus a delete use case and a remover, and wires them into a
     * MucChatPresenter with a new fragment. The presenter is not stored here. The tag "Muc" + jid
     * matches the tag that showChatFragment and showFavoritesFragment look up.
     */
    private void showMucFragment(Context context, String conversationJid, FragmentManager fm) {
        MucRepository mucRepository = MucProvider.getRepository();
        MessagePager mucDataSource = ChatSourceFactory.createChatSource(conversationJid, conversationJid, true);
        MucFragment fragment = MucFragment.newInstance();
        DeleteInteractor deleteChatInteractor = buildChatUseCase(conversationJid);

        MucRemoveTask removeTask = new ChatUseCaseFactory().createMessageSender();
        new MucChatPresenter(context, conversationJid, fragment,
                mucRepository, deleteChatInteractor, mucDataSource, removeTask);
        fragment.setTablet(false);
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.detailContainer, fragment, "Muc" + conversationJid);
        transaction.commit();

    }

    /**
     * Builds a private chat pane. The id may be a username or a jid. resolveJid turns it into the
     * jid used for the pager and the session, while the original id goes to the presenter and into
     * the tag "PrivateChat" + id, which is the tag showChatFragment and showFavoritesFragment
     * search for.
     */
    private void showPrivateChatFragment(Context context, String conversationJid, FragmentManager fm) {
        ChatRepository2 chatRepository = ServiceLocator.getChatService();
        DeleteInteractor deleteChatInteractor = buildChatUseCaseWithResolver(conversationJid, chatRepository);
        String jid = (chatRepository.resolveJid(conversationJid));
        MessagePager source = ChatSourceFactory.createChatSource(jid, conversationJid, false);
        ChatSessionApi sessionApi = PagerFactory.create(context, chatRepository.resolveJid(conversationJid), conversationJid, source);
        MessageFacade messageFacade = PagerFactory.createSession(jid, conversationJid, source);
        PrivateChatFragment fragment = PrivateChatFragment.newInstance();
        new ChatPresenterImpl(context, conversationJid, fragment, chatRepository, deleteChatInteractor, sessionApi, messageFacade, source);
        fragment.setHomeButtonEnabled(false);
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.detailContainer, fragment, "PrivateChat" + conversationJid);
        transaction.commit();
    }

    /**
     * Runs the referral use case and applies its first non-null result. Null values are skipped
     * and the observer stays attached. After the first real value, the observer removes itself, so
     * later emissions are ignored. The observer is also bound to this activity's lifecycle.
     */
    private void showFragmentWhenReady(final TabletMainMenuFragment mainMenu) {
        final LiveData<Result<Boolean>> result =
                new ChatUseCaseFactory().createReferralUseCase().executeLiveData(null);
        result.observe(this, new Observer<Result<Boolean>>() {
            @Override
            public void onChanged(Result<Boolean> value) {
                if (value == null) {
                    return;
                }
                // observe once
                result.removeObserver(this);
                if (value.getData()) {
                    applyFragmentState(mainMenu, true);
                } else {
                    applyFragmentState(mainMenu, false);
                }
            }
        });
    }

    /**
     * Posts to the main thread and looks up the fragment registered under the menu's tag for index
     * 3. It toggles the referrer link only if that fragment is a MeFragment; a missing fragment or
     * another type is left alone.
     */
    private void applyFragmentState(
            final TabletMainMenuFragment mainMenu,
            final boolean isReferralSet) {
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                FragmentManager fragmentManager = getSupportFragmentManager();
                Fragment fragment = fragmentManager.findFragmentByTag(mainMenu.getFragmentTag(3));
                if (fragment instanceof MeFragment) {
                    ((MeFragment) fragment).setReferrerLinkVisible(isReferralSet);
                }
            }
        });
    }

    private boolean isMucJid(final String possibleJid) {
        return possibleJid.endsWith("conference.youchat");
    }

    private boolean isMucChat(String conversationJidOrUsername) {
        return conversationJidOrUsername.contains("conference.youchat");
    }

    /**
     * Refreshes the support flag at most once per calendar day. When the last check was not today,
     * the ticket cache answers through a callback that stores today's date and the flag and
     * updates the menu. Otherwise, the cached flag is pushed to the ticket cache and the menu
     * right away. It then queues sticker work on the privacy realm thread and may start the
     * referral check.
     */
    private void initSupportAndSync(final TabletMainMenuFragment mainMenu) {
        if (!DateUtil.isSameDay(AppPreferences.getInstance().getLastMemberCheck(), new Date())) {
            TicketManager.getCache().setEnabledCallback(new ResultCallback<Boolean>() {
                @Override
                public void onResult(Boolean result) {
                    AppPreferences settings = AppPreferences.getInstance();
                    settings.setLastMemberCheck(new Date());
                    settings.setSupportEnabled(result);
                    mainMenu.setKeyboardShown(result);
                }
            });
        } else {
            boolean isMember = AppPreferences.getInstance().isSupportEnabled();
            TicketManager.getCache().setEnabled(isMember);
            mainMenu.setKeyboardShown(isMember);
        }
        AppPreferences.getInstance().isContactsShowInviteFriends();
        // The sticker download is queued only when the default-download preference is set and the
        // realm handed to the consumer is still open.
        RealmThreads.getPrivacyThread().postAsync(new RealmConsumer() {
            @Override
            public void accept(Realm realm) {
                if (!AppPreferences.getInstance().isStickersDownloadDefault()) {
                    return;
                }
                if (!realm.isClosed()) {
                    StickerDownloadPipelineItem pipelineItem = StickerDownloadPipelineItem.create();
                    WorkerProvider.getMessageWorker().enqueue(pipelineItem);
                }
            }
        });

        showFragmentIfSet(mainMenu);
    }

    /**
     * The referral use case runs only when no referrer code is stored. With a stored code, the Me
     * fragment's link is not touched here.
     */
    private void showFragmentIfSet(TabletMainMenuFragment mainMenu) {
        if (StringUtils.isEmpty(AppPreferences.getInstance().getReferrerCode())) {
            showFragmentWhenReady(mainMenu);
        }
    }

    /**
     * For rooms, the same id serves as both jid and conversation id, and the single DeleteFacade
     * fills both roles of the delete use case.
     */
    private DeleteInteractor buildChatUseCase(String conversationJid) {
        ChatManager chatProvider = ChatProvider.getInstance();
        DeleteFacade removeChatUseCase = chatProvider.buildChat(conversationJid, conversationJid);
        return ChatUseCaseFactory.createDeleteChatUseCase(removeChatUseCase, removeChatUseCase);
    }

    /**
     * Same as buildChatUseCase, but the chat is built from the resolved jid plus the original id,
     * because private chats may be addressed by username.
     */
    DeleteInteractor buildChatUseCaseWithResolver(String conversationJidOrUsername, ChatRepository2 chatRepository) {
        ChatManager chatProvider = ChatProvider.getInstance();
        DeleteFacade removeChatUseCase = chatProvider.buildChat(chatRepository.resolveJid(conversationJidOrUsername), conversationJidOrUsername);
        return ChatUseCaseFactory.createDeleteChatUseCase(removeChatUseCase, removeChatUseCase);
    }

    private void showChatFragment(String conversationJidOrUsername) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (conversationJidOrUsername != null) {
            currentFragmentTag = "PrivateChat" + conversationJidOrUsername;
            if (conversationJidOrUsername.contains("conference.youchat")) {
                currentFragmentTag = "Muc" + conversationJidOrUsername;
            }
            Fragment fragment = fragmentManager.findFragmentByTag(currentFragmentTag);
            // A fragment found under the tag with isVisible() false goes through remove() and is dropped, so a
            // new one is built below. A found fragment with isVisible() true is kept and nothing is added.
            if (fragment != null && !fragment.isVisible()) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.remove(fragment);
                transaction.commit();
                fragment = null;
            }
            if (fragment == null) {
                if (conversationJidOrUsername.contains("conference.youchat")) {
                    showMucFragment(this, conversationJidOrUsername, fragmentManager);
                } else {
                    showPrivateChatFragment(this, conversationJidOrUsername, fragmentManager);
                }
            }
        }
    }

    /**
     * The tag is built even from a null id, giving "CallDetailsFragmentnull", and the new fragment
     * then gets a null "extra.username" argument.
     */
    private void showCallDetailsFragment(String conversationJid) {
        currentFragmentTag = "CallDetailsFragment" + conversationJid;
        FragmentManager fm = getSupportFragmentManager();
        Fragment existingFragment = fm.findFragmentByTag(currentFragmentTag);
        // Same reuse rule as the chat pane: a found fragment with isVisible() false is dropped and built
        // again with the username argument.
        if (existingFragment != null && !existingFragment.isVisible()) {
            final FragmentTransaction transaction = fm.beginTransaction();
            transaction.remove(existingFragment);
            transaction.commit();
            existingFragment = null;
        }
        if (existingFragment == null) {
            Bundle args = new Bundle();
            args.putString("extra.username", conversationJid);
            Fragment fragment = TabletCallDetailsFragment.newInstance();
            fragment.setArguments(args);
            final FragmentTransaction transaction = fm.beginTransaction();
            transaction.replace(R.id.detailContainer, fragment, currentFragmentTag);
            transaction.commit();
        }
    }

    /**
     * A null id does nothing and leaves currentFragmentTag unchanged. New profile fragments get
     * the username, are marked as not started from a chat, and hide the home button because the
     * menu stays beside them.
     */
    private void showContactFragment(String conversationJid) {
        if (conversationJid == null) {
            return;
        }
        currentFragmentTag = "ContactFragment" + conversationJid;
        FragmentManager fm = getSupportFragmentManager();
        Fragment existingFragment = fm.findFragmentByTag(currentFragmentTag);
        if (existingFragment != null && !existingFragment.isVisible()) {
            final FragmentTransaction transaction = fm.beginTransaction();
            transaction.remove(existingFragment);
            transaction.commit();
            existingFragment = null;
        }
        if (existingFragment == null) {
            Bundle args = new Bundle();
            args.putString("extra.username", conversationJid);
            args.putBoolean("extra.started.from.chat", false);
            ProfileViewFragment fragment = ProfileViewFragment.newInstance();
            fragment.setArguments(args);
            fragment.setDisplayHomeButton(false);
            final FragmentTransaction transaction = fm.beginTransaction();
            transaction.replace(R.id.detailContainer, fragment, currentFragmentTag);
            transaction.commit();
        }
    }

    /**
     * An empty id is the settings entry point; a non-empty id means favorites were opened from
     * that chat. The home button is shown only in the second case, and it is set on a kept
     * fragment as well as a new one.
     */
    private void showFavoritesFragment(String conversationJid) {
        currentFragmentTag = "FavoritesFragment" + conversationJid;
        FragmentManager fm = getSupportFragmentManager();
        FavoritesTabsFragment existingFragment =
                (FavoritesTabsFragment) fm.findFragmentByTag(currentFragmentTag);
        if (existingFragment != null && !existingFragment.isVisible()) {
            final FragmentTransaction transaction = fm.beginTransaction();
            transaction.remove(existingFragment);
            transaction.commit();
            existingFragment = null;
        }
        if (existingFragment == null) {
            existingFragment = FavoritesTabsFragment.newInstance(conversationJid);
            final FragmentTransaction transaction = fm.beginTransaction();
            // With a chat id, the chat fragment under the matching tag is passed as the previous
            // fragment, and addToBackStack(tag) is called with the favorites tag. With an empty id, fm.popBackStack(null,
            // 1) runs before the replace.
            if (!StringUtils.isEmpty(conversationJid)) {
                String tag;
                if (conversationJid.contains("conference.youchat")) {
                    tag = "Muc" + conversationJid;
                } else {
                    tag = "PrivateChat" + conversationJid;
                }
                // The chat fragment under that tag, or null if there is none, becomes the target
                // with request code 1. The back-stack entry lets back return to that chat.
                existingFragment.setTargetFragment(fm.findFragmentByTag(tag), 1);
                transaction.replace(R.id.detailContainer, existingFragment, currentFragmentTag);
                transaction.addToBackStack(currentFragmentTag);
            } else {
                // Flag value 1 is POP_BACK_STACK_INCLUSIVE, so with a null name every back-stack
                // entry is popped. This drops favorites pushed from a chat before this top-level
                // favorites pane takes over.
                fm.popBackStack(null, 1);
                transaction.replace(R.id.detailContainer, existingFragment, currentFragmentTag);
            }
            transaction.commit();
        }
        // Runs on both paths, so a kept fragment also has its home button updated for the current
        // id.
        existingFragment.setHomeButtonVisible(!StringUtils.isEmpty(conversationJid));
    }

    /**
     * Used on narrow layouts. A room opens MucActivity with the id extra. Any other id opens
     * PrivateChatActivity with the username extra and CLEAR_TOP plus SINGLE_TOP, so an existing
     * private chat activity in the task gets the new intent.
     */
    private void openChatActivity(String conversationJidOrUsername) {
        if (conversationJidOrUsername == null) {
            return;
        }
        final Intent chatIntent;
        if (conversationJidOrUsername.contains("conference.youchat")) {
            chatIntent = new Intent(this, MucActivity.class);
            chatIntent.putExtra("extra.open_chat.id", conversationJidOrUsername);
        } else {
            chatIntent = new Intent(this, PrivateChatActivity.class);
            chatIntent.putExtra("extra.open_chat.username",
                    conversationJidOrUsername);
            chatIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        startActivity(chatIntent);
    }

    /**
     * Chat service configuration.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // The call controller is registered only while the chat service is bound, and unregistered
        // when the service disconnects or the activity is destroyed.
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The cast expects the binder returned by ChatService's local binder. disconnect is
            // called on the service right away, before the call controller starts listening.
            ChatService.LocalBinder binder = (ChatService.LocalBinder) service;
            chatService = binder.getService();
            chatService.disconnect();
            callController.register(MainChatActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            chatService = null;
            callController.unregister();
        }

    };

    /**
     * Combines wall-clock milliseconds scaled by 1000 with the remainder of nanoTime divided by
     * 1000. Example: 5 ms and a nanoTime of 1234567 give 5000 + 567 = 5567. The result is used as
     * both the archive id string and the archive number of shared contact cards.
     */
    public long generateMessageId() {
        return System.currentTimeMillis() * 1000L + System.nanoTime() % 1000;
    }

    /**
     * Exposes page-index events set by this activity: 0 after a chat opens or several contacts are
     * shared, 1 after a call opens, or the page from the launch intent.
     */
    public android.arch.lifecycle.MutableLiveData<Integer> getOpenPageData() {
        return openPageData;
    }

    /**
     * Remembers the contact, then opens the picker in share-contact mode with no preselected
     * chats. The selection is read in onActivityResult.
     */
    public void pickContactToShare(Contact contact) {
        pendingShareContact = contact;
        PickerActivity.startPicker(this, PickerMode.SHARE_CONTACT, new ArrayList<String>());
    }

    /**
     * Called by the ringing receiver while it is registered; the record id is passed straight to
     * CallActivity.
     */
    @Override
    public void onRinging(String recordId) {
        CallActivity.start(this, recordId);
    }

    /**
     * Only an OK result with PICK_REQUEST_CODE is handled here. The superclass is still called for
     * every result, handled or not.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && requestCode == PICK_REQUEST_CODE) {
            ArrayList<String> chatIds =
                    PickerActivity.getSelectedContacts(data);
            handlePickedContacts(chatIds);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Without a pending contact, nothing is sent. Ids containing the room domain get the card
     * through the MUC repository; other ids get a direct message saved by the chat repository.
     * With exactly one target, that chat opens, and a username is resolved to a jid unless the id
     * ends with the room domain. With zero or several targets, the messages page 0 is selected
     * instead.
     */
    private void handlePickedContacts(ArrayList<String> chatIds) {
        if (pendingShareContact == null) {
            return;
        }
        ChatRepository2 chatRepository = ServiceLocator.getChatService();
        for (String chatId : chatIds) {
            if (isMucChat(chatId)) {
                sendShareMessage(pendingShareContact, chatId);
            } else {
                sendDirectMessage(pendingShareContact, chatId);
            }
        }
        if (chatIds.size() == 1) {
            startActivity(createChatIdIntent(this, !isMucJid(chatIds.get(0)) ?
                    chatRepository.resolveJid(chatIds.get(0)) : chatIds.get(0)));
        } else {
            openPageData.setValue(0);
        }
    }

    /**
     * The chat id may be a username, so resolveJid supplies the jid placed in the message. The
     * contact's jid is reduced to its localpart for the card. The message goes to saveMessage
     * instead of a direct send call.
     */
    private void sendDirectMessage(Contact contact, String chatId) {
        String senderKey = AppPreferences.getInstance().getUserKey();
        ChatRepository2 chatRepository = ServiceLocator.getChatService();
        String jid = chatRepository.resolveJid(chatId);
        ContactInfo contactInfo = new ContactInfo(org.jxmpp.util.XmppStringUtils.parseLocalpart(contact.getJid()),
                contact.getName());
        UUID messageId = UUID.randomUUID();
        ChatMessage<ContactInfo> message =
                new ContactCardMessage(messageId,
                        jid,
                        new Date(),
                        senderKey,
                        chatId,
                        contactInfo);
        long messageNumber = generateMessageId();
        message.setArchiveId(String.valueOf(messageNumber));
        message.setArchiveNumber(messageNumber);
        chatRepository.saveMessage(message);
    }

    /**
     * Room variant: the room id is used as both the target jid and the chat id, and the card goes
     * to the MUC repository's sendMessageNow.
     */
    private void sendShareMessage(Contact contact, String chatId) {
        String senderKey = AppPreferences.getInstance().getUserKey();
        ContactInfo contactInfo = new ContactInfo(org.jxmpp.util.XmppStringUtils.parseLocalpart(contact.getJid()),
                contact.getName());
        UUID messageId = UUID.randomUUID();
        ChatMessage<ContactInfo> message =
                new ContactCardMessage(messageId,
                        chatId,
                        new Date(),
                        senderKey,
                        chatId,
                        contactInfo);
        long messageNumber = generateMessageId();
        message.setArchiveId(String.valueOf(messageNumber));
        message.setArchiveNumber(messageNumber);
        MucProvider.getRepository().sendMessageNow(message);
    }

    /**
     * Steps run in this order: the menu fragment is reused or added, observers for the current
     * layout are attached, the pending transaction is committed, launch extras are handled on a
     * fresh start only, and then startup checks run and may finish the activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_chat);
        FragmentTransaction transaction;

        final FragmentManager fragmentManager = getSupportFragmentManager();
        transaction = fragmentManager.beginTransaction();
        // After recreation, the system restores the menu fragment into mainContainer, so a new one
        // is added only when none is found.
        TabletMainMenuFragment mainMenuFragment = (TabletMainMenuFragment) fragmentManager.findFragmentById(R.id.mainContainer);
        if (mainMenuFragment == null) {
            mainMenuFragment = new TabletMainMenuFragment();
            transaction.replace(R.id.mainContainer, mainMenuFragment);
        }
        // Scoped to this activity, so the same view model and its pending events survive
        // configuration changes.
        mainMenuViewModel = ViewModelProviders.of(this).get(MainMenuViewModel.class);

        if (hasDetailContainer()) {

            // On recreation, the last detail fragment is found by its saved tag and put back into
            // the pane. The variable now holds this new transaction, and that transaction is the
            // one committed after the observers are attached.
            if (savedInstanceState != null) {
                // retrieve fragment tag.
                currentFragmentTag = savedInstanceState.getString("YC:LAST_RIGHT_FRAGMENT");
                Fragment savedFragment = fragmentManager.findFragmentByTag(currentFragmentTag);
                if (savedFragment != null) {
                    transaction = fragmentManager.beginTransaction();
                    transaction.replace(R.id.detailContainer, savedFragment, currentFragmentTag);
                }
            } else {
                // A fresh start on a wide layout begins with the empty state in the detail pane.
                showEmptyFragment();
            }
            // Wide layout: every event below updates the detail pane instead of starting an
            // activity, except the settings pages that have no pane fragment.
            mainMenuViewModel.getProfile().observe(this, new Observer<ConversationItem>() {
                @Override
                public void onChanged(ConversationItem conversation) {
                    if (conversation == null) {
                        return;
                    }
                    String conversationJidOrUsername = conversation.getJid();
                    showChatFragment(conversationJidOrUsername);
                }
            });

            mainMenuViewModel.getItem().observe(this, new Observer<RosterContact>() {
                @Override
                public void onChanged(RosterContact contact) {
                    if (contact == null) {
                        return;
                    }
                    String conversationJid = contact.getUser();
                    showContactFragment(conversationJid);
                }
            });

            // Call history selection. A null id still builds a call details pane under the tag
            // "CallDetailsFragmentnull".
            mainMenuViewModel.getUsername().observe(this, new Observer<String>() {
                @Override
                public void onChanged(String conversationJid) {
                    showCallDetailsFragment(conversationJid);
                }
            });
            mainMenuViewModel.getDisplayName().observe(this, new Observer<String>() {
                @Override
                public void onChanged(String conversationJidOrUsername) {
                    showChatFragment(conversationJidOrUsername);
                }
            });

            // ACCESE, FILES and BLOCKED_LIST become pane fragments. FAVORITES goes through
            // showFavoritesFragment with an empty id, and the rest start their own activities.
            // Pane fragments replace whatever is shown, without the reuse check used for chats.
            mainMenuViewModel.getSettingsPage().observe(this, new Observer<MeSettingsFragment.SettingsPages>() {
                @Override
                public void onChanged(MeSettingsFragment.SettingsPages page) {
                    if (page == null) {
                        return;
                    }
                    Intent intent;
                    Fragment settingsFragment;
                    String tag;
                    switch (page) {
                        case ACCESE:
                            tag = "CustomServicesLinksFragment";
                            settingsFragment = new ServicesListFragment();
                            break;
                        case STICKERS:
                            intent = new Intent(
                                    MainChatActivity.this,
                                    MyStickersActivity.class);
                            startActivity(intent);
                            return;
                        case TICKETS:
                            intent = new Intent(
                                    MainChatActivity.this,
                                    TicketListActivity.class);
                            startActivity(intent);
                            return;
                        case FILES:
                            tag = "FilesFragment";
                            settingsFragment = FilesFragment.newInstance("", "");
                            break;
                        case FAVORITES:
                            showFavoritesFragment("");
                            return;
                        case KEEP_ALIVE:
                            intent = new Intent(
                                    MainChatActivity.this,
                                    KeepAliveChatActivity.class);
                            startActivity(intent);
                            return;
                        case BLOCKED_LIST:
                            tag = "PrivListFragment";
                            settingsFragment = PrivacyListFragment.newInstance(
                                    PrivacyProvider.provideComponent());
                            break;
                        case SHOP_PRO:
                            intent = new Intent(
                                    MainChatActivity.this,
                                    ShopProActivity.class);
                            startActivity(intent);
                            return;
                        case STEP_CLUB:
                            intent = new Intent(
                                    MainChatActivity.this,
                                    StepsClubActivity.class);
                            startActivity(intent);
                            return;
                        default:
                            return;
                    }
                    // Recorded before the replace, so a save right after restores this page.
                    currentFragmentTag = tag;
                    FragmentTransaction settingsTransaction = fragmentManager.beginTransaction();
                    settingsTransaction.replace(R.id.detailContainer, settingsFragment,
                            currentFragmentTag);
                    settingsTransaction.commit();
                }
            });

            mainMenuViewModel.getEmail().observe(this, new Observer<String>() {
                @Override
                public void onChanged(String conversationJidOrUsername) {
                    if (conversationJidOrUsername != null && conversationJidOrUsername.contains(
                            "conference.youchat")) {
                        currentFragmentTag = "Muc" + conversationJidOrUsername;
                    } else {
                        currentFragmentTag = "PrivateChat" + conversationJidOrUsername;
                    }
                    // A chat fragment found with isVisible() true goes through remove(). Otherwise a favorites
                    // fragment for the same id is tried. If neither matches, the pane is left as
                    // it is.
                    Fragment chatFragment = fragmentManager.findFragmentByTag(currentFragmentTag);
                    if (chatFragment != null && chatFragment.isVisible()) {
                        final FragmentTransaction transaction = fragmentManager.beginTransaction();
                        transaction.remove(chatFragment);
                        transaction.commit();
                    } else {
                        currentFragmentTag = "FavoritesFragment" + conversationJidOrUsername;
                        chatFragment = fragmentManager.findFragmentByTag(currentFragmentTag);
                        if (chatFragment == null || !chatFragment.isVisible()) {
                            return;
                        }
                        final FragmentTransaction transaction = fragmentManager.beginTransaction();
                        transaction.remove(chatFragment);
                        transaction.commit();
                    }
                    showEmptyFragment();

                }
            });

            // Closes the contact pane for the given id. A null id is ignored before any tag is
            // built.
            mainMenuViewModel.getStatus().observe(this, new Observer<String>() {
                @Override
                public void onChanged(String conversationJid) {
                    if (conversationJid == null) {
                        return;
                    }
                    currentFragmentTag = "ContactFragment" + conversationJid;
                    Fragment contactFragment = fragmentManager.findFragmentByTag(currentFragmentTag);
                    // Only a contact fragment found with isVisible() true is passed to remove() and replaced by
                    // the empty fragment.
                    if (contactFragment == null || !contactFragment.isVisible()) {
                        return;
                    }
                    final FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.remove(contactFragment);
                    transaction.commit();
                    showEmptyFragment();

                }
            });

            mainMenuViewModel.getNickname().observe(this, new Observer<String>() {
                @Override
                public void onChanged(String conversationJid) {
                    showContactFragment(conversationJid);
                }
            });

            // Opens a private chat pane directly, with no tag lookup. A pane is built even if the
            // same chat is already visible, and currentFragmentTag is not changed.
            mainMenuViewModel.getBio().observe(this, new Observer<String>() {
                @Override
                public void onChanged(String jid) {
                    showPrivateChatFragment(MainChatActivity.this, jid, fragmentManager);
                }
            });
            mainMenuViewModel.getRegion().observe(this, new Observer<String>() {
                @Override
                public void onChanged(String conversationJidOrUsername) {
                    showChatFragment(conversationJidOrUsername);
                }
            });
            // Only a true value clears the pane; false and null leave it as it is.
            mainMenuViewModel.getBlocked().observe(this, new Observer<Boolean>() {
                @Override
                public void onChanged(Boolean isBlocking) {
                    if (isBlocking != null && isBlocking) {
                        showEmptyFragment();
                    }
                }
            });
            // Favorites for one chat. An empty or null id takes the top-level favorites path.
            mainMenuViewModel.getBirthday().observe(this, new Observer<String>() {
                @Override
                public void onChanged(String chatId) {
                    showFavoritesFragment(chatId);
                }
            });


            // Called on wide layouts only, after every pane observer above is attached.
            mainMenuFragment.setMenuReady();
        } else {
            // Phones, Process events in another activity.
            mainMenuViewModel.getProfile().observe(this, new Observer<ConversationItem>() {
                @Override
                public void onChanged(ConversationItem conversation) {
                    if (conversation == null) {
                        return;
                    }
                    final Intent convIntent;
                    // Groups open by their jid. One-to-one chats open by the conversation's name,
                    // not its jid.
                    if (conversation.isGroup()) {
                        convIntent = MucActivity.newIntent(MainChatActivity.this,
                                conversation.getJid());
                    } else {
                        convIntent = PrivateChatActivity.createIntent(MainChatActivity.this,
                                conversation.getName());
                    }
                    startActivity(convIntent);
                }
            });

            mainMenuViewModel.getItem().observe(this, new Observer<RosterContact>() {
                @Override
                public void onChanged(RosterContact contact) {
                    if (contact == null) {
                        return;
                    }
                    // The third argument false matches the not-from-chat flag used for the profile
                    // pane on wide layouts.
                    ProfileViewActivity.start(MainChatActivity.this, contact.getUser(), false);
                }
            });

            mainMenuViewModel.getUsername().observe(this, new Observer<String>() {
                @Override
                public void onChanged(String username) {
                    // Opens the CallDetailsActivity.
                    CallDetailsActivity.start(MainChatActivity.this, username);
                }
            });
            mainMenuViewModel.getDisplayName().observe(this, new Observer<String>() {
                @Override
                public void onChanged(String username) {
                    openChatActivity(username);
                }
            });

            mainMenuViewModel.getNickname().observe(this, new Observer<String>() {
                @Override
                public void onChanged(String username) {
                    ProfileViewActivity.start(MainChatActivity.this, username, false);
                }
            });

            // The chat id, possibly null, travels under "yc:chatId" to FavoritesActivity.
            mainMenuViewModel.getBirthday().observe(this, new Observer<String>() {
                @Override
                public void onChanged(String chatId) {
                    Intent intent = new Intent(MainChatActivity.this, FavoritesActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("yc:chatId", chatId);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });

            // Unlike the wide layout, ACCESE, FILES, FAVORITES and BLOCKED_LIST get their own
            // activities here too.
            mainMenuViewModel.getSettingsPage().observe(this, new Observer<MeSettingsFragment.SettingsPages>() {
                @Override
                public void onChanged(MeSettingsFragment.SettingsPages page) {
                    if (page == null) {
                        return;
                    }
                    // Each page has its own activity here, opened without extras.
                    Class<?> screen;
                    switch (page) {
                        case ACCESE:
                            screen = ServicesLinksActivity.class;
                            break;
                        case STICKERS:
                            screen = MyStickersActivity.class;
                            break;
                        case TICKETS:
                            screen = TicketListActivity.class;
                            break;
                        case FILES:
                            screen = FilesActivity.class;
                            break;
                        case FAVORITES:
                            screen = FavoritesActivity.class;
                            break;
                        case KEEP_ALIVE:
                            screen = KeepAliveChatActivity.class;
                            break;
                        case BLOCKED_LIST:
                            screen = PrivacyListsActivity.class;
                            break;
                        case SHOP_PRO:
                            screen = ShopProActivity.class;
                            break;
                        case STEP_CLUB:
                            screen = StepsClubActivity.class;
                            break;
                        default:
                            return;
                    }
                    startActivity(new Intent(MainChatActivity.this, screen));
                }
            });
        }
        // Commits either the menu add or the restored detail replace. When neither applies, the
        // transaction holds no operations.
        transaction.commit();

        // Launch extras are read only on a fresh start, so recreation does not reopen the same
        // screens. Most extras that trigger something are removed from the intent once they are
        // used.
        if (savedInstanceState == null) {
            int openPageNumber = getIntent().getIntExtra(EXTRA_OPEN_PAGE, -1);
            // notify the listener on the right page.
            if (openPageNumber != -1) {
                openPageData.setValue(openPageNumber);
                // Page 1 with a username also fills the detail pane on wide layouts. On narrow
                // layouts, only the page changes.
                if (openPageNumber == 1) {
                    String username = getIntent().getStringExtra(EXTRA_CALL_HISTORY_USERNAME);
                    if (hasDetailContainer()) {
                        showCallDetailsFragment(username);
                    }
                }
            }

            // The jid extra takes precedence, and the chat id extra is read only when it is
            // absent. Both paths select page 0, even when no conversation matched.
            String openChatJid = getIntent().getStringExtra(EXTRA_OPEN_CHAT_JID);
            // If chat id (jid) is requested.
            if (openChatJid != null) {
                getIntent().removeExtra(EXTRA_OPEN_CHAT_JID);
                if (hasDetailContainer()) {
                    // Show chatFragment in the right pane.
                    showChatFragment(openChatJid);
                } else {
                    openChatActivity(openChatJid);
                }
                openPageData.setValue(0);
            } else {
                String openChatId = getIntent().getStringExtra(EXTRA_OPEN_CHAT_ID);
                // If chatId is requested.
                if (openChatId != null) {
                    getIntent().removeExtra(EXTRA_OPEN_CHAT_ID);
                    // The chat id is looked up in the chat realm. A group opens by its jid and a
                    // private chat by its room name. The realm is closed in finally, so it is
                    // released even if the query throws.
                    Realm realm = RealmUtil.getChatRealm();
                    try {
                        RealmQuery<Conversation> query = realm.where(Conversation.class);
                        query.equalTo("chatId", openChatId);
                        Conversation conv = query.findFirst();
                        if (conv != null) {
                            if (hasDetailContainer()) {
                                // Show chatFragment in the right pane.
                                showChatFragment(conv.isGroup() ? conv.getJid() :
                                        conv.getRoomName());
                            } else {
                                openChatActivity(conv.isGroup() ? conv.getJid() : conv.getRoomName());
                            }
                        }
                    } finally {
                        realm.close();
                    }
                    openPageData.setValue(0);
                }

            }

            // Null and empty ids are skipped. Otherwise the step club opens on that game and the
            // extra is removed.
            String openStepGameId = getIntent().getStringExtra(EXTRA_OPEN_STEP_GAME_ID);
            // If a step game is requested.
            if (!StringUtils.isEmpty(openStepGameId)) {
                getIntent().removeExtra(EXTRA_OPEN_STEP_GAME_ID);
                Context context = this;
                Intent stepClubIntent = StepsClubActivity.createIntent(context,
                        openStepGameId);
                context.startActivity(stepClubIntent);
            }
            // A call sid opens CallActivity only when the session exists and its arguments
            // validate. Otherwise onCreate returns here, which skips the group call and contacts
            // handling and the startup steps below.
            String openChatSid = getIntent().getStringExtra(MainChatActivity.EXTRA_OPEN_CHAT_SID);
            if (openChatSid != null) {
                getIntent().removeExtra(MainChatActivity.EXTRA_OPEN_CHAT_SID);
                CallSession session = CallSession.getSession(openChatSid);
                if (session == null || !session.validateArgs()) {
                    return;
                }
                Intent chatIntent = CallActivity.createIntent(this,
                        openChatSid);
                // Check if the activity was opened with a special intent.
                String action = getIntent().getStringExtra("com.cylevel.youchat.call.service.action");
                if (action != null &&
                        action.equals("com.cylevel.youchat.call.service.action.answer.call")) {
                    chatIntent.putExtra("com.cylevel.youchat.call.service.action", action);
                }
                startActivity(chatIntent);
                openPageData.setValue(1);
                if (hasDetailContainer()) {
                    // The pane shows call history for the peer's bare jid; for example,
                    // "u1@host/res" becomes "u1@host".
                    showCallDetailsFragment(org.jxmpp.util.XmppStringUtils.parseBareJid(session.getArgs().peerId));
                }
            }

            // The open marker is honoured on a normal launch, or on a relaunch from recents only
            // while a call is still active. The whole launch intent's extras are forwarded.
            if (!StringUtils.isEmpty(getIntent().getStringExtra(EXTRA_OPEN_GROUP_CALL_ID))) {
                if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0
                        || isGroupCallActive()) {
                    final Intent intent = new Intent(this, GroupCallBaseActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    intent.putExtras(getIntent());
                    startActivity(intent);
                }
            } else if (getIntent().getStringExtra(EXTRA_TAP_GROUP_CALL_ID) != null) {
                // Incoming group call marker: the extras are forwarded without the recents check
                // and without clearing the flags.
                final Intent intent = new Intent(this, GroupCallBaseActivity.class);
                intent.putExtras(getIntent());
                startActivity(intent);
            } else {
                // Mobile contacts open only when neither group call marker is present and the
                // activity was not relaunched from recents.
                String openContact = getIntent().getStringExtra(EXTRA_OPEN_MOBILE_CONTACTS);
                if (openContact != null && !isLaunchedFromHistory()) {
                    Intent contactsIntent =
                            MobileContactsActivity.newIntent(
                                    getIntent().getStringExtra(EXTRA_OPEN_MOBILE_CONTACTS));
                    startActivity(contactsIntent);
                }
            }
        }

        // Perform startup checks.
        boolean isRunning = StartupRouter.checkStartup(this);
        // The check runs after launch extras are handled. When it returns false, the activity
        // finishes and the registrations and sync below are skipped.
        if (!isRunning) {
            finish();
            return;
        }
        AppPreferences.getInstance();
        // Init analytics once.
        initPushService();
        // Registered here and unregistered at the start of onDestroy.
        ServiceLocator.getSettingsStore().register(this);
        // Receives the menu fragment found or created at the start of onCreate.
        initSupportAndSync(mainMenuFragment);
        // Check for sticker bundle updates.
        StickersUpdater.checkForUpdates(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The service is unbound only when a service reference exists and the bound flag is set. The
     * call controller is unregistered in every case.
     */
    @Override
    protected void onDestroy() {
        ServiceLocator.getSettingsStore().unregister(this);
        super.onDestroy();
        if (chatService != null && isServiceBound) {
            // Release the reference.
            unbindService(serviceConnection);
            isServiceBound = false;
        }
        callController.unregister();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Handles intents delivered to a running instance. setIntent is not called, so getIntent()
        // keeps returning the launch intent. Of the chat extras, only the chat id is read here. It
        // is tested as a room by suffix, and private ids go through getDisplayName before use.
        super.onNewIntent(intent);
        if (intent != null) {

            String openChatJid = intent.getStringExtra(EXTRA_OPEN_CHAT_ID);
            if (openChatJid != null) {
                if (hasDetailContainer()) {
                    // When favorites fill the pane, the activity finishes and restarts with the
                    // same intent. The code below still runs in this instance.
                    if (currentFragmentTag.contains("FavoritesFragment")) {
                        finish(); // close the favs
                        startActivity(intent);
                    }
                    if (isMucJid(openChatJid)) {
                        showMucFragment(this, openChatJid, getSupportFragmentManager());
                    } else {
                        ChatRepository2 repository =
                                ServiceLocator.getChatService();
                        // The private pane is built directly without the reuse check, and
                        // currentFragmentTag is not updated.
                        showPrivateChatFragment(this, repository.getDisplayName(openChatJid), getSupportFragmentManager());
                    }
                } else {
                    final Intent chatIntent;
                    if (isMucJid(openChatJid)) {
                        chatIntent = new Intent(this, MucActivity.class);
                        chatIntent.putExtra("extra.open_chat.id", openChatJid);
                    } else {
                        chatIntent = new Intent(this, PrivateChatActivity.class);
                        ChatRepository2 repository =
                                ServiceLocator.getChatService();
                        chatIntent.putExtra("extra.open_chat.username",
                                repository.getDisplayName(openChatJid));
                    }
                    startActivity(chatIntent);
                }
                // The extra is removed from the delivered intent, and the messages page is
                // selected.
                intent.removeExtra(EXTRA_OPEN_CHAT_ID);
                openPageData.setValue(0);
            }
            String openStepGameId = intent.getStringExtra(EXTRA_OPEN_STEP_GAME_ID);
            if (!StringUtils.isEmpty(openStepGameId)) {
                intent.removeExtra(EXTRA_OPEN_STEP_GAME_ID);
                Context context = this;
                Intent stepClubIntent = StepsClubActivity.createIntent(context, openStepGameId);
                context.startActivity(stepClubIntent);
            }

            // Unlike onCreate, no recents check applies here: a non-empty open marker always
            // forwards the extras.
            if (!StringUtils.isEmpty(intent.getStringExtra(EXTRA_OPEN_GROUP_CALL_ID))) {
                final Intent goupCallIntent = new Intent(this, GroupCallBaseActivity.class);
                goupCallIntent.putExtras(intent);
                startActivity(goupCallIntent);
            } else if (intent.getStringExtra(EXTRA_TAP_GROUP_CALL_ID) != null) {
                final Intent goupCallIntent = new Intent(this, GroupCallBaseActivity.class);
                goupCallIntent.putExtras(intent);
                startActivity(goupCallIntent);
            } else {
                String openMobileContacts = intent.getStringExtra(EXTRA_OPEN_MOBILE_CONTACTS);
                // Also no recents check here. Any non-null value, including an empty one, opens
                // mobile contacts.
                if (openMobileContacts != null) {
                    Intent contactsIntent =
                            MobileContactsActivity.newIntent(intent.getStringExtra(EXTRA_OPEN_MOBILE_CONTACTS));
                    startActivity(contactsIntent);
                }
            }
        }
    }

    @Override
    protected void onPause() {
        // When a receiver is registered, it is unregistered. If a progress dialog also exists, the
        // dialog is dismissed and the progress poller is removed from the handler.
        super.onPause();

        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
            // update GUI.
            if (progressDialog != null) {
                progressDialog.dismiss();
                handler.removeCallbacks(progressUpdater);
            }
            broadcastReceiver = null;
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads this back to find and reattach the detail fragment after recreation.
        outState.putString("YC:LAST_RIGHT_FRAGMENT", currentFragmentTag);

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Sent on every start, not only the first.
        sendActivityStartedBroadcast();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Polls the progress of the download with id progressId while the dialog is showing. A result
     * of -1 leaves the bar unchanged, and a result of 40 sets it to 40. After each run it reposts
     * itself with a 2000 ms delay until onPause removes it from the handler.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (progressDialog != null && progressDialog.isShowing()) {
                // Update the progress bar.
                int progress = DownloadUtils.getDownloadProgress(MainChatActivity.this, progressId);
                AppLog.logTaggedIfEnabled(TAG, "Progress :" + progress);
                if (progress != -1) {
                    progressDialog.setProgress(progress);
                }
            }
            handler.postDelayed(progressUpdater, 2000);
        }
    };
}
