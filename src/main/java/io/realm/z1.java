package io.realm;

import com.cylevel.youchat.vcard.VCard2;

import io.realm.internal.ColumnInfo;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmObjectProxy;

import java.util.Map;
import java.util.Set;

/**
 * The proxy of VCard2 that Realm's annotation processor generates
 * (com_cylevel_youchat_vcard_VCard2RealmProxy): a managed VCard2 of a realm whose module has a
 * generated mediator is an instance of it. Its inherited fields hold the stored values, so it only
 * binds itself to its row and leaves the copying to ModelCopier.
 */
public class z1 extends VCard2 implements RealmObjectProxy {

    /** The columns of VCard2. */
    static final class a_2 extends ColumnInfo {
        a_2(OsSchemaInfo schemaInfo) {
            super(schemaInfo.getObjectSchemaInfo(VCard2.class));
        }
    }

    public static a_2 createColumnInfo(OsSchemaInfo schemaInfo) {
        return new a_2(schemaInfo);
    }

    public static OsObjectSchemaInfo getExpectedObjectSchemaInfo() {
        return OsObjectSchemaInfo.of(VCard2.class);
    }

    public static VCard2 copyOrUpdate(Realm realm, a_2 columnInfo, VCard2 object, boolean update,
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
