/*
 * Handles an incoming Firebase push for the chat app. onMessageReceived hands every RemoteMessage
 * to one shared instance, which first checks that the device is registered. It then routes the
 * data map by its keys to call handling, one-to-one or group message storage, friend-request and
 * usage notices, group event updates, or step club game events. The branches are tried in a fixed
 * order, so a payload that matches an earlier branch never reaches a later one. Two flags set
 * along the way, shouldNotify and shouldSound, are read in a finally block that refreshes the
 * launcher badge and may play the default notification sound, even after an early return inside
 * the try.
 */
package com.cylevel.youchat.notifications;

import android.content.Context;
import android.media.RingtoneManager;
import android.text.TextUtils;

import com.google.firebase.messaging.RemoteMessage;
import com.cylevel.youchat.App;
import com.cylevel.youchat.ServiceLocator;
import com.cylevel.youchat.api.xmpp.packet.extension.ApiXmppProviderRegistrar;
import com.cylevel.youchat.api.xmpp.extensions.registry.ApiXmppRegistrar;
import com.cylevel.youchat.api.xmpp.packet.extensions.DataExtension;
import com.cylevel.youchat.api.vcard.VCardVersionExtension;
import com.cylevel.youchat.calls.util.NotificationUtils;
import com.cylevel.youchat.callback.subscription.SubscriptionRegistry;
import com.cylevel.youchat.callback.subscription.SubscriptionRequest;
import com.cylevel.youchat.chat.forward.extensions.FileExtension;
import com.cylevel.youchat.chat.send.extensions.DeleteExtension;
import com.cylevel.youchat.chat.send.extensions.SelfDisplayExtension;
import com.cylevel.youchat.data.chat.ChatMessage;
import com.cylevel.youchat.data.chat.MessageFactory;
import com.cylevel.youchat.messages.paging.WorkerProvider;
import com.cylevel.youchat.messenger.data.stanzaFactory.TextStanza;
import com.cylevel.youchat.messenger.domain.workers.ContactSetItem;
import com.cylevel.youchat.messenger.domain.workers.PipelineScheduler;
import com.cylevel.youchat.messenger.domain.workers.PresenceItem;
import com.cylevel.youchat.muc.MucMember;
import com.cylevel.youchat.muc.MucProvider;
import com.cylevel.youchat.muc.repository.MucEventSource;
import com.cylevel.youchat.muc.repository.MucRepository;
import com.cylevel.youchat.muc.repository.remote.ArchivedExtension;
import com.cylevel.youchat.muc.repository.remote.MucXmppRegistrar;
import com.cylevel.youchat.realm.util.RealmUtil;
import com.cylevel.youchat.roster.RosterContact;
import com.cylevel.youchat.roster.manager.RosterHolder;
import com.cylevel.youchat.stepclub.StepClubDependencies;
import com.cylevel.youchat.stepclub.model.GameRepository;
import com.cylevel.youchat.stepclub.model.StepClubGame;
import com.cylevel.youchat.stepclub.model.net.StepClubExtension;
import com.cylevel.youchat.util.AppLog;
import com.cylevel.youchat.util.AppPreferences;
import com.cylevel.youchat.util.StringUtils;

import io.realm.Realm;
import io.realm.RealmQuery;

import java.io.IOException;
import java.io.StringReader;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Holds no per-push state: every flag and parsed value lives in local variables of
 * processNotification, so the single INSTANCE can be reused for each push.
 */
public class PushNotificationHandler {

    private final static String TAG = "b";
    private final static  PushNotificationHandler INSTANCE = new PushNotificationHandler();

    static {
        ApiXmppRegistrar.register();
        VCardVersionExtension.registerProvider();
        ApiXmppProviderRegistrar.register();
        SelfDisplayExtension.registerProvider();
        TextStanza.registerProvider();
        DeleteExtension.registerProvider();
        FileExtension.registerProvider();
    }

    /**
     * Entry point for a received push; it only delegates to the shared instance.
     */
    public static void onMessageReceived(RemoteMessage remoteMessage) {
        INSTANCE.processNotification(remoteMessage);
    }

    private void processNotification(RemoteMessage remoteMessage) {
        boolean shouldNotify = false;
        boolean shouldSound = false;
        AppPreferences preferences = AppPreferences.getInstance();

       // This return comes before the try, so an unregistered device gets neither a badge update
       // nor a sound.
       if (!preferences.isDeviceRegistered()) {
           return;
       }
        Map<String,String> data = remoteMessage.getData();
        Context context = App.getAppContext();

        try {
            boolean notificationsEnabled = preferences.isNotificationsEnabled();
            // The ringtone is only played here while notifications are disabled
            shouldSound = !notificationsEnabled;

            // The call checks come first and turn the sound off, so a call push never rings here,
            // whatever else the data map holds.
            if (NotificationUtils.hasCallData(data)) {
                shouldSound = false;
                NotificationUtils.handleCallDataPush(remoteMessage);
            } else if (NotificationUtils.isCallMessage(data)) {
                shouldSound = false;
                NotificationUtils.handleGroupCallPush(remoteMessage);
            } else if (data.containsKey("messageData")) {
                // Only message pushes refresh the unread badge
                shouldNotify = notificationsEnabled;
                // Any missing key read with getString below throws JSONException, which is caught
                // further down and logged, so a partial payload stops processing at the first
                // absent field.
                String messageDataJson = data.get("messageData");
                try {
                    JSONObject jsonObject = new JSONObject(messageDataJson);
                    String notificationMessageType = jsonObject.getString("type");
                    if ("message".equals(notificationMessageType)) {
                        String messageStanza = jsonObject.getString("ycXml");
                        // This return still runs the finally block, so the badge is refreshed even
                        // though nothing is stored.
                        if (TextUtils.isEmpty(messageStanza)) {
                            return;
                        }
                        if (jsonObject.has("messageType")) {
                            String messageType = jsonObject.getString("messageType");
                            // Registered before either parse so the archived extension read in
                            // storeChatMessage can be recognised in the stanza.
                            ArchivedExtension.registerProvider();
                            if (messageType.equals("groupchat")) {
                                Message mucMessage = parseMucMessage(messageStanza);
                                // A false result also covers a stanza that failed to parse or has
                                // no data extension, so those cases stay silent. The return then
                                // skips the one-to-one path, but the finally block still runs.
                                boolean muted = !storeMucMessage(mucMessage, jsonObject);
                                shouldSound = shouldSound && !muted;
                                return;
                            }
                            Message message = parseMessage(messageStanza);
                            // storeChatMessage is the left operand so the message is stored even
                            // when shouldSound is already false; swapping the operands would skip
                            // storage whenever notifications are enabled. If the JSON has no
                            // messageType, nothing is stored, yet shouldSound keeps its earlier
                            // value, so the sound can still play.
                            shouldSound = storeChatMessage(message, jsonObject) && shouldSound;
                        }
                    } else if ("friend_request".equalsIgnoreCase(notificationMessageType)) {
                        AppLog.logTaggedInfoIfEnabled(TAG, "Friend request: " + messageDataJson);
                        // JSONException thrown inside handleFriendRequest or handleUsageMessage is
                        // caught by the same handler below.
                        handleFriendRequest(jsonObject);
                    } else if ("usage".equals(notificationMessageType)) {
                        handleUsageMessage(jsonObject);
                    } else {
                        AppLog.logTaggedInfoIfEnabled(TAG, "Other message type: " + messageDataJson);
                    }
                } catch (JSONException e) {
                    AppLog.logInfoIfEnabled(TAG, "Error parsing message data: " + messageDataJson, e);
                }
            } else if (data.containsKey("mucEventData")) {
                // Group events leave both flags at their initial values, so they never refresh the
                // badge or play the sound. Each case calls the repository before it shows a
                // notification, and only the notification depends on the notifications setting.
                String mucEventData = data.get("mucEventData");
                try {
                    JSONObject jsonObject = new JSONObject(mucEventData);
                    String notificationType = jsonObject.getString("event_type");
                    String messageDataType = jsonObject.getString("type");
                    String version = jsonObject.getString("v");
                    // Only version 1 muc_event payloads are processed; any other type or version
                    // is dropped, and an event_type matching no case falls through the switch
                    // without effect.
                    if (!messageDataType.equals("muc_event") || !"1".equals(version)) {
                        return;
                    }
                    switch (notificationType) {
                        case "create": {
                            String roomJID = jsonObject.getString("roomJid");
                            String userNickName = jsonObject.getString("userNickname");
                            String roomTitle = jsonObject.getString("roomTitle");
                            MucProvider.getRepository().handleRoomEvent(roomJID, roomTitle, MucEventSource.PushNotification);
                            if (preferences.isNotificationsEnabled()) {
                                NotificationHelper.notifyAddedToGroup(context, roomJID, roomTitle, userNickName);
                            }
                        }
                        break;
                        // Handled exactly like create: the room is recorded from the push, and the
                        // same added-to-group notice is shown.
                        case "invite": {
                            String roomJID = jsonObject.getString("roomJid");
                            String userNickName = jsonObject.getString("userNickname");
                            String roomTitle = jsonObject.getString("roomTitle");
                            MucProvider.getRepository().handleRoomEvent(roomJID, roomTitle, MucEventSource.PushNotification);
                            if (preferences.isNotificationsEnabled()) {
                                NotificationHelper.notifyAddedToGroup(context, roomJID, roomTitle, userNickName);
                            }
                        }
                        break;
                        case "kick": {
                            String roomJID = jsonObject.getString("roomJid");
                            String userNickName = jsonObject.getString("userNickname");
                            String roomTitle = jsonObject.getString("roomTitle");
                            // The user's own key is passed as the second argument to setNickname
                            // for the room.
                            String userJid = AppPreferences.getInstance().getUserKey();
                            MucProvider.getRepository().setNickname(roomJID, userJid);
                            if (preferences.isNotificationsEnabled()) {
                                NotificationHelper.notifyRemovedFromGroup(context, roomJID, roomTitle, userNickName);
                            }
                        }
                        break;
                        case "close": {
                            String roomJID = jsonObject.getString("roomJid");
                            String userNickName = jsonObject.getString("userNickname");
                            String roomTitle = jsonObject.getString("roomTitle");
                            // The room's nickname is set to an empty string before the
                            // closed-group notice is shown.
                            MucProvider.getRepository().updateNickname(roomJID, "");
                            if (preferences.isNotificationsEnabled()) {
                                NotificationHelper.notifyGroupClosed(context, roomJID, userNickName, roomTitle);
                            }
                        }
                        break;
                        case "muc_add_admin": {
                            String roomJID = jsonObject.getString("roomJid");
                            String roomTitle = jsonObject.getString("roomTitle");
                            String nickname = jsonObject.getString("userNickname");
                            MucRepository mucRepository = MucProvider.getRepository();
                            // The second constructor argument is 1 here, 2 for muc_remove_admin
                            // and 0 for change_owner; apart from that and the notification used,
                            // the three cases follow the same steps.
                            MucMember mucMember = new MucMember(AppPreferences.getInstance().getUserKey(), 1);
                            mucRepository.onAffiliateUpdate(roomJID, mucMember);
                            // The nickname is set only after onAffiliateUpdate has been called, so
                            // moving this line earlier changes what the repository receives.
                            mucMember.setNick(nickname);
                            if (preferences.isNotificationsEnabled()) {
                                NotificationHelper.notifyGroupAdminChange(context, roomJID, roomTitle, mucMember);
                            }
                        }
                        break;
                        case "muc_remove_admin": {
                            String roomJID = jsonObject.getString("roomJid");
                            String roomTitle = jsonObject.getString("roomTitle");
                            String nickname = jsonObject.getString("userNickname");
                            MucRepository mucRepository = MucProvider.getRepository();
                            MucMember mucMember = new MucMember(AppPreferences.getInstance().getUserKey(), 2);
                            mucRepository.onAffiliateUpdate(roomJID, mucMember);
                            mucMember.setNick(nickname);
                            if (preferences.isNotificationsEnabled()) {
                                NotificationHelper.notifyGroupAdminChange(context, roomJID, roomTitle, mucMember);
                            }
                        }
                        break;
                        case "change_owner": {
                            String roomJID = jsonObject.getString("roomJid");
                            String roomTitle = jsonObject.getString("roomTitle");
                            String nickname = jsonObject.getString("userNickname");
                            MucRepository mucRepository = MucProvider.getRepository();
                            MucMember mucMember = new MucMember(AppPreferences.getInstance().getUserKey(), 0);
                            mucRepository.onAffiliateUpdate(roomJID, mucMember);
                            mucMember.setNick(nickname);
                            if (preferences.isNotificationsEnabled()) {
                                NotificationHelper.notifyGroupOwnerChange(context, roomJID, roomTitle, mucMember);
                            }
                        }
                        break;
                    }
                } catch (JSONException e) {
                    AppLog.logInfoIfEnabled(TAG, "Error parsing muc message data: " + mucEventData, e);
                }
            } else if (isStepsClubPush(data)) {
                // When step club is disabled, the push is dropped before its gameData is read.
                if (!StepClubDependencies.getStepService(context).isStepClubEnabled(context)) {
                   return;
                }
                String stepPushJson = data.get("gameData");
                try {
                    handleStepPush(new JSONObject(stepPushJson));
                } catch (JSONException e) {
                    AppLog.logTaggedInfoIfEnabled(TAG, "Step club" + stepPushJson);
                }
            }
        } finally {
            // The try-with-resources closes the Realm even if the query throws.
            if (shouldNotify) {
                try (Realm realm = RealmUtil.getChatRealm()) {
                    RealmQuery<com.cylevel.youchat.message.ChatMessage> query =
                            realm.where(com.cylevel.youchat.message.ChatMessage.class);
                    // The badge shows the number of stored chat messages whose status is not 4 and
                    // that were not sent by this user.
                    query.notEqualTo("status", 4)
                            .notEqualTo("from", AppPreferences.getInstance().getUserKey());
                    ShortcutBadger.applyCount(context, query.findAll().size());
                }
            }
            if (shouldSound && preferences.isSoundsEnabled()) {
                // Any failure to obtain or play the ringtone is swallowed, so it cannot replace an
                // exception already leaving the try block.
                try {
                    RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)).play();
                } catch (Exception e) {
                    // Ignore
                }
            }
        }
    }

    /**
     * Registers the group-chat provider on every call before parsing. It returns null for parse
     * errors or for a stanza that is not a Message, and storeMucMessage treats null as nothing
     * stored.
     */
    private Message parseMucMessage(String messageStanza) {
        try {
            MucXmppRegistrar.registerProvider();
            Stanza stanza = PacketParserUtils.parseStanza(messageStanza);
            if (stanza instanceof Message) {
                return (Message) stanza;
            }
        } catch (XmlPullParserException | IOException | SmackException e) {
            AppLog.logInfoIfEnabled(TAG, "Error parsing muc message: " + messageStanza, e);
        }
        return null;
    }

    /**
     * Same as parseMucMessage but without the group-chat registration; null signals failure to the
     * caller.
     */
    private Message parseMessage(String messageStanza) {
        try {
            Stanza stanza = PacketParserUtils.parseStanza(messageStanza);
            if (stanza instanceof Message) {
                return (Message) stanza;
            }
        } catch (XmlPullParserException | IOException | SmackException e) {
            AppLog.logInfoIfEnabled(TAG, "Error parsing stanza: " + messageStanza, e);
        }
        return null;
    }

    /**
     * Parses the stanzaXml into a step club extension, tags it with the push type and applies it
     * to the matching game. An unknown game is only fetched again when the type is start_game; for
     * any other type the event is dropped. XML parse errors are logged and rethrown as
     * JSONException, so the caller has a single failure path.
     */
    private void handleStepPush(JSONObject gameData) throws JSONException {
        String notificationMessageType = gameData.getString("type");
        String stanzaXml = gameData.getString("stanzaXml");
        StepClubExtension extension;
        try {
            StringReader stringReader = new StringReader(stanzaXml);
            StepClubExtension.StepClubExtensionProvider provider = new StepClubExtension.StepClubExtensionProvider();
            extension = provider.parse(PacketParserUtils.newXmppParser(stringReader), 0);
            extension.setType(notificationMessageType);
            GameRepository gameRepository = StepClubDependencies.getRepository();
            StepClubGame game = gameRepository.resolveGame(extension);
            if (game == null && "start_game".equals(notificationMessageType)) {
                gameRepository.refreshGame(App.getAppContext());
            } else if (game != null) {
                game.applyEvent(extension);
            }
        } catch (XmlPullParserException | IOException | SmackException e) {
            AppLog.logInfoIfEnabled(TAG, "Error parsing Step push: " + gameData, e);
            throw new JSONException("Step push parsing failed");
        }
    }

    /**
     * getString throws when a key is absent, so the isEmpty check below only has to catch an empty
     * from value. A sender without the bare-JID form is completed with the youchat domain; for
     * example, "u1" becomes "u1@youchat".
     */
    private void handleFriendRequest(JSONObject data) throws JSONException {
        String jidResource = data.getString("from");
        String nickname = data.getString("nickname");
        String notificationMessageText = data.getString("text");
        if (TextUtils.isEmpty(jidResource)) {
            return;
        }
        if (!org.jxmpp.util.XmppStringUtils.isBareJid(jidResource)) {
            jidResource = org.jxmpp.util.XmppStringUtils.completeJidFrom(jidResource, "youchat");
        }
        RosterContact contact = RosterHolder.getRoster().getContact(jidResource);
        // For a sender already in the roster, no notification is shown. Instead, a subscribed
        // presence and then a contact update are queued on the message worker, in that order. An
        // unknown sender is recorded as a pending subscription request and shown as a
        // friend-request notification.
        if (contact != null) {
            PipelineScheduler scheduler = WorkerProvider.getMessageWorker();
            PresenceItem addressedPresence;
            addressedPresence = PresenceItem.create(contact.getUser(), Presence.Type.subscribed);
            ContactSetItem subscriptionAccepted;
            subscriptionAccepted = ContactSetItem.create(contact.getUser(), null);
            scheduler.enqueue(addressedPresence);
            scheduler.enqueue(subscriptionAccepted);
        } else {
            SubscriptionRegistry registry = ServiceLocator.getSyncManager();
            SubscriptionRequest subscriptionRequest = new SubscriptionRequest(jidResource, nickname);
            registry.addSubscription(subscriptionRequest);
            NotificationHelper.notifyFriendRequest(App.getAppContext(), subscriptionRequest, notificationMessageText);
        }
    }

    /**
     * True only when the data map has a type key whose value is exactly steps_club; a missing key
     * gives false.
     */
    private boolean isStepsClubPush(Map<String, String> data) {
        if (data.containsKey("type")) {
            return "steps_club".equals(data.get("type"));
        }
        return false;
    }

    /**
     * Returns true only when the stanza parsed, carries the data extension and converts to a
     * ChatMessage that is then handed to the chat service. The sender is taken from the JSON
     * rather than the stanza, with the youchat domain added to a non-bare value.
     */
    private boolean storeChatMessage(Message _message, JSONObject jsonObject) throws JSONException {
        if (_message == null || !DataExtension.hasExtension(_message)) {
            return false;
        }
        String from = jsonObject.getString("from");
        _message.setFrom(org.jxmpp.util.XmppStringUtils.isBareJid(from) ? from : from + "@youchat");
        ChatMessage message = MessageFactory.fromStanza(_message);
        if (message == null) {
            return false;
        }
        // The archive id is set only when the stanza carries the archived extension; otherwise the
        // message keeps whatever MessageFactory produced.
        ArchivedExtension archived = (ArchivedExtension) _message.getExtension("archived", "urn:xmpp:mam:tmp");
        String archiveId = archived != null ? archived.getId() : null;
        if (archiveId != null) {
            message.setArchiveId(archiveId);
        }
        ServiceLocator.getChatService().addMessage(message);
        return true;
    }

    /**
     * Shows an accepted notice only when both memberId and text are non-empty; an empty value
     * returns silently, while a missing key throws to the caller.
     */
    private void handleUsageMessage(JSONObject jsonObject) throws JSONException {
        String appPackageId = jsonObject.getString("memberId");
        if (StringUtils.isNullOrEmpty(appPackageId)) {
            return;
        }
        String notificationMessageText = jsonObject.getString("text");
        if (StringUtils.isNullOrEmpty(notificationMessageText)) {
            return;
        }
        NotificationHelper.notifyFriendAccepted(App.getAppContext(), notificationMessageText, appPackageId);
    }

    /**
     * Builds the sender as the room JID, a slash and the sender's JID; for example, roomJid
     * "r@conf" with fromJid "u1" gives "r@conf/u1@youchat". The room title is stored as the stanza
     * subject and read back when the message is passed to the repository. It returns false on any
     * of the same failures as storeChatMessage.
     */
    private boolean storeMucMessage(Message _message, JSONObject jsonObject) throws JSONException {
        if (_message == null || !DataExtension.hasExtension(_message)) {
            return false;
        }
        String from = jsonObject.getString("fromJid");
        String roomJID = jsonObject.getString("roomJid");
        String roomTitle = jsonObject.getString("roomTitle");
        _message.setFrom(roomJID + "/" + (org.jxmpp.util.XmppStringUtils.isBareJid(from) ? from : from + "@youchat"));
        _message.setSubject(roomTitle);
        ChatMessage message = MessageFactory.fromStanzaDirected(_message, false);
        if (message == null) {
            return false;
        }
        // Marked as incoming before it is handed to the repository.
        message.setOutgoing(false);
        MucProvider.getRepository().onMessageReceived(message, _message.getSubject());
        return true;
    }
}
