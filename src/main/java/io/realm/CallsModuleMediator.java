/*
 * Ties the ScheduleItem model class to its generated proxy and routes every mediator operation
 * Realm asks for (column info, copy or update, detached copy, insert, instance creation, schema
 * info and stored name) to that proxy's static methods. Each method finds the model class, tests
 * it with equals against ScheduleItem and forwards. A class that fails the test ends in the
 * exception from the base class. The set in a is fixed when the class loads and returned unchanged
 * by getModelClasses.
 */
package io.realm;

import io.realm.annotations.RealmModule;
import io.realm.internal.ColumnInfo;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.RealmProxyMediator;
import io.realm.internal.Row;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RealmModule
class CallsModuleMediator extends RealmProxyMediator {

    /**
     * Wrapped as unmodifiable and shared across calls; its one entry must match the single branch
     * in each dispatch method below.
     */
    private static final Set<Class<? extends RealmModel>> a;
    static {
        Set<Class<? extends RealmModel>> modelClasses = new HashSet<>(1);
        modelClasses.add(com.cylevel.youchat.schedule.ScheduleItem.class);
        a = Collections.unmodifiableSet(modelClasses);
    }

    @Override
    public ColumnInfo createColumnInfo(Class<? extends RealmModel> clazz, OsSchemaInfo schemaInfo) {
        // checkClass from the base class runs before the equals test, while copyOrUpdate,
        // createDetachedCopy and insert go straight to their own class tests.
        checkClass(clazz);

        if (clazz.equals(com.cylevel.youchat.schedule.ScheduleItem.class)) {
            return com_cylevel_youchat_schedule_ScheduleItemRealmProxy.createColumnInfo(schemaInfo);
        }
        throw getMissingProxyClassException(clazz);
    }

    @Override
    public <E extends RealmModel> E copyOrUpdate(Realm realm, E obj, boolean update, Map<RealmModel, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        // obj is either a proxy or the model class itself
        @SuppressWarnings("unchecked") Class<E> clazz = (Class<E>) ((obj instanceof RealmObjectProxy) ? obj.getClass().getSuperclass() : obj.getClass());

        // Example: a managed ScheduleItem proxy is a RealmObjectProxy, so its superclass
        // ScheduleItem is compared and matches. An unmanaged ScheduleItem matches directly through
        // getClass.
        if (clazz.equals(com.cylevel.youchat.schedule.ScheduleItem.class)) {
            return clazz.cast(com_cylevel_youchat_schedule_ScheduleItemRealmProxy.copyOrUpdate(realm, (com_cylevel_youchat_schedule_ScheduleItemRealmProxy.ScheduleItemColumnInfo) realm.getSchema().getColumnInfo(com.cylevel.youchat.schedule.ScheduleItem.class), (com.cylevel.youchat.schedule.ScheduleItem) obj, update, cache, flags));
        }
        throw getMissingProxyClassException(clazz);
    }

    @Override
    public <E extends RealmModel> E createDetachedCopy(E realmObject, int maxDepth, Map<RealmModel, RealmObjectProxy.CacheData<RealmModel>> cache) {
        // The model class is the proxy's superclass
        @SuppressWarnings("unchecked") Class<E> clazz = (Class<E>) realmObject.getClass().getSuperclass();

        if (clazz.equals(com.cylevel.youchat.schedule.ScheduleItem.class)) {
            // The starting depth passed is 0; an unmanaged plain ScheduleItem would resolve to its
            // parent type here and reach the exception.
            return clazz.cast(com_cylevel_youchat_schedule_ScheduleItemRealmProxy.createDetachedCopy((com.cylevel.youchat.schedule.ScheduleItem) realmObject, 0, maxDepth, cache));
        }
        throw getMissingProxyClassException(clazz);
    }

    @Override
    public <E extends RealmModel> E newInstance(Class<E> clazz, Object baseRealm, Row row, ColumnInfo columnInfo, boolean acceptDefaultValue, List<String> excludeFields) {
        final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        try {
            // Set before the proxy constructor runs and cleared in finally, so a failed class
            // check still leaves the context empty.
            objectContext.set((BaseRealm) baseRealm, row, columnInfo, acceptDefaultValue, excludeFields);
            checkClass(clazz);

            if (clazz.equals(com.cylevel.youchat.schedule.ScheduleItem.class)) {
                return clazz.cast(new com_cylevel_youchat_schedule_ScheduleItemRealmProxy());
            }
            throw getMissingProxyClassException(clazz);
        } finally {
            objectContext.clear();
        }
    }

    @Override
    public Map<Class<? extends RealmModel>, OsObjectSchemaInfo> getExpectedObjectSchemaInfoMap() {
        Map<Class<? extends RealmModel>, OsObjectSchemaInfo> infoMap = new HashMap<>(1);
        // The map is rebuilt on every call, with one entry for the one model class.
        infoMap.put(com.cylevel.youchat.schedule.ScheduleItem.class, com_cylevel_youchat_schedule_ScheduleItemRealmProxy.getExpectedObjectSchemaInfo());
        return infoMap;
    }

    @Override
    public void insert(Realm realm, RealmModel object, Map<RealmModel, Long> cache) {
        // object is either a proxy or the model class itself
        @SuppressWarnings("unchecked") Class<RealmModel> clazz = (Class<RealmModel>) ((object instanceof RealmObjectProxy) ? object.getClass().getSuperclass() : object.getClass());

        if (clazz.equals(com.cylevel.youchat.schedule.ScheduleItem.class)) {
            com_cylevel_youchat_schedule_ScheduleItemRealmProxy.insert(realm, (com.cylevel.youchat.schedule.ScheduleItem) object, cache);
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    public String getSimpleClassNameImpl(Class<? extends RealmModel> clazz) {
        checkClass(clazz);

        if (clazz.equals(com.cylevel.youchat.schedule.ScheduleItem.class)) {
            // The stored class name is a literal independent of the Java name ScheduleItem.
            return "RLMCallLog";
        }
        throw getMissingProxyClassException(clazz);
    }

    @Override
    public Set<Class<? extends RealmModel>> getModelClasses() {
        return a;
    }

    @Override
    public boolean transformerApplied() {
        // Always returns true.
        return true;
    }
}
