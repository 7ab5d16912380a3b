package io.realm;

import com.cylevel.youchat.message.Settings2;

import io.realm.internal.ColumnInfo;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmObjectProxy;

import java.util.Map;
import java.util.Set;

/**
 * The proxy of Settings2 that Realm's annotation processor generates
 * (com_cylevel_youchat_message_Settings2RealmProxy): a managed Settings2 of a realm whose module
 * has a generated mediator is an instance of it. Its inherited fields hold the stored values, so
 * it only binds itself to its row and leaves the copying to ModelCopier.
 */
public class x0 extends Settings2 implements RealmObjectProxy {

    /** The columns of Settings2. */
    static final class a_2 extends ColumnInfo {
        a_2(OsSchemaInfo schemaInfo) {
            super(schemaInfo.getObjectSchemaInfo(Settings2.class));
        }
    }

    public static a_2 createColumnInfo(OsSchemaInfo schemaInfo) {
        return new a_2(schemaInfo);
    }

    public static OsObjectSchemaInfo getExpectedObjectSchemaInfo() {
        return OsObjectSchemaInfo.of(Settings2.class);
    }

    public static Settings2 copyOrUpdate(Realm realm, a_2 columnInfo, Settings2 object, boolean update,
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
