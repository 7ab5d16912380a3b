/*
 * Publishes a group chat's profile card over XMPP, uploading a new avatar first when the item
 * still points at a local file. A run with a local path resizes and uploads that file.
 * MucAvatarUploadListener then stores the thumbnail bytes and deletes the file, and
 * AvatarUploadCompleteListener replaces the path with the remote URL and re-enqueues the item. A
 * run with a group JID and no local path sends a vCard set stanza to that JID. A lost connection
 * is retried by re-enqueueing after a delay rather than through WorkManager.
 */
package com.cylevel.youchat.messenger.domain.workers;

import android.content.Context;
import android.util.Log;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.cylevel.youchat.messages.paging.WorkerProvider;
import com.cylevel.youchat.xmpp.XmppConnectionHolder;
import com.cylevel.youchat.xmpp.XmppConnectionManager;
import com.cylevel.youchat.muc.requests.MucRequests;
import com.cylevel.youchat.util.AppPreferences;
import com.cylevel.youchat.util.CardVersion;
import com.cylevel.youchat.util.ImageUtils;
import com.cylevel.youchat.util.StringUtils;
import com.cylevel.youchat.vcard2.VCardRepositoryProvider;
import com.cylevel.youchat.vcard2.model.Contact;
import app.storage.CacheDirsHolder;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jxmpp.util.XmppStringUtils;

public class UpdateMucVCardWorker extends Worker {
    public UpdateMucVCardWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    /**
     * Returns success at once and re-enqueues the item from a one-shot timer two seconds later.
     * Cancelling the timer inside its own task stops the timer's thread after that single run. A
     * null item gives success with no retry.
     */
    private ListenableWorker.Result scheduleRetry(UpdateMucVCardItem item) {
        if (item != null) {
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    WorkerProvider.getMessageWorker().enqueue(item);
                    timer.cancel();
                }
            }, 2000);
        }
        return Result.success();
    }

    /**
     * True only for the publish step: a non-empty group JID and no pending local avatar file.
     */
    private boolean needsVCardUpdate(UpdateMucVCardItem item) {
        return !StringUtils.isEmpty(item.getMucJid()) && StringUtils.isEmpty(item.getAvatarLocalPath());
    }

    @Override
    public Result doWork() {
        UpdateMucVCardItem item = PipelineItemFactory.create(getInputData());
        if (item == null) {
            return Result.success();
        }

        String jid = item.getMucJid();
        if (needsVCardUpdate(item)) {
            XmppConnectionManager xmpp = XmppConnectionHolder.getManager(
                    AppPreferences.getInstance().getUserKey(), AppPreferences.getInstance().getAccessToken());
            try {
                if (!xmpp.getConnection().isAuthenticated()) {
                    throw new SmackException.NotConnectedException("XMPP is not ready");
                }
                Contact group = VCardRepositoryProvider.getRepository().findContact(jid);
                VCard vCard = new VCard();
                vCard.setType(IQ.Type.set);
                vCard.setTo(item.getMucJid());
                vCard.setJabberId(item.getMucJid());
                vCard.setNickName(item.getMucSubject());
                // If the cached group already has an avatar URL, the item's URL is written even
                // when it is null. If the group has none, only a non-null item URL is written. If
                // no contact is cached, the field is left out.
                if (group != null && group.getAvatarUrl() != null) {
                    vCard.setField("ycAvatarUrl", item.getAvatarUrl());
                }
                if (group != null&& group.getAvatarUrl() == null && item.getAvatarUrl() != null) {
                    vCard.setField("ycAvatarUrl", item.getAvatarUrl());
                }

                // The cached thumbnail is attached only when the file exists and yields a
                // non-empty byte array.
                String thumbnailPath = CacheDirsHolder.getInstance().getAvatarPath(item.getMucJid());
                if (new File(thumbnailPath).exists()) {
                    byte[] avatarBytes = ImageUtils.getThumbnailBytes(thumbnailPath);
                    if (avatarBytes != null && avatarBytes.length > 0) {
                        vCard.setAvatar(avatarBytes);
                    }
                }

                vCard.setField("ycVersion", CardVersion.hashVersions(1, new Date().getTime(), 0, 0, 0));
                vCard.setField("ycNicknameVersion", "1");
                xmpp.getConnection().sendStanza(vCard);
            } catch (SmackException.NotConnectedException e) {
                Log.e(TAG, "VCard Update failed. ", e);
                return scheduleRetry(item);
            }
        } else {
            String avatarLocalPath = item.getAvatarLocalPath();
            // Reached when the JID is empty or a local path is set. Both must be non-empty for an
            // upload; otherwise the item is dropped with success.
            if (StringUtils.isEmpty(avatarLocalPath) || StringUtils.isEmpty(jid)) {
                return Result.success();
            }

            File file = new File(avatarLocalPath);
            if (file.exists()) {
                ImageUtils.resizeImageFile(avatarLocalPath);
            } else {
                return Result.success();
            }

            String userId = item.getMucJid();
            if (XmppStringUtils.isBareJid(item.getMucJid())) {
                userId = XmppStringUtils.parseLocalpart(item.getMucJid());
            }

            // The upload's outcome arrives later in MucAvatarUploadListener, so this run returns
            // success without waiting. A missing file skips the upload silently.
            try {
                MucRequests.UploadMucAvatar updateTask =
                        new MucRequests.UploadMucAvatar(userId, avatarLocalPath,
                                new MucAvatarUploadListener(this, avatarLocalPath, item));
                updateTask.execute();
            } catch (FileNotFoundException e) {
                // ignore
            }
        }

        return Result.success();
    }

    /**
     * Also used by MucAvatarUploadListener for its upload error log.
     */
    static final String TAG = UpdateMucVCardWorker.class.getSimpleName();
}
