/*
 * Posts and cancels the app's system notifications: one-to-one and group chat messages, group
 * events, friend requests and acceptances, and step-club game events. Chat messages are first
 * resolved to a contact through a VCardLoader subscription, and the notification is posted from
 * that callback. Chat and group notifications use chatId.hashCode() as their id, so a newer one
 * replaces the older one for the same chat, and the cancel methods remove it by the same hash.
 * Friend-request notifications go through a lazily created NotificationManagerCompat with the
 * member id as tag and the fixed id 1001. Avatars come from the contact's file or a stored
 * attachment, clipped to a circle and scaled.
 */
package com.cylevel.youchat.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import com.cylevel.youchat.App;
import com.cylevel.youchat.R;
import com.cylevel.youchat.ServiceLocator;
import com.cylevel.youchat.chat.MainChatActivity;
import com.cylevel.youchat.chat.NewFriendsActivity;
import com.cylevel.youchat.data.chat.ChatMessage;
import com.cylevel.youchat.message.Attachment;
import com.cylevel.youchat.muc.MucMember;
import com.cylevel.youchat.realm.util.RealmUtil;
import com.cylevel.youchat.stepclub.model.net.StepClubExtension;
import com.cylevel.youchat.callback.subscription.SubscriptionRequest;
import com.cylevel.youchat.util.AppPreferences;
import com.cylevel.youchat.util.DeviceUtils;
import com.cylevel.youchat.util.StringUtils;
import com.cylevel.youchat.vcard2.VCardLoader;
import com.cylevel.youchat.vcard2.VCardLoaderFactory;
import com.cylevel.youchat.vcard2.VCardRepositoryProvider;
import com.cylevel.youchat.vcard2.model.Contact;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.realm.Realm;

import org.jxmpp.util.XmppStringUtils;

import java.io.File;
import java.util.List;

/**
 * Helper class for post/cancel notifications
 */
public class NotificationHelper {
    /**
     * Created on first use by getCompatManager from the application context, then reused.
     */
    private static NotificationManagerCompat compatManager;
    /**
     * Cached colour. Zero means it has not been loaded yet.
     */
    private static int notificationColor;
    /**
     * Incremented for every friend-request PendingIntent. Intents that differ only in extras count
     * as equal to PendingIntent, so a fresh request code keeps one member's Accept from
     * overwriting another's.
     */
    private static int requestCodeCounter = 0;

    public static void cancelAll(Context context) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
    }

    /**
     * Loud and silent variants differ only in priority: PRIORITY_MAX versus PRIORITY_LOW (-1). The
     * -1 value later strips sound and vibration in postGroupNotification.
     */
    public static void notifyChatMessages(final Context context,
                                          final ChatMessage message,
                                          final long unreadMessagesCount) {
        loadAndNotifyChat(context, message, unreadMessagesCount, Notification.PRIORITY_MAX);
    }

    public static void notifySilentChatMessages(final Context context,
                                                final ChatMessage message,
                                                final long unreadMessagesCount) {
        loadAndNotifyChat(context, message, unreadMessagesCount, Notification.PRIORITY_LOW);
    }

    /**
     * Normalizes the sender to a bare JID and subscribes to a new VCardLoader's stream. It posts
     * once, when the matching contact arrives, using the contact name as title and the thread id
     * as notification key.
     */
    private static void loadAndNotifyChat(final Context context,
                                          final ChatMessage message,
                                          final long unreadMessagesCount,
                                          final int priority) {
        if (message == null) {
            return;
        }
        // A null result from normalizeChatId is treated as empty here, so senders that cannot be
        // turned into a bare JID produce no notification.
        final String chatId = normalizeChatId(message.getSender());
        if (StringUtils.isEmpty(chatId)) {
            return;
        }
        final VCardLoader loader = VCardLoaderFactory.create();
        // The Disposable is held in a one-element array so the anonymous consumer can reach the
        // subscription that subscribe() returns after the consumer was created.
        final Disposable[] disposables = new Disposable[1];
        disposables[0] = loader.observe().subscribe(new Consumer<Contact>() {
            @Override
            public void accept(Contact vCard) {
                // The loader stream may carry other contacts. Only the card whose JID equals the
                // normalized sender is used.
                if (vCard == null || !vCard.getJid().equals(chatId)) {
                    return;
                }
                // Disposing after the first match stops later emissions of the same card from
                // posting duplicates. The null check covers an emission that arrives before
                // subscribe() has returned.
                if (disposables[0] != null && !disposables[0].isDisposed()) {
                    disposables[0].dispose();
                }
                String subTitle = vCard.getName();
                String content;
                // With 3 unread, the plural resource gets quantity 3 and the argument 3. With 1 or
                // 0 unread, the message's own description is shown instead.
                if (unreadMessagesCount > 1) {
                    content = context.getResources().getQuantityString(
                            R.plurals.numberOfNewTextMessages,
                            (int) unreadMessagesCount, unreadMessagesCount
                    );
                } else {
                    content = message.describe(context);
                }

                // Falls back to the app icon when neither a contact file nor a stored attachment
                // gives a decodable image.
                Bitmap avatar = loadCircularAvatar(chatId);
                if (avatar == null) {
                    avatar = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_notifications);
                }

                // The thread id becomes the notification key, so every new message in a thread
                // replaces that thread's notification. The raw sender is passed for the
                // chat-opening intent.
                postGroupNotification(
                        context,
                        message.getThreadId(),
                        message.getSender(),
                        subTitle,
                        content,
                        avatar,
                        getNotificationSound(),
                        priority
                );
            }
        });
        // Requested only after subscribing, so a reply emitted right away still reaches the
        // consumer.
        loader.request(chatId);
    }

    public static void notifyGroupMessages(final Context context,
                                           final ChatMessage message,
                                           final long unreadMessagesCount,
                                           final String groupAdmin) {
        loadAndNotifyGroup(context, message, unreadMessagesCount, groupAdmin, Notification.PRIORITY_MAX);
    }

    public static void notifySilentGroupMessages(final Context context,
                                                 final ChatMessage message,
                                                 final long unreadMessagesCount,
                                                 final String groupAdmin) {
        loadAndNotifyGroup(context, message, unreadMessagesCount, groupAdmin, Notification.PRIORITY_LOW);
    }

    /**
     * Same contact lookup as the one-to-one path, but the sender's card supplies only the author's
     * name. Title and avatar come from the group thread.
     */
    private static void loadAndNotifyGroup(final Context context,
                                           final ChatMessage message,
                                           final long unreadMessagesCount,
                                           final String groupAdmin,
                                           final int priority) {
        // Unlike loadAndNotifyChat, no null check on message is made first.
        final String chatId = normalizeChatId(message.getSender());
        if (StringUtils.isEmpty(chatId)) {
            return;
        }
        final VCardLoader loader = VCardLoaderFactory.create();
        final Disposable[] disposables = new Disposable[1];
        disposables[0] = loader.observe().subscribe(new Consumer<Contact>() {
            @Override
            public void accept(Contact vCard) {
                if (vCard == null || !vCard.getJid().equals(chatId)) {
                    return;
                }
                if (disposables[0] != null && !disposables[0].isDisposed()) {
                    disposables[0].dispose();
                }
                String authorId = vCard.getName();
                String mucId = message.getThreadId();
                // The thread id is cut to its bare form when it carries a resource, then used as
                // the key for RealmUtil.getGroupName.
                String name = !XmppStringUtils.isBareJid(mucId) ? XmppStringUtils.parseBareJid(mucId) : mucId;
                name = RealmUtil.getGroupName(name);

                String content;
                // For 5 unread messages the string receives 5. A single message shows "author :
                // description".
                if (unreadMessagesCount > 1) {
                    content = context.getString(
                            R.string.chat_message_notification_sent_more_unread_messages,
                            unreadMessagesCount
                    );
                } else {
                    content = authorId + " : " + message.describe(context);
                }

                Bitmap avatar = loadCircularAvatar(message.getThreadId());
                if (avatar == null) {
                    avatar = BitmapFactory.decodeResource(
                            context.getResources(), R.mipmap.ic_notifications_group);
                }

                // A non-null groupAdmin overrides the looked-up group name as the title.
                String title = groupAdmin != null ? groupAdmin : name;

                postChatNotification(
                        context,
                        message.getThreadId(),
                        message.getSender(),
                        title,
                        content,
                        avatar,
                        getNotificationSound(),
                        priority
                );
            }
        });
        loader.request(chatId);
    }

    /**
     * Posts a single-request notification with Accept and Ignore actions (message type 1). Nothing
     * is posted when notifications are disabled in AppPreferences.
     */
    static void notifyFriendRequest(Context context,
                                    SubscriptionRequest request,
                                    String groupAdmin) {
        if (!AppPreferences.getInstance().isNotificationsEnabled()) {
            return;
        }
        String memberId = request.getPhone();
        String title = request.getName();
        String text;
        // A request without a name falls back to the app name as title and shows groupAdmin as the
        // text.
        if (TextUtils.isEmpty(title)) {
            title = context.getString(R.string.app_name);
            text = groupAdmin;
        } else {
            text = context.getString(R.string.new_friends_one_friend_notification);
        }
        postFriendRequestNotification(
                context, memberId, title, text, 1, loadCircularAvatar(memberId), getNotificationSound()
        );
    }

    public static void notifyStepClubGame(Context context, StepClubExtension payload) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager == null) {
            return;
        }

        final String typeOfGame = payload.getType();
        int resId;
        // Only the two payload types produce a notification. Any other type returns before
        // anything is built.
        switch (typeOfGame) {
            case "start_game":
                resId = R.string.step_club_game_started;
                break;
            case "end_game":
                resId = R.string.step_club_game_finished;
                break;
            default:
                return;
        }

        String title = context.getString(resId);
        final Intent intent = MainChatActivity.createStepGameIntent(context, payload.getId());
        // CLEAR_TOP brings an existing MainChatActivity forward and removes the activities above
        // it, instead of stacking a new copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // A fixed request code with FLAG_UPDATE_CURRENT means each new game event replaces the
        // extras of the previous pending intent. The fixed notify id 1324 likewise replaces the
        // previous game notification.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 1323, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "you_chat_step_club");
        notificationBuilder.setSmallIcon(R.mipmap.ic_notifications_status_bar);
        notificationBuilder.setContentTitle(context.getString(R.string.step_club_title));

        notificationBuilder.setContentText(title);
        notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_notifications));
        notificationBuilder.setColor(getNotificationColor());
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setContentIntent(pendingIntent);

        notificationManager.notify(1324, notificationBuilder.build());
    }

    /**
     * Cancels by tag memberId and id 1001, the same pair postFriendRequestNotification posts with,
     * so it removes only that member's notification.
     */
    public static void cancelFriendRequestNotification(Context context, String memberId) {
        cancelNotification(memberId, 1001);
    }

    /**
     * The app name is the title and the caller's text is the body. Fixed id 1002 means a newer
     * acceptance replaces the previous one rather than stacking.
     */
    static void notifyFriendAccepted(Context context, String title, String memberId) {
        if (!AppPreferences.getInstance().isNotificationsEnabled()) {
            return;
        }
        String groupAdmin = context.getString(R.string.app_name);

        Bitmap avatar = loadCircularAvatar(memberId);
        if (avatar == null) {
            avatar = BitmapFactory.decodeResource(
                    context.getResources(), R.drawable.ic_person_add_participants);
        }

        String chatId = memberId;

        Intent mainIntent = MainChatActivity.createMobileContactsIntent(context, chatId);
        PendingIntent intent = PendingIntent.getActivity(context, 0, mainIntent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "you_chat_other");
        notificationBuilder.setSmallIcon(R.drawable.ic_person_add_participants);
        notificationBuilder.setLargeIcon(avatar);
        notificationBuilder.setContentTitle(groupAdmin);
        notificationBuilder.setContentText(title);

        notificationBuilder.setContentIntent(intent);
        notificationBuilder.setAutoCancel(true);

        notificationBuilder.setSound(getNotificationSound());

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(1002, notificationBuilder.build());
        }
    }

    static void notifyGroupAdminChange(Context context, String chatId, String groupName, MucMember member) {
        String message = member.getNick();
        String eventMessage;

        // Affiliation 1 selects the add-admin string and 2 the remove-admin string. Any other
        // value posts nothing.
        if (member.getAffiliation() == 1) {
            eventMessage = context.getString(R.string.muc_notif_event_add_admin, message);
        } else if (member.getAffiliation() == 2) {
            eventMessage = context.getString(R.string.muc_notif_event_remove_admin, message);
        } else {
            return;
        }

        Bitmap avatar = loadCircularAvatar(chatId);
        if (avatar == null) {
            avatar = BitmapFactory.decodeResource(
                    context.getResources(), R.mipmap.ic_notifications_group);
        }

        // Group events reuse the chat notification path, so they share the group's
        // chatId.hashCode() slot and replace any pending message notification for that group.
        postChatNotification(
                context,
                chatId,
                "",
                groupName,
                eventMessage,
                avatar,
                getNotificationSound(),
                Notification.PRIORITY_MAX
        );
    }

    /**
     * Matches the id used by postChatNotification and postGroupNotification, which post with no
     * tag.
     */
    public static void cancelChatNotificationById(Context context, String chatId) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(chatId.hashCode());
        }
    }

    /**
     * The admin, not the group name, becomes the title. The group name appears in the body text.
     */
    static void notifyGroupClosed(Context context, String chatId, String admin, String groupName) {
        String eventMessage = context.getString(R.string.closed_group, groupName);

        Bitmap avatar = loadCircularAvatar(chatId);
        if (avatar == null) {
            avatar = BitmapFactory.decodeResource(
                    context.getResources(), R.mipmap.ic_notifications_group);
        }

        postChatNotification(
                context,
                chatId,
                "",
                admin,
                eventMessage,
                avatar,
                getNotificationSound(),
                Notification.PRIORITY_MAX
        );
    }

    static void notifyGroupOwnerChange(Context context, String chatId, String groupName, MucMember newOwner) {
        String message = context.getString(R.string.muc_notif_event_change_ownder, newOwner.getNick());

        Bitmap avatar = loadCircularAvatar(chatId);
        if (avatar == null) {
            avatar = BitmapFactory.decodeResource(
                    context.getResources(), R.mipmap.ic_notifications_group);
        }

        postChatNotification(
                context,
                chatId,
                "",
                groupName,
                message,
                avatar,
                getNotificationSound(),
                Notification.PRIORITY_MAX
        );
    }

    static void notifyAddedToGroup(Context context, String chatId, String groupName, String owner) {
        String message = context.getString(R.string.added_you_to_group, owner);

        Bitmap avatar = loadCircularAvatar(chatId);
        if (avatar == null) {
            avatar = BitmapFactory.decodeResource(
                    context.getResources(), R.mipmap.ic_notifications_group);
        }

        postChatNotification(
                context,
                chatId,
                "",
                groupName,
                message,
                avatar,
                getNotificationSound(),
                Notification.PRIORITY_MAX
        );
    }

    /**
     * Posted through the same per-group slot as the other group events, so it also replaces that
     * group's message notification.
     */
    static void notifyRemovedFromGroup(Context context, String chatId, String groupName, String owner) {
        String message = context.getString(R.string.removed_you_from_group, owner);

        Bitmap avatar = loadCircularAvatar(chatId);
        if (avatar == null) {
            avatar = BitmapFactory.decodeResource(
                    context.getResources(), R.mipmap.ic_notifications_group);
        }

        postChatNotification(
                context,
                chatId,
                chatId,
                groupName,
                message,
                avatar,
                getNotificationSound(),
                Notification.PRIORITY_MAX
        );
    }

    /**
     * messageType is either 1, for one request with actions, or the count of pending requests,
     * which is shown with setNumber. For example, 4 requests give the new-friends icon, no buttons
     * and the number 4.
     */
    private static void postFriendRequestNotification(Context context, String memberId,
                                                      String title,
                                                      String text, int messageType,
                                                      Bitmap avatar, Uri notificationSound) {
        Intent mainIntent = MainChatActivity.createIntent(context);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Intent newFriendsIntent = NewFriendsActivity.createIntentForMember(memberId);
        // The stack opens MainChatActivity under NewFriendsActivity, so Back from the member
        // screen returns to the main screen.
        PendingIntent intent = PendingIntent.getActivities(context, requestCodeCounter++, new Intent[]{
                mainIntent,
                newFriendsIntent
        }, PendingIntent.FLAG_UPDATE_CURRENT);

        // a single request gets the "add" icon and accept/ignore actions
        int resId = messageType == 1 ?
                R.drawable.ic_person_add_participants :
                R.drawable.ic_new_friends;

        // Used only when the caller gave no avatar, so the large icon falls back to the same
        // drawable as the small icon.
        if (avatar == null) {
            avatar = BitmapFactory.decodeResource(context.getResources(), resId);
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "you_chat_other");
        notificationBuilder.setSmallIcon(resId);
        notificationBuilder.setLargeIcon(avatar);
        notificationBuilder.setColor(getNotificationColor());
        notificationBuilder.setPriority(Notification.PRIORITY_HIGH);
        // Every friend-request notification joins one group key, so the system can bundle several
        // of them.
        notificationBuilder.setGroup("com.cylevel.youchat.group.FRIEND_REQUESTS");

        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(text);

        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setContentIntent(intent);
        notificationBuilder.setSound(notificationSound);

        if (messageType == 1) {
            Intent acceptIntent = NewFriendRequestActionReceiver.createAcceptIntent(memberId);
            PendingIntent acceptPendingIntent = PendingIntent.getBroadcast(context, requestCodeCounter++,
                    acceptIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
            Intent rejectIntent = NewFriendRequestActionReceiver.createRejectIntent(memberId);
            PendingIntent rejectPendingIntent = PendingIntent.getBroadcast(context, requestCodeCounter++,
                    rejectIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

            notificationBuilder.addAction(
                    0, context.getString(R.string.action_accept_friend), acceptPendingIntent
            );
            notificationBuilder.addAction(
                    0, context.getString(R.string.action_ignore_friend), rejectPendingIntent
            );
        } else {
            notificationBuilder.setNumber(messageType);
        }

        Notification notification = notificationBuilder.build();
        // Each member gets its own notification, keyed by tag and 1001. The multi-request summary
        // passes a null tag and so takes a separate slot.
        postNotification(memberId, 1001, notification);
    }

    /**
     * groupAdmin is accepted but not read here. The intent is built from chatId alone.
     */
    private static void postChatNotification(Context context, final String chatId,
                                             String groupAdmin, final String title,
                                             final String text, Bitmap avatar,
                                             Uri notificationSound, final int priority) {
        Intent mainIntent = MainChatActivity.createChatIdOrMessagesIntent(context, chatId);
        mainIntent.putExtra("extra.open_chat.id", chatId);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Setting the action to chatId makes each chat's intent distinct under Intent equality.
        // Without it, the shared request code 0 would make every chat notification open the same
        // PendingIntent.
        mainIntent.setAction(chatId);

        // FLAG_ONE_SHOT lets the pending intent fire once, so a second tap after reuse does
        // nothing.
        PendingIntent intent = PendingIntent.getActivity(context, 0, mainIntent,
                PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "you_chat_message");
        notificationBuilder.setSmallIcon(R.mipmap.ic_notifications_group_status_bar);

        notificationBuilder.setContentTitle(title);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setContentIntent(intent);
        notificationBuilder.setSound(notificationSound);
        notificationBuilder.setPriority(priority);
        notificationBuilder.setLargeIcon(avatar);
        // Null text leaves the notification with a title only.
        if (text != null) {
            notificationBuilder.setContentText(text);
        }

        // silent priority
        if (priority == -1) {
            // PRIORITY_LOW equals -1, so the silent entry points land here and lose both vibration
            // and the sound set above.
            notificationBuilder.setVibrate((long[]) null);
            notificationBuilder.setSound(null);
        }

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // The id is the chat id's hash, so posting again for the same chat replaces the
            // existing notification.
            notificationManager.notify(chatId.hashCode(), notificationBuilder.build());
        }
    }

    /**
     * Uses the compat manager so a tag can be passed. A null tag plus id works like a plain id.
     */
    private static void postNotification(String tag, int id, Notification notification) {
        NotificationManagerCompat compatManager = getCompatManager();

        compatManager.notify(tag, id, notification);
    }

    private static void cancelNotification(String tag, int id) {
        NotificationManagerCompat compatManager = getCompatManager();

        compatManager.cancel(tag, id);
    }

    public static void cancelSummaryNotification(Context context) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }
        notificationManager.cancel(1322);
    }

    /**
     * Loaded once from the application context. A resource colour that happens to be 0 would be
     * read again on every call.
     */
    private static int getNotificationColor() {
        if (notificationColor == 0) {
            notificationColor = App.getAppContext().getResources().getColor(R.color.colorNotification);
        }
        return notificationColor;
    }

    /**
     * Tries the contact's avatar file first. If that is missing or fails to decode, it uses the
     * attachment stored in Realm under chatId. Returns null when neither yields a bitmap.
     */
    public static Bitmap loadCircularAvatar(String chatId) {
        Contact contact = VCardRepositoryProvider.getRepository().getContact(chatId);
        Bitmap circleBitmap = null;
        if (contact != null) {
            if (contact.getAvatarPath() != null && new File(contact.getAvatarPath()).exists()) {
                circleBitmap = loadCircularAvatarFromFile(contact.getAvatarPath());
                if (circleBitmap != null) {
                    return circleBitmap;
                }
            }
        }

        Attachment resource = RealmUtil.getAttachment(chatId);
        if (resource == null) {
            return null;
        }

        byte[] blob = resource.getData();
        if (blob == null) {
            return null;
        }
        Bitmap bitmap = BitmapFactory
                .decodeByteArray(blob, 0, blob.length);

        if (bitmap == null) {
            return null;
        }

        // Same circle-clip steps as loadCircularAvatarFromFile, applied to bytes stored in Realm.
        circleBitmap = Bitmap.createBitmap(bitmap
                .getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(circleBitmap);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap
                .getHeight());

        RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        // Starts from a fully transparent canvas, so the pixels outside the oval stay clear.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(Color.RED);
        // The red is never seen. The opaque oval only marks where SRC_IN may draw.
        canvas.drawOval(rectF, paint);

        // SRC_IN keeps source pixels only where the destination, the oval, is opaque, which clips
        // the photo to the circle.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        // The source is recycled because only the clipped copy is returned.
        bitmap.recycle();

        // A non-square source produces an ellipse that this step then stretches into a square of
        // 64 dp per side.
        int targetWidth = (int) DeviceUtils.dpToPx(64.0F);
        circleBitmap =
                Bitmap.createScaledBitmap(circleBitmap, targetWidth,
                        targetWidth, true);
        return circleBitmap;
    }

    /**
     * Decodes the file at full size, then clips and scales it exactly as loadCircularAvatar does.
     * Returns null when the file does not decode.
     */
    private static Bitmap loadCircularAvatarFromFile(
            String
                    filePath) {
        Bitmap bitmap = BitmapFactory
                .decodeFile(filePath);

        if (bitmap == null) {
            return null;
        }

        Bitmap
                circleBitmap = Bitmap.createBitmap(
                bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(
                circleBitmap);
        Paint paint = new Paint(
        );
        Rect rect = new Rect(0,
                0, bitmap.getWidth(),
                bitmap.getHeight());

        RectF
                rectF = new RectF(rect);

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint
                .setColor(Color.RED);
        canvas.drawOval(rectF, paint);

        paint.setXfermode(
                new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap,
                rect, rect, paint);

        bitmap.recycle();

        int targetWidth = (int) DeviceUtils.dpToPx(64.0F);
        circleBitmap =
                Bitmap.createScaledBitmap(circleBitmap, targetWidth,
                        targetWidth, true);
        return circleBitmap;
    }

    /**
     * Lazily created from the application context so callers without a Context can post and
     * cancel.
     */
    private static NotificationManagerCompat
    getCompatManager() {
        if (compatManager == null) {
            compatManager = NotificationManagerCompat.from(App.getAppContext());
        }
        return compatManager;
    }

    /**
     * Cancels the same hash-based id that the chat posting methods use, here through the compat
     * manager.
     */
    public static void cancelChatNotification(String chatId) {
        getCompatManager().cancel(chatId.hashCode());
    }

    /**
     * Used for one-to-one messages. The intent opens the chat by the sender's username and keeps
     * the thread id as extra and action, so each thread has its own pending intent and
     * notification slot.
     */
    private static void postGroupNotification(Context context,
                                              String chatId, String groupAdmin,
                                              String title, String text,
                                              Bitmap avatar,
                                              Uri notificationSound,
                                              int priority) {

        Intent mainIntent = MainChatActivity.createChatUsernameIntent(context, groupAdmin);
        mainIntent.putExtra("extra.open_chat.id", chatId);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mainIntent.setAction(chatId);

        PendingIntent intent = PendingIntent.getActivity(context, 0, mainIntent,
                PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "you_chat_message");
        notificationBuilder.setSmallIcon(R.mipmap.ic_notifications_status_bar);
        notificationBuilder.setPriority(priority);

        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(text);

        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setContentIntent(intent);
        notificationBuilder.setSound(notificationSound);
        notificationBuilder.setLargeIcon(avatar);

        // silent priority
        if (priority == -1) {
            notificationBuilder.setVibrate((long[]) null);
            notificationBuilder.setSound(null);
        }

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(chatId.hashCode(), notificationBuilder.build());
        }
    }

    /**
     * "123@youchat/phone" becomes "123@youchat". A bare JID is returned as is, and a plain "123"
     * is completed to "123@youchat". Null means no bare JID could be formed.
     */
    public static String normalizeChatId(String chatId) {
        String memberId = chatId;
        if (XmppStringUtils.isFullJID(chatId)) {
            memberId = XmppStringUtils.parseBareJid(chatId);
        }
        if (XmppStringUtils.isBareJid(memberId)) {
            return memberId;
        }

        // Reached only when the input was neither a full nor a bare JID. The original string is
        // used as the local part.
        memberId = XmppStringUtils.completeJidFrom(chatId, "youchat");
        if (XmppStringUtils.isBareJid(memberId)) {
            return memberId;
        }

        return null;
    }

    /**
     * Null when sounds are disabled in AppPreferences, which leaves the notification without a
     * sound.
     */
    private static Uri getNotificationSound() {
        if (AppPreferences.getInstance().isSoundsEnabled()) {
            return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }

        return null;
    }

    /**
     * Rebuilds the friend-request notification from the sync manager's pending list: nothing for
     * none, one actionable notification for one, and a silent numbered summary for several.
     */
    public static void notifyPendingFriendRequests(Context context) {
        if (!AppPreferences.getInstance().isNotificationsEnabled()) {
            return;
        }

        // Opened before the lookup and closed in finally, so it is released on every return path,
        // including the early return for an empty list.
        Realm realm = RealmUtil.getContactRealm();
        try {
            List<SubscriptionRequest> requests =
                    ServiceLocator.getSyncManager().getSubscriptions();
            int size = requests.size();
            if (size == 0) {
                return;
            } else if (size == 1) {
                SubscriptionRequest request = requests.get(0);
                String id = request.getPhone();
                String title = request.getName();
                String text = context.getString(R.string.new_friends_one_friend_notification);
                postFriendRequestNotification(context,
                        id,
                        title,
                        text,
                        1,
                        loadCircularAvatar(id),
                        getNotificationSound());
            } else {
                Bitmap avatar = BitmapFactory.decodeResource(
                        context.getResources(), R.drawable.ic_new_friends
                );
                // Joins the non-empty names with commas. For the names "A", "" and "B", the title
                // is "A, B" while the count stays 3.
                StringBuilder title = new StringBuilder();
                for (SubscriptionRequest request : requests) {
                    String name = request.getName();
                    if (TextUtils.isEmpty(name)) {
                        continue;
                    }
                    if (title.length() > 0) {
                        title.append(", ");
                    }
                    title.append(name);
                }
                String text = context.getResources().getQuantityString(
                        R.plurals.numberOfFriendRequests,
                        size,
                        size
                );
                // A null tag and null sound give the summary its own untagged 1001 slot, with no
                // sound and no Accept or Ignore buttons.
                postFriendRequestNotification(
                        context,
                        null,
                        title.toString(),
                        text,
                        size,
                        avatar,
                        null
                );
            }
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

}
