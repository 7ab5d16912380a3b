/*
 * Converts between a VCard and the stored self Attachment profile, and writes avatar bytes to the
 * cache directory. cardToProfile reads each field's version through CardVersion. saveCard then
 * clears image caches for replaced avatar and cover URLs, and copies into the stored profile only
 * the fields whose incoming version is strictly greater. buildCard goes the other way, writing
 * each value together with its version field so a later read can compare them. Avatar file writes
 * run on a shared four-thread pool and report their outcome through a Task.
 */
package com.cylevel.youchat.util;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.cylevel.youchat.App;
import com.cylevel.youchat.roster.manager.RosterHolder;
import com.cylevel.youchat.message.Attachment;
import com.cylevel.youchat.realm.util.RealmUtil;

import app.storage.CacheDirsHolder;
import io.realm.ImportFlag;
import io.realm.Realm;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.jivesoftware.smackx.vcardtemp.packet.VCard;

public class ProfileCardSync {
    /**
     * buildCard uses this phone type to write the phone and cardToProfile uses it to read it. The
     * two uses must match, or the phone written is not the one read back.
     */
    private static String phoneType = "CELL";
    /**
     * Shared by every saveAvatarFile call, so at most four writes run at once and further calls
     * wait in the queue.
     */
    private static Executor threadPool = Executors.newFixedThreadPool(4);

    public static Task<Void> saveAvatarFile(final String fileName, final byte[] data) {
        final TaskCompletionSource completion = new TaskCompletionSource();
        threadPool.execute(new Runnable() {

            @Override
            public void run() {
                // The file is named after fileName inside the cache directory. saveCardAvatar
                // passes the card's sender address as that name.
                File avatarFile = new File(CacheDirsHolder.getInstance().getFilePath(fileName));
                // no data means the stored file is removed
                if (data == null || data.length == 0) {
                    if (avatarFile.exists()) {
                        avatarFile.delete();
                    }
                    completion.setResult(null);
                    return;
                }

                // If creating the missing file fails, the task ends with that IOException before
                // any write is attempted.
                if (!avatarFile.exists()) {
                    try {
                        avatarFile.createNewFile();
                    } catch (IOException e) {
                        completion.setException(e);
                        return;
                    }
                }
                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(avatarFile);
                } catch (FileNotFoundException e1) {
                    completion.setException(e1);
                    return;
                }

                // The write error is held back so that close still runs in finally. If both the
                // write and the close fail, the task reports the write error and drops the close
                // error. A successful write followed by a failed close reports the close error.
                IOException writeError = null;
                try {
                    out.write(data);
                } catch (IOException e) {
                    writeError = e;
                } finally {
                    try
                    {
                        out.close();
                        if (writeError == null)
                            completion.setResult(null);
                    }
                    catch (IOException e)
                    {
                        if (writeError == null)
                            completion.setException(e);
                    }
                }
                // Set after the finally block, so each run completes the task exactly once.
                if (writeError != null)
                    completion.setException(writeError);
            }
        });

        return completion.getTask();
    }

    public static String getAvatarUrl(VCard profile) {
        return profile.getField("ycAvatarUrl");
    }

    /**
     * Each value is written together with its version field, stored as a decimal string, which
     * CardVersion parses when the card is read back.
     */
    public static VCard buildCard(Attachment profile)
    {
        VCard card = new VCard();
        card.setField("ycVersion", profile.getVersion());

        card.setFrom(profile.getJid());
        card.setNickName(profile.getNickname());
        card.setField("ycNicknameVersion", String.valueOf(profile.getNicknameVersion()));

        // The avatar URL and version are written only when the avatar bytes are non-empty. A card
        // built without them reads back as avatar version 1 through readAvatarVersion's fallbacks.
        if (profile.getAvatar() != null && (profile.getAvatar()).length > 0) {
            card.setAvatar(profile.getAvatar(), "image/png");
            card.setField("ycAvatarUrl", profile.getAvatarUrl());
            card.setField("ycAvatarVersion", String.valueOf(profile.getAvatarVersion()));
        }

        card.setField("ycCoverUrl", profile.getCoverUrl());
        card.setField("ycCoverVersion", String.valueOf(profile.getCoverVersion()));

        card.setEmailHome(profile.getEmail());
        card.setField("ycEmailVersion", String.valueOf(profile.getEmailVersion()));

        card.setPhoneHome(phoneType, profile.getPhone());
        card.setField("ycPhoneVersion", String.valueOf(profile.getPhoneVersion()));

        return card;
    }

    public interface CardListener {
        void onProfileReady(Attachment profile);
    }

    /**
     * Cache clearing compares the card against the profile read before the Realm task, using the
     * same strictly-greater rule as the update methods. The merge itself then runs against the
     * stored self profile inside a contact Realm task.
     */
    public static void saveCard(final VCard card, final CardListener listener)
    {
        final Attachment existingProfile = RealmUtil.getSelfAttachment();
        final Attachment profileFromCard = cardToProfile(card);

        AppPreferences preferences = AppPreferences.getInstance();
        // Sharing counts as on when the card carries a phone or an email. The preference is saved
        // and "preferences.changed" is broadcast only when this value differs from the stored one.
        boolean shareFlag = !StringUtils.isEmpty(profileFromCard.getPhone()) || !StringUtils.isEmpty(profileFromCard.getEmail());
        if (preferences.isProfileShareMyData() != shareFlag)
        {
            preferences.setProfileShareMyData(shareFlag);
            preferences.saveAll();
            LocalBroadcastManager.getInstance(App.getAppContext()).sendBroadcast(new Intent("preferences.changed"));
        }

        if (existingProfile != null) {
            deleteOldAvatar(existingProfile, profileFromCard);
            deleteOldCover(existingProfile, profileFromCard);
        }

        RealmUtil.executeInContactRealm(new RealmUtil.RealmTask() {
            @Override
            public void execute(Realm realm) {
                Attachment storedProfile = RealmUtil.findSelfAttachment(realm);

                // When no self profile is stored yet, one is created and copied into Realm, so the
                // setters below act on a managed object and persist.
                if (storedProfile == null) {
                    storedProfile = realm.copyToRealmOrUpdate(RealmUtil.getOrCreateSelfAttachment(realm), new ImportFlag[0]);
                }

                updateNickname(storedProfile, profileFromCard);
                updateAvatar(storedProfile, profileFromCard);
                updateCover(storedProfile, profileFromCard);
                updatePhone(storedProfile, profileFromCard);
                updateEmail(storedProfile, profileFromCard);

                // The card version is copied every time, even when no field had a newer version.
                storedProfile.setVersion(profileFromCard.getVersion());

                // The listener runs inside the Realm task and receives the Realm-managed object.
                if (listener != null)
                    listener.onProfileReady(storedProfile);
            }
        });
    }

    /**
     * If the card holds avatar bytes, the full card for that address is requested again through
     * the vCard manager. Otherwise the card itself is pushed onto the vCard update stream.
     */
    public static void requestAvatar(VCard card) {
        if (card.getAvatar() != null)
            RosterHolder.getVCardManager().requestVCard(card.getFrom());
        else
            RosterHolder.getVCardManager().getVCardUpdates().onNext(card);
    }

    public static Task<Void> saveCardAvatar(VCard card) {
        return saveAvatarFile(card.getFrom(), card.getAvatar());
    }

    /**
     * Uses the same strictly-greater test as updateAvatar, so the old URL's cache is cleared
     * exactly when the URL is about to be replaced; equal versions leave it alone.
     */
    private static void deleteOldAvatar(Attachment existingProfile, Attachment newProfile) {
        if (newProfile.getAvatarVersion() > existingProfile.getAvatarVersion()) {
            if (existingProfile.getAvatarUrl() != null)
                ImageUtils.clearCache(existingProfile.getAvatarUrl());
        }
    }

    private static void deleteOldCover(Attachment existingProfile, Attachment newProfile) {
        if (newProfile.getCoverVersion() > existingProfile.getCoverVersion()) {
            if (existingProfile.getCoverUrl() != null)
                ImageUtils.clearCache(existingProfile.getCoverUrl());
        }
    }

    private static void updateNickname(Attachment existingProfile, Attachment newProfile) {
        if (newProfile.getNicknameVersion() > existingProfile.getNicknameVersion()) {
            existingProfile.setNickname(newProfile.getNickname());
            existingProfile.setNicknameVersion(newProfile.getNicknameVersion());
        }
    }

    /**
     * Example: with a stored version of 3, a card at version 4 replaces the bytes, URL and version
     * and resets the path to null. A card at version 3 changes nothing.
     */
    private static void updateAvatar(Attachment existingProfile, Attachment newProfile) {
        if (newProfile.getAvatarVersion() > existingProfile.getAvatarVersion()) {
            existingProfile.setAvatar(newProfile.getAvatar());
            existingProfile.setAvatarPath(null);
            existingProfile.setAvatarUrl(newProfile.getAvatarUrl());
            existingProfile.setAvatarVersion(newProfile.getAvatarVersion());
        }
    }

    private static void updateCover(Attachment existingProfile, Attachment newProfile) {
        if (newProfile.getCoverVersion() > existingProfile.getCoverVersion()) {
            existingProfile.setCoverPath(null);
            existingProfile.setCoverUrl(newProfile.getCoverUrl());
            existingProfile.setCoverVersion(newProfile.getCoverVersion());
        }
    }

    private static void updateEmail(Attachment existingProfile, Attachment newProfile) {
        if (newProfile.getEmailVersion() > existingProfile.getEmailVersion()) {
            existingProfile.setEmail(newProfile.getEmail());
            existingProfile.setEmailVersion(newProfile.getEmailVersion());
        }
    }

    private static void updatePhone(Attachment existingProfile, Attachment newProfile) {
        if (newProfile.getPhoneVersion() > existingProfile.getPhoneVersion()) {
            existingProfile.setPhone(newProfile.getPhone());
            existingProfile.setPhoneVersion(newProfile.getPhoneVersion());
        }
    }

    /**
     * Builds a detached Attachment. Any version field that is missing or not a number becomes 1,
     * so such a card never overrides a stored version of 1 or more.
     */
    public static Attachment cardToProfile(VCard card) {
        Attachment profile = new Attachment();

        profile.setJid(card.getFrom());
        profile.setVersion(CardVersion.readCardVersion(card));

        profile.setNickname(card.getNickName());
        profile.setNicknameVersion(CardVersion.readNicknameVersion(card));

        profile.setAvatar(card.getAvatar());
        profile.setAvatarUrl(card.getField("ycAvatarUrl"));
        profile.setAvatarVersion(CardVersion.readAvatarVersion(card));

        profile.setCoverUrl(card.getField("ycCoverUrl"));
        profile.setCoverVersion(CardVersion.readCoverVersion(card));

        profile.setEmail(card.getEmailHome());
        profile.setEmailVersion(CardVersion.readEmailVersion(card));

        profile.setPhone(card.getPhoneHome(phoneType));
        profile.setPhoneVersion(CardVersion.readPhoneVersion(card));

        return profile;
    }
}
