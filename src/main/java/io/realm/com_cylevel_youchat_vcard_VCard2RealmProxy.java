package io.realm;

import com.cylevel.youchat.vcard.VCard2;

import io.realm.internal.ColumnInfo;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmObjectProxy;

import java.util.Map;
import java.util.Set;

/**
 * The proxy of VCard2 that Realm's annotation processor generates: a managed VCard2 of a realm
 * whose module has a generated mediator is an instance of it. Its inherited fields hold the stored
 * values, so it only binds itself to its row and leaves the copying to ModelCopier.
 */
public class com_cylevel_youchat_vcard_VCard2RealmProxy extends VCard2 implements RealmObjectProxy {

    /** The columns of VCard2. */
    static final class VCard2ColumnInfo extends ColumnInfo {
        VCard2ColumnInfo(OsSchemaInfo schemaInfo) {
            super(schemaInfo.getObjectSchemaInfo(VCard2.class));
        }
    }

    public static VCard2ColumnInfo createColumnInfo(OsSchemaInfo schemaInfo) {
        return new VCard2ColumnInfo(schemaInfo);
    }

    public static OsObjectSchemaInfo getExpectedObjectSchemaInfo() {
        return OsObjectSchemaInfo.of(VCard2.class);
    }

    public static VCard2 copyOrUpdate(Realm realm, VCard2ColumnInfo columnInfo, VCard2 object, boolean update,
            Map<RealmModel, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        return ModelCopier.copyOrUpdate(realm, columnInfo, object, update, cache);
    }

    public static void insert(Realm realm, VCard2 object, Map<RealmModel, Long> cache) {
        ModelCopier.insert(realm, realm.getSchema().getColumnInfo(VCard2.class), object, cache);
    }

    public static VCard2 createDetachedCopy(VCard2 realmObject, int currentDepth, int maxDepth,
            Map<RealmModel, CacheData<RealmModel>> cache) {
        return ModelCopier.createDetachedCopy(realmObject, currentDepth, maxDepth, cache);
    }

    @Override
    public void realm$injectObjectContext() {
        ((RealmObject) this).realm$attach(BaseRealm.objectContext.get().getRow());
    }
}
