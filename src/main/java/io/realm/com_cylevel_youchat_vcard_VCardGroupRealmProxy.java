package io.realm;

import com.cylevel.youchat.vcard.VCardGroup;

import io.realm.internal.ColumnInfo;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmObjectProxy;

import java.util.Map;
import java.util.Set;

/**
 * The proxy of VCardGroup that Realm's annotation processor generates: a managed VCardGroup of a
 * realm whose module has a generated mediator is an instance of it. Its inherited fields hold the
 * stored values, so it only binds itself to its row and leaves the copying to ModelCopier.
 */
public class com_cylevel_youchat_vcard_VCardGroupRealmProxy extends VCardGroup implements RealmObjectProxy {

    /** The columns of VCardGroup. */
    static final class VCardGroupColumnInfo extends ColumnInfo {
        VCardGroupColumnInfo(OsSchemaInfo schemaInfo) {
            super(schemaInfo.getObjectSchemaInfo(VCardGroup.class));
        }
    }

    public static VCardGroupColumnInfo createColumnInfo(OsSchemaInfo schemaInfo) {
        return new VCardGroupColumnInfo(schemaInfo);
    }

    public static OsObjectSchemaInfo getExpectedObjectSchemaInfo() {
        return OsObjectSchemaInfo.of(VCardGroup.class);
    }

    public static VCardGroup copyOrUpdate(Realm realm, VCardGroupColumnInfo columnInfo, VCardGroup object, boolean update,
            Map<RealmModel, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        return ModelCopier.copyOrUpdate(realm, columnInfo, object, update, cache);
    }

    public static void insert(Realm realm, VCardGroup object, Map<RealmModel, Long> cache) {
        ModelCopier.insert(realm, realm.getSchema().getColumnInfo(VCardGroup.class), object, cache);
    }

    public static VCardGroup createDetachedCopy(VCardGroup realmObject, int currentDepth, int maxDepth,
            Map<RealmModel, CacheData<RealmModel>> cache) {
        return ModelCopier.createDetachedCopy(realmObject, currentDepth, maxDepth, cache);
    }

    @Override
    public void realm$injectObjectContext() {
        ((RealmObject) this).realm$attach(BaseRealm.objectContext.get().getRow());
    }
}
