package io.realm;

import com.cylevel.youchat.message.MucOccupant;

import io.realm.internal.ColumnInfo;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmObjectProxy;

import java.util.Map;
import java.util.Set;

/**
 * The proxy of MucOccupant that Realm's annotation processor generates: a managed MucOccupant of a
 * realm whose module has a generated mediator is an instance of it. Its inherited fields hold the
 * stored values, so it only binds itself to its row and leaves the copying to ModelCopier.
 */
public class com_cylevel_youchat_message_MucOccupantRealmProxy extends MucOccupant implements RealmObjectProxy {

    /** The columns of MucOccupant. */
    static final class MucOccupantColumnInfo extends ColumnInfo {
        MucOccupantColumnInfo(OsSchemaInfo schemaInfo) {
            super(schemaInfo.getObjectSchemaInfo(MucOccupant.class));
        }
    }

    public static MucOccupantColumnInfo createColumnInfo(OsSchemaInfo schemaInfo) {
        return new MucOccupantColumnInfo(schemaInfo);
    }

    public static OsObjectSchemaInfo getExpectedObjectSchemaInfo() {
        return OsObjectSchemaInfo.of(MucOccupant.class);
    }

    public static MucOccupant copyOrUpdate(Realm realm, MucOccupantColumnInfo columnInfo, MucOccupant object, boolean update,
            Map<RealmModel, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        return ModelCopier.copyOrUpdate(realm, columnInfo, object, update, cache);
    }

    public static void insert(Realm realm, MucOccupant object, Map<RealmModel, Long> cache) {
        ModelCopier.insert(realm, realm.getSchema().getColumnInfo(MucOccupant.class), object, cache);
    }

    public static MucOccupant createDetachedCopy(MucOccupant realmObject, int currentDepth, int maxDepth,
            Map<RealmModel, CacheData<RealmModel>> cache) {
        return ModelCopier.createDetachedCopy(realmObject, currentDepth, maxDepth, cache);
    }

    @Override
    public void realm$injectObjectContext() {
        ((RealmObject) this).realm$attach(BaseRealm.objectContext.get().getRow());
    }
}
