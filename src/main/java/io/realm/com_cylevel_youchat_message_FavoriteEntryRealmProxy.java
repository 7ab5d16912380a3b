package io.realm;

import com.cylevel.youchat.message.FavoriteEntry;

import io.realm.internal.ColumnInfo;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmObjectProxy;

import java.util.Map;
import java.util.Set;

/**
 * The proxy of FavoriteEntry that Realm's annotation processor generates: a managed FavoriteEntry
 * of a realm whose module has a generated mediator is an instance of it. Its inherited fields hold
 * the stored values, so it only binds itself to its row and leaves the copying to ModelCopier.
 */
public class com_cylevel_youchat_message_FavoriteEntryRealmProxy extends FavoriteEntry implements RealmObjectProxy {

    /** The columns of FavoriteEntry. */
    static final class FavoriteEntryColumnInfo extends ColumnInfo {
        FavoriteEntryColumnInfo(OsSchemaInfo schemaInfo) {
            super(schemaInfo.getObjectSchemaInfo(FavoriteEntry.class));
        }
    }

    public static FavoriteEntryColumnInfo createColumnInfo(OsSchemaInfo schemaInfo) {
        return new FavoriteEntryColumnInfo(schemaInfo);
    }

    public static OsObjectSchemaInfo getExpectedObjectSchemaInfo() {
        return OsObjectSchemaInfo.of(FavoriteEntry.class);
    }

    public static FavoriteEntry copyOrUpdate(Realm realm, FavoriteEntryColumnInfo columnInfo, FavoriteEntry object, boolean update,
            Map<RealmModel, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        return ModelCopier.copyOrUpdate(realm, columnInfo, object, update, cache);
    }

    public static void insert(Realm realm, FavoriteEntry object, Map<RealmModel, Long> cache) {
        ModelCopier.insert(realm, realm.getSchema().getColumnInfo(FavoriteEntry.class), object, cache);
    }

    public static FavoriteEntry createDetachedCopy(FavoriteEntry realmObject, int currentDepth, int maxDepth,
            Map<RealmModel, CacheData<RealmModel>> cache) {
        return ModelCopier.createDetachedCopy(realmObject, currentDepth, maxDepth, cache);
    }

    @Override
    public void realm$injectObjectContext() {
        ((RealmObject) this).realm$attach(BaseRealm.objectContext.get().getRow());
    }
}
