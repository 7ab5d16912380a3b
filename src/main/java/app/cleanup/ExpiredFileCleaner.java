/*
 * Runs a one-time storage migration gated by a stored local storage version. On first start it
 * only records the target version. Otherwise, if the stored version is lower than the target, it
 * walks every Attachment inside a chat-thread Realm transaction and deletes the repository entry
 * for each attachment's owner id, then records the target version so later calls skip the work.
 */
package app.cleanup;

import com.cylevel.youchat.message.Attachment;
import com.cylevel.youchat.realmthread.RealmThreads;
import com.cylevel.youchat.util.AppPreferences;
import com.cylevel.youchat.vcard2.VCardRepositoryProvider;

import io.realm.Realm;

public class ExpiredFileCleaner {
    /**
     * Raising this value reruns the migration on installs whose stored version is below it.
     */
    private final int targetStorageVersion = 1;

    ExpiredFileCleaner() {}

    public void cleanup() {
        if(AppPreferences.getInstance().isFirstStart()) {
            AppPreferences.getInstance().setLocalStorageVersion(targetStorageVersion);
        } else if(AppPreferences.getInstance().getLocalStorageVersion() < targetStorageVersion) {
            RealmThreads.getChatThread().executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    for(Attachment attachment: realm.where(Attachment.class).findAll()) {
                        String ownerId = attachment.getOwnerId();
                        attachment.getRemoteUrl();
                        VCardRepositoryProvider.getRepository().delete(ownerId);
                    }

                    // Written inside the transaction after the loop, so the version only advances
                    // once every attachment has been processed without an exception.
                    AppPreferences.getInstance().setLocalStorageVersion(targetStorageVersion);
                }
            });
        }
    }

}
