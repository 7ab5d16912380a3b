package io.realm;

import com.cylevel.youchat.message.Participant2;

import io.realm.internal.ColumnInfo;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmObjectProxy;

import java.util.Map;
import java.util.Set;

/**
 * The proxy of Participant2 that Realm's annotation processor generates: a managed Participant2 of
 * a realm whose module has a generated mediator is an instance of it. Its inherited fields hold the
 * stored values, so it only binds itself to its row and leaves the copying to ModelCopier.
 */
public class com_cylevel_youchat_message_Participant2RealmProxy extends Participant2 implements RealmObjectProxy {

    /** The columns of Participant2. */
    static final class Participant2ColumnInfo extends ColumnInfo {
        Participant2ColumnInfo(OsSchemaInfo schemaInfo) {
            super(schemaInfo.getObjectSchemaInfo(Participant2.class));
        }
    }

    public static Participant2ColumnInfo createColumnInfo(OsSchemaInfo schemaInfo) {
        return new Participant2ColumnInfo(schemaInfo);
    }

    public static OsObjectSchemaInfo getExpectedObjectSchemaInfo() {
        return OsObjectSchemaInfo.of(Participant2.class);
    }

    public static Participant2 copyOrUpdate(Realm realm, Participant2ColumnInfo columnInfo, Participant2 object, boolean update,
            Map<RealmModel, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        return ModelCopier.copyOrUpdate(realm, columnInfo, object, update, cache);
    }

    public static void insert(Realm realm, Participant2 object, Map<RealmModel, Long> cache) {
        ModelCopier.insert(realm, realm.getSchema().getColumnInfo(Participant2.class), object, cache);
    }

    public static Participant2 createDetachedCopy(Participant2 realmObject, int currentDepth, int maxDepth,
            Map<RealmModel, CacheData<RealmModel>> cache) {
        return ModelCopier.createDetachedCopy(realmObject, currentDepth, maxDepth, cache);
    }

    @Override
    public void realm$injectObjectContext() {
        ((RealmObject) this).realm$attach(BaseRealm.objectContext.get().getRow());
    }
}
