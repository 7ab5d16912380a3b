/*
 * Connects the Participant model class to its generated proxy, so the Realm runtime can build
 * column info, copy, detach, insert and create Participant objects through one mediator. Each
 * dispatch method works out the model class, compares it with Participant using equals and
 * forwards to the matching static method on the proxy class. Any other class falls through to the
 * exception built by the base class's getMissingProxyClassException. The model set in a is built
 * once, when the class loads, and every call to getModelClasses gets that same set.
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
class AppEventsModuleMediator extends RealmProxyMediator {

    /**
     * Unmodifiable, so callers of getModelClasses cannot add or remove entries; the capacity of
     * one matches the single class added.
     */
    private static final Set<Class<? extends RealmModel>> a;
    static {
        Set<Class<? extends RealmModel>> modelClasses = new HashSet<>(1);
        modelClasses.add(com.cylevel.youchat.message.Participant.class);
        a = Collections.unmodifiableSet(modelClasses);
    }

    @Override
    public ColumnInfo createColumnInfo(Class<? extends RealmModel> clazz, OsSchemaInfo schemaInfo) {
        checkClass(clazz);

        if (clazz.equals(com.cylevel.youchat.message.Participant.class)) {
            return com_cylevel_youchat_message_ParticipantRealmProxy.createColumnInfo(schemaInfo);
        }
        throw getMissingProxyClassException(clazz);
    }

    @Override
    public <E extends RealmModel> E copyOrUpdate(Realm realm, E obj, boolean update, Map<RealmModel, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        // obj is either a proxy or the model class itself
        @SuppressWarnings("unchecked") Class<E> clazz = (Class<E>) ((obj instanceof RealmObjectProxy) ? obj.getClass().getSuperclass() : obj.getClass());

        // The test is exact equality, so a plain subclass of Participant that is not a proxy does
        // not match and reaches the exception. The column info passed on is the realm schema's
        // existing entry, cast to the proxy's own column info type.
        if (clazz.equals(com.cylevel.youchat.message.Participant.class)) {
            return clazz.cast(com_cylevel_youchat_message_ParticipantRealmProxy.copyOrUpdate(realm, (com_cylevel_youchat_message_ParticipantRealmProxy.ParticipantColumnInfo) realm.getSchema().getColumnInfo(com.cylevel.youchat.message.Participant.class), (com.cylevel.youchat.message.Participant) obj, update, cache, flags));
        }
        throw getMissingProxyClassException(clazz);
    }

    @Override
    public <E extends RealmModel> E createDetachedCopy(E realmObject, int maxDepth, Map<RealmModel, RealmObjectProxy.CacheData<RealmModel>> cache) {
        // The model class is the proxy's superclass
        @SuppressWarnings("unchecked") Class<E> clazz = (Class<E>) realmObject.getClass().getSuperclass();

        // Because the superclass is always taken, an unmanaged plain Participant resolves to its
        // parent type and reaches the exception; 0 is passed as the current depth alongside
        // maxDepth.
        if (clazz.equals(com.cylevel.youchat.message.Participant.class)) {
            return clazz.cast(com_cylevel_youchat_message_ParticipantRealmProxy.createDetachedCopy((com.cylevel.youchat.message.Participant) realmObject, 0, maxDepth, cache));
        }
        throw getMissingProxyClassException(clazz);
    }

    @Override
    public <E extends RealmModel> E newInstance(Class<E> clazz, Object baseRealm, Row row, ColumnInfo columnInfo, boolean acceptDefaultValue, List<String> excludeFields) {
        final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        try {
            // The context is filled before the proxy is constructed and cleared in the finally
            // block, so it is reset even when checkClass or the missing-proxy path throws.
            objectContext.set((BaseRealm) baseRealm, row, columnInfo, acceptDefaultValue, excludeFields);
            checkClass(clazz);

            if (clazz.equals(com.cylevel.youchat.message.Participant.class)) {
                return clazz.cast(new com_cylevel_youchat_message_ParticipantRealmProxy());
            }
            throw getMissingProxyClassException(clazz);
        } finally {
            objectContext.clear();
        }
    }

    @Override
    public Map<Class<? extends RealmModel>, OsObjectSchemaInfo> getExpectedObjectSchemaInfoMap() {
        Map<Class<? extends RealmModel>, OsObjectSchemaInfo> infoMap = new HashMap<>(1);
        // A new mutable map is built on each call, unlike the shared set in a.
        infoMap.put(com.cylevel.youchat.message.Participant.class, com_cylevel_youchat_message_ParticipantRealmProxy.getExpectedObjectSchemaInfo());
        return infoMap;
    }

    @Override
    public void insert(Realm realm, RealmModel object, Map<RealmModel, Long> cache) {
        // object is either a proxy or the model class itself
        @SuppressWarnings("unchecked") Class<RealmModel> clazz = (Class<RealmModel>) ((object instanceof RealmObjectProxy) ? object.getClass().getSuperclass() : object.getClass());

        if (clazz.equals(com.cylevel.youchat.message.Participant.class)) {
            com_cylevel_youchat_message_ParticipantRealmProxy.insert(realm, (com.cylevel.youchat.message.Participant) object, cache);
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    public String getSimpleClassNameImpl(Class<? extends RealmModel> clazz) {
        checkClass(clazz);

        if (clazz.equals(com.cylevel.youchat.message.Participant.class)) {
            // A fixed stored name that differs from the Java simple name, so renaming the class
            // leaves this value unchanged.
            return "RLMAppEvents";
        }
        throw getMissingProxyClassException(clazz);
    }

    @Override
    public Set<Class<? extends RealmModel>> getModelClasses() {
        return a;
    }

    @Override
    public boolean transformerApplied() {
        // A constant true; nothing in this mediator changes it.
        return true;
    }
}
