/*
 * Publishes the connected user's own profile card, uploading a pending local avatar first. It
 * reads the attachment snapshot for the item's JID. If there is a local file and no remote URL, it
 * uploads through MediaApi, writes the returned URL into the stored Realm record and publishes a
 * card built from that record; otherwise it publishes a card built from the snapshot. Publishing
 * needs stored credentials and an authenticated connection; it saves the vCard, sends presence and
 * emits the card on the vCard update stream. Connection and response failures are retried by
 * re-enqueueing after two seconds.
 */
package com.cylevel.youchat.messenger.domain.workers;

import android.content.Context;
import android.widget.Toast;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.common.util.Strings;
import com.cylevel.youchat.App;
import com.cylevel.youchat.ServiceLocator;
import com.cylevel.youchat.api.ApiError;
import com.cylevel.youchat.api.http.MediaApi;
import com.cylevel.youchat.callback.ApiResult;
import com.cylevel.youchat.messages.paging.WorkerProvider;
import com.cylevel.youchat.xmpp.XmppConnectionHolder;
import com.cylevel.youchat.xmpp.XmppConnectionManager;
import com.cylevel.youchat.roster.manager.RosterHolder;
import com.cylevel.youchat.message.Attachment;
import com.cylevel.youchat.realm.util.RealmUtil;
import com.cylevel.youchat.util.AppPreferences;
import com.cylevel.youchat.util.CardVersion;
import com.cylevel.youchat.util.ProfileCardSync;
import com.cylevel.youchat.util.StringUtils;
import com.cylevel.youchat.util.ThreadUtils;

import io.realm.Realm;
import io.realm.RealmQuery;

import java.io.FileNotFoundException;
import java.net.HttpURLConnection;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;

public class UpdateThisVCardWorker extends Worker {
    public UpdateThisVCardWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    /**
     * Returns success immediately and re-enqueues the item from a timer after 2000 ms. The finally
     * cancels the timer even if enqueueing throws, so its thread does not linger.
     */
    private Result scheduleRetry(UpdateThisVCardItem item) {
        if (item != null) {
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        WorkerProvider.getMessageWorker().enqueue(item);
                    } finally {
                        timer.cancel();
                    }
                }
            }, 2000);
        }
        return Result.success();
    }

    /**
     * Returns false when Strings.isEmptyOrWhitespace holds for either the user name or the access token.
     */
    private boolean areCredentialsPresent(String userName, String accessToken) {
        if (Strings.isEmptyOrWhitespace(userName)) return false;
        return !Strings.isEmptyOrWhitespace(accessToken);
    }

    /**
     * Returns null when the user name or access token is blank; callers then end with success and
     * no retry.
     */
    private XmppConnectionManager getXmppConnection() {
        AppPreferences pref = AppPreferences.getInstance();
        String userName = pref.getUserName();
        String accessToken = pref.getAccessToken();
        if (!areCredentialsPresent(userName, accessToken)) {
            return null;
        }
        return XmppConnectionHolder.getManager(userName, accessToken);
    }

    @Override
    public Result doWork() {
        UpdateThisVCardItem item = PipelineItemFactory.create(getInputData());
        if (item == null) {
            // nothing to do
            return Result.success();
        }
        String jid = item.getJid();
        // No stored attachment for the JID means there is nothing to publish.
        Attachment attachment = RealmUtil.getAttachment(jid);
        if (attachment == null) return Result.success();

        // The upload runs only for a local avatar file that has no remote URL yet. The local path
        // is what gets passed to uploadAvatar.
        boolean isUploadNeeded = (attachment.getRemoteUrl() == null) && (attachment.getLocalPath() != null);
        if (isUploadNeeded) {
            String filePath = attachment.getLocalPath();

            MediaApi mediaApi = ServiceLocator.getHttpClient();
            ApiResult<String> result = null;
            // A missing file ends the job with no retry, while a null result is retried.
            try {
                result = mediaApi.uploadAvatar(filePath);
            } catch (FileNotFoundException ignored) { return Result.success(); }

            if (result == null) return scheduleRetry(item);
            // Any error is shown as a toast on the main thread. HTTP 500 and 503 end the job
            // without retry; other codes, for example 400, are retried after two seconds.
            if (!result.isSuccess()) {
                final ApiError error = result.getError();
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(App.getAppContext(), error.getMessageResourceId(), Toast.LENGTH_SHORT).show();
                    }
                });
                if (error.getCode() == HttpURLConnection.HTTP_INTERNAL_ERROR ||
                        error.getCode() == HttpURLConnection.HTTP_UNAVAILABLE) {
                    return Result.success();
                }
                return scheduleRetry(item);
            }
            final String path = result.getValue();
            // The uploaded URL goes to the managed record found by username, not to the snapshot,
            // and the job ends if no such record exists. The realm is closed in the outer finally,
            // only after the card has been built from the managed object, since that object cannot
            // be read once its realm is closed.
            Realm realm = RealmUtil.getContactRealm();
            try {
                RealmQuery<Attachment> query = realm.where(Attachment.class);
                query.equalTo("username", jid);
                final Attachment managed = query.findFirst();

                if (managed == null) {
                    return Result.success();
                }
                try {
                    // Returning here still runs the finally below, which publishes the card. Any
                    // return inside that finally replaces this result; for example, an empty path
                    // on an unauthenticated connection ends with the retry result.
                    if (StringUtils.isEmpty(path)) return Result.success();
                    // If the stored version is above the snapshot's, for example 200 against 100,
                    // the transaction also copies the snapshot's size and clears the local path.
                    // Otherwise only the URL, version and checksum change. The checksum is
                    // computed last so that it covers the new values.
                    if (managed.getAvatarVersion() > attachment.getAvatarVersion()) {
                        realm.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                managed.setRemoteUrl(path);
                                managed.setAvatarVersion(System.currentTimeMillis());
                                managed.setSize(attachment.getSize());
                                managed.setLocalPath(null);
                                managed.setChecksum(CardVersion.profileHash(managed));
                            }
                        });
                    } else {
                        realm.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                managed.setRemoteUrl(path);
                                managed.setAvatarVersion(System.currentTimeMillis());
                                managed.setChecksum(CardVersion.profileHash(managed));
                            }
                        });
                    }
                } finally {
                    // Runs whether the transaction succeeded, threw or returned early, so the card
                    // reflects whatever the managed record holds at that point.
                    VCard card = ProfileCardSync.buildCard(managed);
                    XmppConnectionManager connection = getXmppConnection();
                    if (connection == null) {
                        return Result.success();
                    }
                    // The card is saved before presence is sent and before subscribers see it. Any
                    // of the three caught Smack failures skips the remaining steps and schedules a
                    // retry.
                    try {
                        if (!connection.getConnection().isAuthenticated()) {
                            throw new SmackException.NotConnectedException("XMPP is not ready");
                        }
                        VCardManager vCardManager = VCardManager.getInstanceFor(connection.getConnection());
                        vCardManager.saveVCard(card);
                        XmppConnectionHolder.getManager(
                                AppPreferences.getInstance().getUserKey(), AppPreferences.getInstance().getAccessToken()).sendPresence();
                        RosterHolder.getVCardManager().getVCardUpdates().onNext(card);
                    } catch (SmackException.NoResponseException | SmackException.NotConnectedException | XMPPException.XMPPErrorException ex) {
                        return scheduleRetry(item);
                    }
                }
            } finally {
                realm.close();
            }
        } else {
            // Taken when the avatar already has a remote URL or there is no local file. The
            // snapshot is published as it is, with the same connection checks and retry rules.
            VCard card = ProfileCardSync.buildCard(attachment);
            XmppConnectionManager connection = getXmppConnection();
            if (connection == null) {
                return Result.success();
            }
            try {
                if (!connection.getConnection().isAuthenticated()) {
                    throw new SmackException.NotConnectedException("XMPP is not ready");
                }
                VCardManager vCardManager = VCardManager.getInstanceFor(connection.getConnection());
                vCardManager.saveVCard(card);
                XmppConnectionHolder.getManager(
                        AppPreferences.getInstance().getUserKey(), AppPreferences.getInstance().getAccessToken()).sendPresence();
                RosterHolder.getVCardManager().getVCardUpdates().onNext(card);
            } catch (SmackException.NoResponseException | SmackException.NotConnectedException | XMPPException.XMPPErrorException ex) {
                return scheduleRetry(item);
            }
        }
        return Result.success();
    }
}
