package io.realm;

import com.cylevel.youchat.message.Participant;

import io.realm.internal.ColumnInfo;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmObjectProxy;

import java.util.Map;
import java.util.Set;

/**
 * The proxy of Participant that Realm's annotation processor generates: a managed Participant of a
 * realm whose module has a generated mediator is an instance of it. Its inherited fields hold the
 * stored values, so it only binds itself to its row and leaves the copying to ModelCopier.
 */
public class com_cylevel_youchat_message_ParticipantRealmProxy extends Participant implements RealmObjectProxy {

    /** The columns of Participant. */
    static final class ParticipantColumnInfo extends ColumnInfo {
        ParticipantColumnInfo(OsSchemaInfo schemaInfo) {
            super(schemaInfo.getObjectSchemaInfo(Participant.class));
        }
    }

    public static ParticipantColumnInfo createColumnInfo(OsSchemaInfo schemaInfo) {
        return new ParticipantColumnInfo(schemaInfo);
    }

    public static OsObjectSchemaInfo getExpectedObjectSchemaInfo() {
        return OsObjectSchemaInfo.of(Participant.class);
    }

    public static Participant copyOrUpdate(Realm realm, ParticipantColumnInfo columnInfo, Participant object, boolean update,
            Map<RealmModel, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        return ModelCopier.copyOrUpdate(realm, columnInfo, object, update, cache);
    }

    public static void insert(Realm realm, Participant object, Map<RealmModel, Long> cache) {
        ModelCopier.insert(realm, realm.getSchema().getColumnInfo(Participant.class), object, cache);
    }

    public static Participant createDetachedCopy(Participant realmObject, int currentDepth, int maxDepth,
            Map<RealmModel, CacheData<RealmModel>> cache) {
        return ModelCopier.createDetachedCopy(realmObject, currentDepth, maxDepth, cache);
    }

    @Override
    public void realm$injectObjectContext() {
        ((RealmObject) this).realm$attach(BaseRealm.objectContext.get().getRow());
    }
}
