package io.realm;

import com.cylevel.youchat.message.Settings2;

import io.realm.internal.ColumnInfo;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmObjectProxy;

import java.util.Map;
import java.util.Set;

/**
 * The proxy of Settings2 that Realm's annotation processor generates: a managed Settings2 of a
 * realm whose module has a generated mediator is an instance of it. Its inherited fields hold the
 * stored values, so it only binds itself to its row and leaves the copying to ModelCopier.
 */
public class com_cylevel_youchat_message_Settings2RealmProxy extends Settings2 implements RealmObjectProxy {

    /** The columns of Settings2. */
    static final class Settings2ColumnInfo extends ColumnInfo {
        Settings2ColumnInfo(OsSchemaInfo schemaInfo) {
            super(schemaInfo.getObjectSchemaInfo(Settings2.class));
        }
    }

    public static Settings2ColumnInfo createColumnInfo(OsSchemaInfo schemaInfo) {
        return new Settings2ColumnInfo(schemaInfo);
    }

    public static OsObjectSchemaInfo getExpectedObjectSchemaInfo() {
        return OsObjectSchemaInfo.of(Settings2.class);
    }

    public static Settings2 copyOrUpdate(Realm realm, Settings2ColumnInfo columnInfo, Settings2 object, boolean update,
            Map<RealmModel, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        return ModelCopier.copyOrUpdate(realm, columnInfo, object, update, cache);
    }

    public static void insert(Realm realm, Settings2 object, Map<RealmModel, Long> cache) {
        ModelCopier.insert(realm, realm.getSchema().getColumnInfo(Settings2.class), object, cache);
    }

    public static Settings2 createDetachedCopy(Settings2 realmObject, int currentDepth, int maxDepth,
            Map<RealmModel, CacheData<RealmModel>> cache) {
        return ModelCopier.createDetachedCopy(realmObject, currentDepth, maxDepth, cache);
    }

    @Override
    public void realm$injectObjectContext() {
        ((RealmObject) this).realm$attach(BaseRealm.objectContext.get().getRow());
    }
}
