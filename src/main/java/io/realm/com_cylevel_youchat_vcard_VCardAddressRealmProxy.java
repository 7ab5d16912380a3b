package io.realm;

import com.cylevel.youchat.vcard.VCardAddress;

import io.realm.internal.ColumnInfo;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmObjectProxy;

import java.util.Map;
import java.util.Set;

/**
 * The proxy of VCardAddress that Realm's annotation processor generates: a managed VCardAddress of
 * a realm whose module has a generated mediator is an instance of it. Its inherited fields hold the
 * stored values, so it only binds itself to its row and leaves the copying to ModelCopier.
 */
public class com_cylevel_youchat_vcard_VCardAddressRealmProxy extends VCardAddress implements RealmObjectProxy {

    /** The columns of VCardAddress. */
    static final class VCardAddressColumnInfo extends ColumnInfo {
        VCardAddressColumnInfo(OsSchemaInfo schemaInfo) {
            super(schemaInfo.getObjectSchemaInfo(VCardAddress.class));
        }
    }

    public static VCardAddressColumnInfo createColumnInfo(OsSchemaInfo schemaInfo) {
        return new VCardAddressColumnInfo(schemaInfo);
    }

    public static OsObjectSchemaInfo getExpectedObjectSchemaInfo() {
        return OsObjectSchemaInfo.of(VCardAddress.class);
    }

    public static VCardAddress copyOrUpdate(Realm realm, VCardAddressColumnInfo columnInfo, VCardAddress object, boolean update,
            Map<RealmModel, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        return ModelCopier.copyOrUpdate(realm, columnInfo, object, update, cache);
    }

    public static void insert(Realm realm, VCardAddress object, Map<RealmModel, Long> cache) {
        ModelCopier.insert(realm, realm.getSchema().getColumnInfo(VCardAddress.class), object, cache);
    }

    public static VCardAddress createDetachedCopy(VCardAddress realmObject, int currentDepth, int maxDepth,
            Map<RealmModel, CacheData<RealmModel>> cache) {
        return ModelCopier.createDetachedCopy(realmObject, currentDepth, maxDepth, cache);
    }

    @Override
    public void realm$injectObjectContext() {
        ((RealmObject) this).realm$attach(BaseRealm.objectContext.get().getRow());
    }
}
