/*
 * Keeps the app's account, device and settings state in one process-wide instance backed by the
 * private SharedPreferences file "app.preferences". The constructor fills the fields once through
 * loadFromPreferences(). Most setters then change only the in-memory field, and those values reach
 * storage when saveAll() writes the whole snapshot. Other setters write their own key at once,
 * such as setAbeyAmount, setReferrerCode, setSupportEnabled and the feature discovery setters.
 * Several keys end in getUserKey(), so they depend on userName, and the feature discovery flags of
 * all users share one JSON array.
 */
package com.cylevel.youchat.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.cylevel.youchat.App;
import com.cylevel.youchat.message.Attachment;
import com.cylevel.youchat.realm.util.RealmUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppPreferences {

    // Keys removed by clearPreferences()
    private static final ArrayList<String> keys = new ArrayList<>();

    static {
        // Keys not in this list survive clearPreferences(), for example app.lastused.memberId,
        // app.login.another.device, app.profile.synced, feature.discovery.configuration and every
        // key that ends in getUserKey().
        keys.add("app.version.current");
        keys.add("app.device.id");
        keys.add("app.phone.number");
        keys.add("app.user.name");
        keys.add("app.access.token");
        keys.add("app.first.start");
        keys.add("app.device.registered");
        keys.add("app.device.pending.confirmation");
        keys.add("app.did.register.push.token");
        keys.add("app.did.register.voip.push.token");
        keys.add("app.google.play.services.available");
        keys.add("app.pending.user.info");
        keys.add("app.profile.status");
        keys.add("app.profile.status.version");
        keys.add("app.last.contact.sync");
        keys.add("app.did.add.to.favorites");
        keys.add("app.sounds");
        keys.add("app.notifications");
        keys.add("service.resource");
        keys.add("register.date");
        keys.add("register.email");
        keys.add("register.password");
        keys.add("register.referrerId");
        keys.add("register.referrerIdFromUrl");
        keys.add("app.memberId");
        keys.add("stickers.colletion.download.default");
        keys.add("contacts.showinvite.friends");
        keys.add("app.storage.permission.granted");
        keys.add("app.server.pref.version");
        keys.add("app.profile.share.mydata");
        keys.add("app.new.version");
        keys.add("app.new.version.download.url");
        keys.add("app.new.version.store.url");
        keys.add("app.releasenotes.localversion");
        keys.add("app.last.stickers.update");
        keys.add("old.push.removed");
        keys.add("app.support.enabled");
        keys.add("app.last.member.check");
        keys.add("app.referrer.code");
        keys.add("app.referrer.link");
        keys.add("app.abey.amount");
    }

    /**
     * Created eagerly when the class is first used, so App.getAppContext() must already return a
     * context at that point; getInstance() hands out this same object on every call.
     */
    private static AppPreferences instance = new AppPreferences();
    private final SharedPreferences preferences;
    private int versionCurrent;
    private String deviceId;
    private String serviceResource;
    private String userName;
    private String phoneNumber;
    private String accessToken;
    private Date registerDate;
    private boolean firstStart;
    private boolean deviceRegistered;
    private boolean devicePendingConfirmation;
    private boolean didRegisterPushToken;
    private boolean didRegisterVoipPushToken;
    private boolean googlePlayServicesAvailable;
    /**
     * These three flags have no keys of their own; they are read from, and written to, the current
     * user's entry in discoveryConfiguration.
     */
    private boolean contactFindDisplayed;
    private boolean mucDeleteDisplayed;
    private boolean mucCreateDisplayed;
    private boolean welcomePopUpDisplayed;
    /**
     * JSON array text whose objects each hold a "username" and that user's three feature discovery
     * flags.
     */
    private String discoveryConfiguration;
    private String memberId;
    private String registerReferrerId;
    private String registerReferrerIdFromUrl;
    private boolean pendingUserInfo;
    private String profileStatus;
    private long profileStatusVersion;
    private Date lastContactSync;
    private boolean didAddToFavorites;
    private boolean soundsEnabled;
    private boolean notificationsEnabled;
    private String registerEmail;
    private String registerPassword;
    private boolean stickersDownloadDefault;
    private boolean contactsShowInviteFriends;
    private String lastUsedMemberId;
    private String lastUsedPhone;
    private boolean storagePermissionGranted;
    private boolean profileShareMyData;
    private long serverPrefVersion;
    private long newVersion;
    private String newVersionDownloadUrl;
    private String newVersionStoreUrl;
    private int releaseNotesLocalVersion;
    private Date lastStickersUpdate;
    /**
     * Both this field and linksListVersion live under per-user keys, and their setters never lower
     * them.
     */
    private int localStorageVersion;
    private int linksListVersion;
    private boolean supportEnabled;
    private Date lastMemberCheck;
    private String referrerCode;
    private String referrerLink;
    private String linksJson;
    private long abeyAmount;
    private boolean profileSynced;

    /**
     * The file is read into the fields only here and in clearPreferences(); afterwards only the
     * getters that re-read preferences see values written to it by other code.
     */
    private AppPreferences() {
        preferences = App.getAppContext()
                .getSharedPreferences("app.preferences", Context.MODE_PRIVATE);
        loadFromPreferences();
    }

    public static AppPreferences getInstance() {
        return instance;
    }

    /**
     * Gives each field its stored value or a default for an absent key. The constructor calls it,
     * and so does clearPreferences() to reset the fields after removing keys.
     */
    private void loadFromPreferences() {

        versionCurrent = preferences.getInt("app.version.current", 0);
        // With no stored id a fresh random UUID is used. It is kept only once saveAll() writes
        // app.device.id, so until then each load yields a different id.
        deviceId = preferences.getString("app.device.id", UUID.randomUUID().toString());
        phoneNumber = preferences.getString("app.phone.number", null);
        accessToken = preferences.getString("app.access.token", null);
        userName = preferences.getString("app.user.name", null);
        // Defaults to true, so a fresh install or a cleared file counts as a first start.
        firstStart = preferences.getBoolean("app.first.start", true);
        deviceRegistered = preferences.getBoolean("app.device.registered", false);
        devicePendingConfirmation = preferences.getBoolean("app.device.pending.confirmation", false);
        memberId = preferences.getString("app.memberId", null);
        didRegisterPushToken = preferences.getBoolean("app.did.register.push.token", false);
        didRegisterVoipPushToken = preferences.getBoolean("app.did.register.voip.push.token", false);
        googlePlayServicesAvailable = preferences.getBoolean("app.google.play.services.available", true);
        pendingUserInfo = preferences.getBoolean("app.pending.user.info", true);
        profileStatus = preferences.getString("app.profile.status", null);
        profileStatusVersion = preferences.getLong("app.profile.status.version", 0);

        didAddToFavorites = preferences.getBoolean("app.did.add.to.favorites", false);
        // Zero stands for "never synced" and leaves lastContactSync unchanged, which is null on
        // the first load.
        long lastContactSyncMillis = preferences.getLong("app.last.contact.sync", 0);
        if (lastContactSyncMillis > 0) {
            lastContactSync = new Date(lastContactSyncMillis);
        }
        soundsEnabled = preferences.getBoolean("app.sounds", true);
        notificationsEnabled = preferences.getBoolean("app.notifications", true);
        serviceResource = preferences.getString("service.resource", null);

        // saveAll() stores the date as Date.toString() text, and it is parsed back with the
        // Date(String) constructor. Text that constructor rejects throws IllegalArgumentException,
        // which leaves registerDate unset.
        String date = preferences.getString("register.date", null);
        if (date != null) {
            try {
                registerDate = new Date(date);
            } catch (IllegalArgumentException e) {
                // ignore
            }
        }

        registerEmail = preferences.getString("register.email", null);
        registerPassword = preferences.getString("register.password", null);
        registerReferrerIdFromUrl = preferences.getString("register.referrerIdFromUrl", null);
        registerReferrerId = preferences.getString("register.referrerId", null);
        stickersDownloadDefault = preferences.getBoolean("stickers.colletion.download.default", true);
        contactsShowInviteFriends = preferences.getBoolean("contacts.showinvite.friends", true);
        lastUsedMemberId = preferences.getString("app.lastused.memberId", null);
        lastUsedPhone = preferences.getString("app.lastused.phone", null);
        preferences.getString("app.lastused.phoneCode", null);
        storagePermissionGranted = preferences.getBoolean("app.storage.permission.granted", false);
        profileShareMyData = preferences.getBoolean("app.profile.share.mydata", false);
        serverPrefVersion = preferences.getLong("app.server.pref.version", 0);
        // Must come after the versionCurrent read: with nothing stored, newVersion defaults to the
        // current version, so versionCurrent 12 gives newVersion 12.
        newVersion = preferences.getLong("app.new.version", versionCurrent);
        newVersionDownloadUrl = preferences.getString("app.new.version.download.url", "");
        newVersionStoreUrl = preferences.getString("app.new.version.store.url", "");
        releaseNotesLocalVersion = preferences.getInt("app.releasenotes.localversion", 0);
        long lastUpdate = preferences.getLong("app.last.stickers.update", 0);
        // saveAll() writes a null sticker date as 0, so 0 maps back to null here.
        lastStickersUpdate = lastUpdate == 0 ? null : new Date(lastUpdate);
        long lastMemberCheckValue = preferences.getLong("app.last.member.check", 0);
        // An absent value gives a Date at epoch 0, not null, so after a load with nothing stored
        // getLastMemberCheck() returns the epoch.
        lastMemberCheck = new Date(lastMemberCheckValue);
        supportEnabled = preferences.getBoolean("app.support.enabled", false);
        referrerCode = preferences.getString("app.referrer.code", null);
        referrerLink = preferences.getString("app.referrer.link", null);
        discoveryConfiguration = preferences.getString("feature.discovery.configuration", "");
        // The flags are parsed only when a user name is known; otherwise they keep their current
        // values, which are false on the first load.
        if (userName != null) {
            parseDiscoveryConfiguration(discoveryConfiguration);
        }
        welcomePopUpDisplayed = preferences.getBoolean("feat.welcome_pop_up.displayed", false);
        abeyAmount = preferences.getLong("app.abey.amount", 0);
        profileSynced = preferences.getBoolean("app.profile.synced", true);
        // These three keys are built with getUserKey(), so they must be read after userName: with
        // userName "u1" the key is "services.links.json" followed by "u1@youchat".
        linksJson = preferences.getString("services.links.json" + getUserKey(), "");
        // Read here with default 1, while getLinksListVersion() re-reads the same key with default
        // 0.
        linksListVersion = preferences.getInt("services.links.list.version" + getUserKey(), 1);
        localStorageVersion = preferences.getInt("local.storage.version" + getUserKey(), 0);
    }

    // Writes the current user's feature discovery flags into the stored configuration
    private void putDiscoveryConfiguration(SharedPreferences.Editor editor) {
        try {
            // When the stored text has an entry for this userName, only that entry's flags are
            // updated and all other users' entries are kept.
            if (!StringUtils.isEmpty(discoveryConfiguration)) {
                JSONArray jsonArray = new JSONArray(discoveryConfiguration);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject featureDiscovery = jsonArray.getJSONObject(i);
                    // userName must be non-null here. An entry lacking "username" makes getString
                    // throw JSONException, which ends the method without putting anything into the
                    // editor.
                    if (userName.equals(featureDiscovery.getString("username"))) {
                        featureDiscovery.put("feat.muc_create_displayed", mucCreateDisplayed);
                        featureDiscovery.put("feat.muc_delete_displayed", mucDeleteDisplayed);
                        featureDiscovery.put("feat.contact_find.displayed", contactFindDisplayed);
                        // The in-memory text is refreshed together with the editor, so a later
                        // parse or put starts from the new flags.
                        discoveryConfiguration = jsonArray.toString();
                        editor.putString("feature.discovery.configuration", discoveryConfiguration);
                        return;
                    }
                }
            }

            // Reached when the text is empty or no entry matches: the stored array is replaced by
            // a new one that holds only the current user's entry.
            JSONArray jsonArray = new JSONArray();
            JSONObject featureDiscovery = new JSONObject();
            featureDiscovery.put("username", userName);
            featureDiscovery.put("feat.muc_create_displayed", mucCreateDisplayed);
            featureDiscovery.put("feat.muc_delete_displayed", mucDeleteDisplayed);
            featureDiscovery.put("feat.contact_find.displayed", contactFindDisplayed);
            jsonArray.put(featureDiscovery);
            discoveryConfiguration = jsonArray.toString();
            editor.putString("feature.discovery.configuration", discoveryConfiguration);

        } catch (JSONException ignored) {

        }
    }

    // Reads the current user's feature discovery flags; on malformed data all are treated as displayed
    private void parseDiscoveryConfiguration(String configuration) {
        try {
            JSONArray jsonArray = null;
            if (!StringUtils.isEmpty(configuration)) {
                jsonArray = new JSONArray(configuration);
                // When text is stored but there is no user name, the method returns without
                // touching the flags.
                if (StringUtils.isEmpty(userName)) {
                    return;
                }
                // Entries are compared on the exact username, and the first match wins.
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject discoveryJson = jsonArray.getJSONObject(i);
                    // If a matching entry lacks any of the three flags, getBoolean throws
                    // JSONException and all three flags become true in the catch below.
                    if (userName.equals(discoveryJson.getString("username"))) {
                        mucCreateDisplayed = discoveryJson.getBoolean("feat.muc_create_displayed");
                        mucDeleteDisplayed = discoveryJson.getBoolean("feat.muc_delete_displayed");
                        contactFindDisplayed = discoveryJson.getBoolean("feat.contact_find.displayed");
                        return;
                    }
                }
            }

            // No match: an entry carrying the current flag values is appended to the parsed array,
            // or to a new one when the text was empty. The result is kept only in
            // discoveryConfiguration and reaches storage with the next putDiscoveryConfiguration()
            // call.
            if (jsonArray == null) {
                jsonArray = new JSONArray();
            }
            JSONObject featureDiscovery = new JSONObject();
            featureDiscovery.put("username", userName);
            featureDiscovery.put("feat.muc_create_displayed", mucCreateDisplayed);
            featureDiscovery.put("feat.muc_delete_displayed", mucDeleteDisplayed);
            featureDiscovery.put("feat.contact_find.displayed", contactFindDisplayed);
            jsonArray.put(featureDiscovery);
            discoveryConfiguration = jsonArray.toString();
        } catch (JSONException ignored) {
            // Example: stored text such as "{}" is not a JSON array, so parsing it lands here and
            // marks all three features as already displayed.
            mucCreateDisplayed = true;
            mucDeleteDisplayed = true;
            contactFindDisplayed = true;
        }
    }

    public boolean isContactFindDisplayed() {
        return contactFindDisplayed;
    }

    public boolean isFirstStart() {
        return firstStart;
    }

    public boolean isGooglePlayServicesAvailable() {
        return googlePlayServicesAvailable;
    }

    public boolean isMucCreateDisplayed() {
        return mucCreateDisplayed;
    }

    public boolean isNotificationsEnabled() {
        return notificationsEnabled;
    }

    public boolean isDevicePendingConfirmation() {
        return devicePendingConfirmation;
    }

    public boolean isPendingUserInfo() {
        return pendingUserInfo;
    }

    public boolean isProfileShareMyData() {
        // Derived only while the key has never been stored: true when the self attachment has a
        // non-empty file name or caption. The result is written at once, so later calls return the
        // field.
        if (!preferences.contains("app.profile.share.mydata")) {
            Attachment attachment = RealmUtil.getOrCreateSelfAttachment();
            profileShareMyData = !StringUtils
                    .isEmpty(attachment.getFileName()) || !StringUtils.isEmpty(attachment.getCaption());
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("app.profile.share.mydata", profileShareMyData);
            editor.apply();
        }
        return profileShareMyData;
    }

    public boolean isSoundsEnabled() {
        return soundsEnabled;
    }

    public boolean isStoragePermissionGranted() {
        return storagePermissionGranted;
    }

    public boolean isSupportEnabled() {
        return supportEnabled;
    }

    /**
     * Only null counts as absent; an empty string is still reported as a member id.
     */
    public boolean hasMemberId() {
        return memberId != null;
    }

    public boolean isWelcomePopUpDisplayed() {
        // Re-reads the per-user key on each call, so the answer follows the current userName.
        welcomePopUpDisplayed = preferences
                .getBoolean("feat.welcome_pop_up.displayed" + getUserKey(), false);
        return welcomePopUpDisplayed;
    }

    @SuppressLint("CommitPrefEdits")
    public void clearPreferences() {
        // commit() blocks until the removals are written, and the reload below then treats those
        // keys as absent and restores their defaults.
        SharedPreferences.Editor editor = preferences.edit();
        for (String key : keys) {
            editor.remove(key);
        }
        editor.commit();

        // After the reload userName is null, so the feature discovery flags are not re-parsed and
        // keep their previous values, while deviceId becomes a new random UUID.
        loadFromPreferences();
    }

    public void saveAll() {
        // Writes the in-memory snapshot with apply(), which returns before the disk write ends.
        // Fields changed by the plain setters are stored only here, so without a later saveAll()
        // those changes are gone when the process ends.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("app.version.current", versionCurrent);
        editor.putString("app.device.id", deviceId);
        editor.putString("app.phone.number", phoneNumber);
        editor.putString("app.access.token", accessToken);
        editor.putString("app.user.name", userName);
        editor.putBoolean("app.first.start", firstStart);
        editor.putBoolean("app.device.registered", deviceRegistered);
        editor.putBoolean("app.device.pending.confirmation", devicePendingConfirmation);
        editor.putBoolean("app.did.register.push.token", didRegisterPushToken);
        editor.putBoolean("app.did.register.voip.push.token", didRegisterVoipPushToken);
        editor.putBoolean("app.google.play.services.available", googlePlayServicesAvailable);
        editor.putString("app.memberId", memberId);
        editor.putBoolean("app.pending.user.info", pendingUserInfo);
        editor.putString("app.profile.status", profileStatus);
        editor.putLong("app.profile.status.version", profileStatusVersion);

        editor.putBoolean("app.did.add.to.favorites", didAddToFavorites);
        // A null date writes nothing, so any sync time stored earlier stays in the file.
        if (lastContactSync != null) {
            editor.putLong("app.last.contact.sync", lastContactSync.getTime());
        }
        editor.putBoolean("app.sounds", soundsEnabled);
        editor.putBoolean("app.notifications", notificationsEnabled);
        editor.putString("service.resource", serviceResource);

        // As with the sync time, a null registerDate leaves the stored text in place.
        if (registerDate != null) {
            editor.putString("register.date", registerDate.toString());
        }

        editor.putString("register.email", registerEmail);
        editor.putString("register.password", registerPassword);
        editor.putString("register.referrerIdFromUrl", registerReferrerIdFromUrl);
        editor.putString("register.referrerId", registerReferrerId);
        editor.putBoolean("stickers.colletion.download.default", stickersDownloadDefault);
        editor.putBoolean("contacts.showinvite.friends", contactsShowInviteFriends);
        editor.putString("app.lastused.memberId", lastUsedMemberId);
        editor.putString("app.lastused.phone", lastUsedPhone);
        editor.putBoolean("app.storage.permission.granted", storagePermissionGranted);
        editor.putBoolean("app.profile.share.mydata", profileShareMyData);
        editor.putLong("app.server.pref.version", serverPrefVersion);
        editor.putLong("app.new.version", newVersion);
        editor.putString("app.new.version.download.url", newVersionDownloadUrl);
        editor.putString("app.new.version.store.url", newVersionStoreUrl);
        editor.putInt("app.releasenotes.localversion", releaseNotesLocalVersion);
        // null is written as 0, which loadFromPreferences() turns back into null.
        editor.putLong("app.last.stickers.update", lastStickersUpdate == null ? 0 : lastStickersUpdate
                .getTime());
        editor.putString("app.referrer.code", referrerCode);
        editor.putString("app.referrer.link", referrerLink);
        editor.putLong("app.abey.amount", abeyAmount);
        editor.putBoolean("app.profile.synced", profileSynced);
        editor.putBoolean("feat.welcome_pop_up.displayed", welcomePopUpDisplayed);
        editor.apply();
    }

    public boolean isStickersDownloadDefault() {
        return stickersDownloadDefault;
    }

    public boolean isContactsShowInviteFriends() {
        return contactsShowInviteFriends;
    }

    public void setVersionCurrent(int versionCurrent) {
        this.versionCurrent = versionCurrent;
    }

    public void setAbeyAmount(long amount) {
        abeyAmount = amount;
        // Stored at once with apply(), not deferred to saveAll().
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("app.abey.amount", abeyAmount);
        editor.apply();
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setLastContactSync(Date lastContactSync) {
        this.lastContactSync = lastContactSync;
    }

    public void setLoginAnotherDevice(boolean loginAnotherDevice) {
        // Kept only in storage with no field behind it, and isLoginAnotherDevice() reads it back.
        // commit() finishes the write before returning.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("app.login.another.device", loginAnotherDevice);
        editor.commit();
    }

    public boolean isPushTokenRegistered() {
        return didRegisterPushToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setLastMemberCheck(Date date) {
        lastMemberCheck = date;
        SharedPreferences.Editor editor = preferences.edit();
        // date must be non-null. It is stored synchronously as epoch milliseconds.
        editor.putLong("app.last.member.check", date.getTime());
        editor.commit();
    }

    public void setRegisterEmail(String registerEmail) {
        this.registerEmail = registerEmail;
    }

    public void setDeviceRegistered(boolean deviceRegistered) {
        this.deviceRegistered = deviceRegistered;
    }

    public void setLocalStorageVersion(int localStorageVersion) {
        // Raises the value only, but always writes the current value under the current user's key.
        // Example: field 3, called with 2, the field stays 3 and 3 is written.
        if (localStorageVersion > this.localStorageVersion) {
            this.localStorageVersion = localStorageVersion;
        }
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("local.storage.version" + getUserKey(), this.localStorageVersion);
        editor.apply();
    }

    public void setNewVersion(long newVersion) {
        this.newVersion = newVersion;
    }

    public void setLinksListVersion(int linksListVersion) {
        // Same raise-only rule as setLocalStorageVersion. The comparison uses the value last
        // loaded or set, not a fresh read of storage.
        if (linksListVersion > this.linksListVersion) {
            this.linksListVersion = linksListVersion;
        }
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("services.links.list.version" + getUserKey(), this.linksListVersion);
        editor.apply();
    }

    public void setProfileStatusVersion(long profileStatusVersion) {
        this.profileStatusVersion = profileStatusVersion;
    }

    public void setLastUsedMemberId(String lastUsedMemberId) {
        this.lastUsedMemberId = lastUsedMemberId;
    }

    public void setLastStickersUpdate(Date lastStickersUpdate) {
        this.lastStickersUpdate = lastStickersUpdate;
    }

    public void setDidAddToFavorites(boolean didAddToFavorites) {
        this.didAddToFavorites = didAddToFavorites;
    }

    public boolean isLoginAnotherDevice() {
        return preferences.getBoolean("app.login.another.device", false);
    }

    // Suffix for preference keys stored per user
    public String getUserKey() {
        // A null userName concatenates as the text "null", giving "null@youchat"; userName "u1"
        // gives "u1@youchat".
        return getUserName() + "@youchat";
    }

    public void setServerPrefVersion(long serverPrefVersion) {
        this.serverPrefVersion = serverPrefVersion;
    }

    public void setLastUsedPhone(String lastUsedPhone) {
        this.lastUsedPhone = lastUsedPhone;
    }

    public void setRegisterDate(Date registerDate) {
        this.registerDate = registerDate;
    }

    public void setPushTokenRegistered(boolean pushTokenRegistered) {
        this.didRegisterPushToken = pushTokenRegistered;
    }

    public int getVersionCurrent() {
        return versionCurrent;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public void setContactFindDisplayed(boolean contactFindDisplayed) {
        // Stored through the whole feature discovery JSON rather than a key of its own, and
        // commit() waits for the write.
        this.contactFindDisplayed = contactFindDisplayed;
        SharedPreferences.Editor editor = preferences.edit();
        putDiscoveryConfiguration(editor);
        editor.commit();
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setNewVersionDownloadUrl(String newVersionDownloadUrl) {
        this.newVersionDownloadUrl = newVersionDownloadUrl;
    }

    public void setFirstStart(boolean firstStart) {
        this.firstStart = firstStart;
    }

    public String getRegisterEmail() {
        return registerEmail;
    }

    public void setNewVersionStoreUrl(String newVersionStoreUrl) {
        this.newVersionStoreUrl = newVersionStoreUrl;
    }

    public void setGooglePlayServicesAvailable(boolean googlePlayServicesAvailable) {
        this.googlePlayServicesAvailable = googlePlayServicesAvailable;
    }

    public Date getLastMemberCheck() {
        return lastMemberCheck;
    }

    public void setRegisterPassword(String registerPassword) {
        this.registerPassword = registerPassword;
    }

    public void setMucCreateDisplayed(boolean mucCreateDisplayed) {
        // Like setContactFindDisplayed, this rewrites the current user's entry in the discovery
        // JSON and commits it.
        this.mucCreateDisplayed = mucCreateDisplayed;
        SharedPreferences.Editor editor = preferences.edit();
        putDiscoveryConfiguration(editor);
        editor.commit();
    }

    public Date getLastStickersUpdate() {
        return lastStickersUpdate;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setNotificationsEnabled(boolean notificationsEnabled) {
        this.notificationsEnabled = notificationsEnabled;
    }

    public String getLastUsedMemberId() {
        return lastUsedMemberId;
    }

    public void setProfileStatus(String profileStatus) {
        this.profileStatus = profileStatus;
    }

    public void setDevicePendingConfirmation(boolean devicePendingConfirmation) {
        this.devicePendingConfirmation = devicePendingConfirmation;
    }

    public String getLastUsedPhone() {
        return lastUsedPhone;
    }

    public void setReferrerCode(String referrerCode) {
        // The referrer code, referrer link and support flag are each committed immediately under
        // their own key.
        this.referrerCode = referrerCode;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("app.referrer.code", referrerCode);
        editor.commit();
    }

    public String getReferrerCode() {
        return referrerCode;
    }

    /**
     * False marks the own profile as changed here and not yet sent in the own vCard.
     */
    public void setProfileSynced(boolean profileSynced) {
        this.profileSynced = profileSynced;
    }

    public void setPendingUserInfo(boolean pendingUserInfo) {
        this.pendingUserInfo = pendingUserInfo;
    }

    public int getLocalStorageVersion() {
        // Re-reads on each call and overwrites the field; with nothing stored for the current user
        // it returns 0.
        localStorageVersion = preferences
                .getInt("local.storage.version" + getUserKey(), 0);
        return localStorageVersion;
    }

    public void setRegisterReferrerId(String registerReferrerId) {
        this.registerReferrerId = registerReferrerId;
    }

    public void setProfileShareMyData(boolean profileShareMyData) {
        this.profileShareMyData = profileShareMyData;
    }

    public String getMemberId() {
        return memberId;
    }

    public void setRegisterReferrerIdFromUrl(String registerReferrerIdFromUrl) {
        this.registerReferrerIdFromUrl = registerReferrerIdFromUrl;
    }

    public void setStickersDownloadDefault(boolean stickersDownloadDefault) {
        this.stickersDownloadDefault = stickersDownloadDefault;
    }

    public long getNewVersion() {
        return newVersion;
    }

    public String getNewVersionDownloadUrl() {
        return newVersionDownloadUrl;
    }

    public String getNewVersionStoreUrl() {
        return newVersionStoreUrl;
    }

    public void setReferrerLink(String referrerLink) {
        this.referrerLink = referrerLink;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("app.referrer.link", referrerLink);
        editor.commit();
    }

    public void setContactsShowInviteFriends(boolean contactsShowInviteFriends) {
        this.contactsShowInviteFriends = contactsShowInviteFriends;
    }

    public String getRegisterPassword() {
        return registerPassword;
    }

    public void setServiceResource(String serviceResource) {
        this.serviceResource = serviceResource;
    }

    public void setSoundsEnabled(boolean soundsEnabled) {
        this.soundsEnabled = soundsEnabled;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setLinksJson(String linksJson) {
        // Stored at once under the current user's key, so the value belongs to whoever userName is
        // at call time.
        this.linksJson = linksJson;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("services.links.json" + getUserKey(), this.linksJson);
        editor.apply();
    }

    public void setStoragePermissionGranted(boolean storagePermissionGranted) {
        this.storagePermissionGranted = storagePermissionGranted;
    }

    public String getProfileStatus() {
        return profileStatus;
    }

    public void setUserName(String userName) {
        // Only the field changes here; app.user.name reaches storage with saveAll(). The discovery
        // text is reloaded from storage and parsed for the new name. A name with no entry keeps
        // the previous flag values and gets an entry built from them. Per-user fields such as
        // linksJson are not reloaded.
        this.userName = userName;
        discoveryConfiguration = preferences
                .getString("feature.discovery.configuration", "");
        parseDiscoveryConfiguration(discoveryConfiguration);
    }

    public void setSupportEnabled(boolean supportEnabled) {
        this.supportEnabled = supportEnabled;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("app.support.enabled", supportEnabled);
        editor.commit();
    }

    public long getProfileStatusVersion() {
        return profileStatusVersion;
    }

    public void setWelcomePopUpDisplayed(boolean welcomePopUpDisplayed) {
        this.welcomePopUpDisplayed = welcomePopUpDisplayed;
        SharedPreferences.Editor editor = preferences.edit();
        // Written under the per-user key that isWelcomePopUpDisplayed() reads.
        editor.putBoolean("feat.welcome_pop_up.displayed" + getUserKey(), this.welcomePopUpDisplayed);
        editor.apply();
    }

    public String getRegisterReferrerId() {
        return registerReferrerId;
    }

    public String getRegisterReferrerIdFromUrl() {
        return registerReferrerIdFromUrl;
    }

    public String getReferrerLink() {
        return referrerLink;
    }

    public String getServiceResource() {
        // TextUtils.isEmpty covers both null and "". The first call creates a random UUID, and
        // saveAll() stores it together with every other pending field, so later loads return the
        // same value.
        if (TextUtils.isEmpty(serviceResource)) {
            serviceResource = UUID.randomUUID().toString();
            setServiceResource(serviceResource);
            saveAll();
        }
        return serviceResource;
    }

    public String getLinksJson() {
        // A non-empty cached value is returned as is; storage is read only while the field is
        // empty, so after a user switch an already loaded value stays.
        if (StringUtils.isEmpty(linksJson)) {
            linksJson = preferences.getString("services.links.json" + getUserKey(), "");
        }
        return linksJson;
    }

    public int getLinksListVersion() {
        // Re-read on each call with default 0, replacing the field.
        linksListVersion = preferences
                .getInt("services.links.list.version" + getUserKey(), 0);
        return linksListVersion;
    }

    public String getUserName() {
        return userName;
    }

    public boolean isDeviceRegistered() {
        return deviceRegistered;
    }
}
