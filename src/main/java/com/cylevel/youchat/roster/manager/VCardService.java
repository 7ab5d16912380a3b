/*
 * Fetches contacts' vCards over XMPP on a 16-thread pool, stores each card as a local Realm record
 * alongside its avatar, and publishes the card through a PublishSubject. attach must be called
 * first, because it sets the vCard manager and connection that requestVCard relies on. Until then,
 * requestVCard throws IllegalStateException and isReady returns false. A request is dropped
 * silently when the connection is not authenticated, the server returns no card, or the lookup
 * fails.
 */
package com.cylevel.youchat.roster.manager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.cylevel.youchat.message.Attachment;
import com.cylevel.youchat.realmthread.RealmThreads;
import com.cylevel.youchat.realmthread.UtilityRealmThread;
import com.cylevel.youchat.util.CardVersion;
import com.cylevel.youchat.util.ProfileCardSync;
import com.cylevel.youchat.vcard2.VCardRetryQueue;

import io.reactivex.subjects.PublishSubject;
import io.realm.ImportFlag;
import io.realm.Realm;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;

//Handles the retrieval, saving, and observation of vCard data for XMPP contacts.
public class VCardService {
    //Phone type used when reading the phone number from a vCard
    private static String homePhoneType = "CELL";
    private UtilityRealmThread realmHelper;
    private WeakReference<XMPPConnection> connectionRef;
    /**
     * A PublishSubject replays nothing, so observers only see cards fetched after they subscribe.
     */
    private PublishSubject<VCard> vcardUpdates;
    private Executor executor;
    private VCardManager vcardManager;

    private VCardService() {
        executor = Executors.newFixedThreadPool(16);
        realmHelper = RealmThreads.getChatThread();
        initSubject();
    }

    //Saves the vCard to the local Realm database.
    private synchronized Task<Void> saveVCard(final VCard vcard) {
        // The task completes either with success or with the exception thrown while building or
        // writing the record, so a failure does not escape the transaction body.
        final TaskCompletionSource<Void> completionSource = new TaskCompletionSource<>();
        realmHelper.executeTransaction(new Realm.Transaction() {
            @Override public void execute(Realm realm) {
                try {
                    Attachment vcardRecord = new Attachment();
                    vcardRecord.setOwnerId(vcard.getFrom());
                    vcardRecord.setNickname(vcard.getNickName());
                    vcardRecord.setNicknameVersion(CardVersion.readNicknameVersion(vcard));
                    vcardRecord.setAvatarUrl(ProfileCardSync.getAvatarUrl(vcard));
                    vcardRecord.setAvatarVersion(CardVersion.readAvatarVersion(vcard));
                    vcardRecord.setPhone(vcard.getPhoneHome(homePhoneType));
                    vcardRecord.setPhoneVersion(CardVersion.readPhoneVersion(vcard));
                    vcardRecord.setEmail(vcard.getEmailHome());
                    vcardRecord.setEmailVersion(CardVersion.readEmailVersion(vcard));
                    vcardRecord.setVersion(CardVersion.readCardVersion(vcard));
                    // Inserts the record or replaces the stored one with the same primary key, so
                    // fetching a contact again overwrites its record instead of duplicating it.
                    realm.copyToRealmOrUpdate(vcardRecord, new ImportFlag[0]);
                    completionSource.setResult(null);
                } catch (Exception e) {
                    completionSource.setException(e);
                }
            }
        });

        return completionSource.getTask();
    }

    //Creates a new instance of VCardService.
    public static VCardService create() {
        return new VCardService();
    }

    private void initSubject() {
        vcardUpdates = PublishSubject.create();
    }

    //Requests the vCard for the given user JID.
    public void requestVCard(final String jid) {
        // Checked before queuing, so a call made before attach fails at once on the caller's
        // thread rather than inside the pool.
        if (vcardManager == null) {
            throw new IllegalStateException("VCard manager is not ready");
        }
        executor.execute(new Runnable() {
            @Override public void run() {
                try {
                    if (!isAuthenticated()) {
                        return;
                    }

                    VCard card = vcardManager.loadVCard(jid);
                    if (card == null) {
                        return;
                    }
                    // whenAll finishes once both the avatar save and the record save finish, and
                    // the complete listener runs whether they succeeded or failed, so the card is
                    // published even when a save failed.
                    Tasks.whenAll(
                        ProfileCardSync.saveCardAvatar(card),
                        saveVCard(card)
                    ).addOnCompleteListener(task -> {
                        vcardUpdates.onNext(card);
                    });
                } catch (SmackException.NoResponseException | XMPPException.XMPPErrorException | SmackException.NotConnectedException e) {
                    // Failed lookups are ignored.
                }
            }
        });
    }

    //Attaches this VCardService to the given XMPP connection.
    public void attach(XMPPConnection connection) {
        this.vcardManager = VCardManager.getInstanceFor(connection);
        this.connectionRef = new WeakReference<>(connection);
        // Pending vCard retries are started as soon as a connection is attached.
        VCardRetryQueue queue = VCardRetryQueue.getInstance();
        queue.retryPending();
    }

    boolean isAuthenticated() {
        // connectionRef is set in attach, and the vcardManager check in requestVCard ensures
        // attach has already run.
        XMPPConnection conn = connectionRef.get();
        return conn != null && conn.isAuthenticated();
    }

    //Returns an observable stream of vCard updates.
    public PublishSubject<VCard> getVCardUpdates() {
        return vcardUpdates;
    }

    public boolean isReady() {
        return vcardManager != null;
    }
}
