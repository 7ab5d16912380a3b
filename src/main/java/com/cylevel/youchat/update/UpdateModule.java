/*
 * Builds the update package's objects from app-wide singletons: AppPreferences, the chat Realm,
 * ServiceLocator and the XMPP connection holder. Each public method returns new instances. The
 * anonymous helpers read preferences and storage when they are used, not when they are built, so
 * they always reflect current state.
 */
package com.cylevel.youchat.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Process;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.common.util.Strings;
import com.cylevel.youchat.R;
import com.cylevel.youchat.ServiceLocator;
import com.cylevel.youchat.data.chat.ChatMessage;
import com.cylevel.youchat.message.Conversation;
import com.cylevel.youchat.xmpp.XmppConnectionHolder;
import com.cylevel.youchat.xmpp.XmppConnectionManager;
import com.cylevel.youchat.realm.util.RealmUtil;
import com.cylevel.youchat.update.download.AppUpdaterFactory;
import com.cylevel.youchat.util.AppPreferences;

import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;

public class UpdateModule {
    /**
     * Synchronized on the class; each call returns a fresh sync over a fresh session state and
     * source.
     */
    public static synchronized PendingSync createPendingSync() {
        return DefaultPendingSync.create(createSessionState(), createPendingSource());
    }

    /**
     * Returns the concrete LaunchController, wired with a new permission helper, session state,
     * XMPP helper and update checker.
     */
    public static synchronized LaunchController createLaunchHandler() {
        return LaunchController.create(createPermissionHelper(), createSessionState(), createXmppHelper(), createUpdateChecker());
    }

    private static PermissionHelper createPermissionHelper() {
        return new PermissionHelper() {
            // The dialog always checks the storage rationale, whatever the permissions array
            // holds. It cannot be cancelled, so one of its two buttons must be pressed.
            private void showPermissionDialog(final Activity activity, final String[] permissions) {
                AlertDialog.Builder builder;
                // With a rationale due, retry asks again with 102, so the answer returns through
                // case 102. The other button records storage as not granted, finishes the activity
                // and kills the process.
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    requestPermissions(activity, permissions, 102);
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    AppPreferences.getInstance().setStoragePermissionGranted(false);
                                    activity.finish();
                                    Process.killProcess(Process.myPid());
                                    break;
                            }
                        }
                    };
                    builder = new AlertDialog.Builder(activity)
                            .setTitle(R.string.permission_needed)
                            .setMessage(R.string.permission_explanation_read_write_external_storage)
                            .setPositiveButton(R.string.action_sure_permission, onClickListener)
                            .setNegativeButton(R.string.action_retry_permission, onClickListener);
                } else {
                    // Without a rationale, storage is recorded as not granted before any button is
                    // pressed. Settings opens the app's details screen and then finishes the
                    // activity; cancel only finishes it.
                    AppPreferences.getInstance().setStoragePermissionGranted(false);
                    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                        private void openAppSettings(Activity activity) {
                            // A package URI makes the details screen open for this app.
                            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.parse("package:" + activity.getPackageName()));
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            activity.startActivityForResult(intent, 100);
                        }

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    activity.finish();
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    openAppSettings(activity);
                                    activity.finish();
                                    break;
                            }
                        }
                    };
                    builder = new AlertDialog.Builder(activity)
                            .setTitle(R.string.permission_needed)
                            .setMessage(R.string.permission_explanation_enable_manually_read_write_external_storage)
                            .setPositiveButton(R.string.action_settings, onClickListener)
                            .setNegativeButton(R.string.action_cancel, onClickListener);
                }
                builder.setCancelable(false).show();
            }

            @Override
            public void requestPermissions(Activity activity, String[] permArray, int requestCode) {
                ActivityCompat.requestPermissions(activity, permArray, requestCode);
            }

            @Override
            public boolean handlePermissionResult(Activity activity, int requestCode, String[] permissions,
                                                  int[] grantResults) {
                // Listing default first does not change the switch; any code other than 101 to 103
                // returns false so the caller can handle it elsewhere.
                switch (requestCode) {
                    default:
                        return false;
                    case 101:
                        // An empty result means the request was interrupted, so false is returned.
                        // Storage is found by name because the request held two permissions, and
                        // the contacts answer is not acted on.
                        boolean diagnosticMtd = grantResults.length != 0;
                        if (!diagnosticMtd) return false;
                        for (int i = 0; i < permissions.length; i++) {
                            if (!permissions[i].equals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) continue;
                            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                                String[] permArray = new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                showPermissionDialog(activity, permArray);
                            }
                        }
                        return true;
                    // Code 102 asks for storage alone, so only index 0 is checked.
                    case 102:
                        boolean storageGranted = grantResults.length != 0;
                        if (!storageGranted) return false;
                        if (permissions[0].equals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                            String[] permArray = new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
                            showPermissionDialog(activity, permArray);
                        }
                        return true;
                    // Contacts needs no follow-up; only whether an answer arrived is reported.
                    case 103:
                        return grantResults.length != 0;
                }
            }

            @Override
            public boolean shouldShowRationale(Activity activity, String permission) {
                return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
            }

            @Override
            public boolean isGranted(Context context, String permission) {
                int accessGranted = ContextCompat.checkSelfPermission(context, permission);
                return accessGranted == PackageManager.PERMISSION_GRANTED;
            }
        };
    }

    // Groups the user's matching messages by conversation id
    private static PendingSync.PendingSource createPendingSource() {
        // Reads the chat Realm on each call and returns an empty map when there are no
        // conversations. Every conversation gets an entry, possibly empty. If two conversations
        // yield the same key, put keeps only the later list.
        return userId -> {
            HashMap<String, List<ChatMessage>> pending = new HashMap<>();
            RealmResults<Conversation> conversations = RealmUtil.getChatRealm().where(Conversation.class).findAll();
            if (conversations.isEmpty()) {
                return pending;
            }
            for (Conversation conversation : conversations) {
                RealmQuery<com.cylevel.youchat.message.ChatMessage> query = conversation.getMessages().where();
                // Only messages sent by this user, with neither excluded type and with status 0,
                // are taken as pending.
                query.equalTo("from", userId);
                query.notEqualTo("type", Integer.valueOf(1000));
                query.notEqualTo("type", Integer.valueOf(1100));
                query.equalTo("status", Integer.valueOf(0));
                RealmResults<com.cylevel.youchat.message.ChatMessage> messages = query.findAll();
                ArrayList<ChatMessage> list = new ArrayList<>(messages.size());
                for (com.cylevel.youchat.message.ChatMessage message : messages) {
                    list.add(ChatMessage.loadFromRealm(message));
                }
                // Group chats are keyed by group id (the room name), and the others by contact id,
                // which a one-to-one conversation keeps in its status field.
                pending.put(conversation.isGroup() ? conversation.getRoomName() : conversation.getStatus(), list);
            }
            return pending;
        };
    }

    /**
     * Wraps the updater from AppUpdaterFactory, which receives every call that AppUpdateManager
     * delegates.
     */
    private static UpdateChecker createUpdateChecker() {
        return AppUpdateManager.create(AppUpdaterFactory.create());
    }

    private static XmppHelper createXmppHelper() {
        return new XmppHelper() {
            // Hands the connected socket to the chat service's session.
            private void registerPresence(XMPPTCPConnection connection) {
                ServiceLocator.getChatService().getSession().attachConnection(connection);
            }

            // Both values must be non-blank; a blank username fails before the password is looked
            // at.
            private boolean hasCredentials(String username, String password) {
                if (Strings.isEmptyOrWhitespace(username)) return false;
                return !Strings.isEmptyOrWhitespace(password);
            }

            // Uses the stored user name and access token. It returns null when either is blank and
            // otherwise the holder's manager for that pair.
            private XmppConnectionManager createManager() {
                AppPreferences preferences = AppPreferences.getInstance();
                String username = preferences.getUserName();
                String password = preferences.getAccessToken();
                if (!hasCredentials(username, password)) return null;
                return XmppConnectionHolder.getManager(username, password);
            }

            // Synchronized on the helper; without credentials it reports false rather than
            // touching a connection.
            @Override
            public synchronized boolean isXmppAuthenticated() {
                XmppConnectionManager xmpp = createManager();
                if (xmpp == null) return false;
                return xmpp.getConnection().isAuthenticated();
            }

            @Override
            public void connectXmpp() {
                // Connecting runs on the socket client's executor. A SmackException ends the task
                // without attaching the connection; only a successful connect reaches
                // registerPresence.
                ServiceLocator.getSocketClient().execute(new Runnable() {
                    public void run() {
                        XmppConnectionManager xmpp = createManager();
                        if (xmpp == null) return;
                        try {
                            xmpp.connect();
                        } catch (SmackException e) {
                            return;
                        }
                        XMPPTCPConnection connection = xmpp.getConnection();
                        registerPresence(connection);
                    }
                });
            }
        };
    }

    private static SessionState createSessionState() {
        return new SessionState() {
            // Signed in means the device-registered flag is set. The user id is the stored user
            // key, which the pending source compares with each message's sender.
            @Override
            public boolean isSignedIn() {
                return AppPreferences.getInstance().isDeviceRegistered();
            }

            @Override
            public String getUserId() {
                return AppPreferences.getInstance().getUserKey();
            }
        };
    }
}
