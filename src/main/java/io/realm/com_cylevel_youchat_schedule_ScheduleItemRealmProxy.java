package io.realm;

import com.cylevel.youchat.schedule.ScheduleItem;

import io.realm.internal.ColumnInfo;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmObjectProxy;

import java.util.Map;
import java.util.Set;

/**
 * The proxy of ScheduleItem that Realm's annotation processor generates: a managed ScheduleItem of
 * a realm whose module has a generated mediator is an instance of it. Its inherited fields hold the
 * stored values, so it only binds itself to its row and leaves the copying to ModelCopier.
 */
public class com_cylevel_youchat_schedule_ScheduleItemRealmProxy extends ScheduleItem implements RealmObjectProxy {

    /** The columns of ScheduleItem. */
    static final class ScheduleItemColumnInfo extends ColumnInfo {
        ScheduleItemColumnInfo(OsSchemaInfo schemaInfo) {
            super(schemaInfo.getObjectSchemaInfo(ScheduleItem.class));
        }
    }

    public static ScheduleItemColumnInfo createColumnInfo(OsSchemaInfo schemaInfo) {
        return new ScheduleItemColumnInfo(schemaInfo);
    }

    public static OsObjectSchemaInfo getExpectedObjectSchemaInfo() {
        return OsObjectSchemaInfo.of(ScheduleItem.class);
    }

    public static ScheduleItem copyOrUpdate(Realm realm, ScheduleItemColumnInfo columnInfo, ScheduleItem object, boolean update,
            Map<RealmModel, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        return ModelCopier.copyOrUpdate(realm, columnInfo, object, update, cache);
    }

    public static void insert(Realm realm, ScheduleItem object, Map<RealmModel, Long> cache) {
        ModelCopier.insert(realm, realm.getSchema().getColumnInfo(ScheduleItem.class), object, cache);
    }

    public static ScheduleItem createDetachedCopy(ScheduleItem realmObject, int currentDepth, int maxDepth,
            Map<RealmModel, CacheData<RealmModel>> cache) {
        return ModelCopier.createDetachedCopy(realmObject, currentDepth, maxDepth, cache);
    }

    @Override
    public void realm$injectObjectContext() {
        ((RealmObject) this).realm$attach(BaseRealm.objectContext.get().getRow());
    }
}
