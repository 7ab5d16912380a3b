// Stand-in for the mediators Realm's annotation processor generates for each @RealmModule, and for
// Realm's CompositeMediator that joins them (Realm ships only as an Android AAR with a native core).
// A module with a generated io.realm.<Module>Mediator in the project uses that one; any other module
// gets this one, which does the same work for its classes by reflection.
package io.realm;

import io.realm.annotations.RealmModule;
import io.realm.internal.ColumnInfo;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.RealmProxyMediator;
import io.realm.internal.Row;
import io.realm.exceptions.RealmException;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The mediator of one module whose classes have no generated proxies: its managed objects are
 * plain instances of the model classes, and table names are the simple class names.
 */
final class ModuleMediator extends RealmProxyMediator {

    /** Null for the default module, which takes any model class. */
    private final Set<Class<? extends RealmModel>> modelClasses;

    private ModuleMediator(Set<Class<? extends RealmModel>> modelClasses) {
        this.modelClasses = modelClasses;
    }

    /**
     * The mediator of a configuration: for each module the generated io.realm.[Module]Mediator where
     * the project has one, else a ModuleMediator of the classes the module's annotation names.
     */
    @SuppressWarnings("unchecked")
    static RealmProxyMediator forModules(List<Object> modules) {
        if (modules.isEmpty()) {
            return new ModuleMediator(null);
        }
        List<RealmProxyMediator> mediators = new ArrayList<>();
        for (Object module : modules) {
            Class<?> moduleClass = module.getClass();
            RealmProxyMediator mediator;
            try {
                Constructor<?> constructor = Class.forName("io.realm." + moduleClass.getSimpleName() + "Mediator").getDeclaredConstructor();
                constructor.setAccessible(true);
                mediator = (RealmProxyMediator) constructor.newInstance();
            } catch (ClassNotFoundException e) {
                Set<Class<? extends RealmModel>> classes = new HashSet<>();
                for (Class<?> clazz : moduleClass.getAnnotation(RealmModule.class).classes()) {
                    classes.add((Class<? extends RealmModel>) clazz);
                }
                mediator = new ModuleMediator(Collections.unmodifiableSet(classes));
            } catch (ReflectiveOperationException e) {
                throw new RealmException("Could not create the mediator of " + moduleClass.getName(), e);
            }
            mediators.add(mediator);
        }
        return mediators.size() == 1 ? mediators.get(0) : new Composite(mediators);
    }

    @Override
    public Map<Class<? extends RealmModel>, OsObjectSchemaInfo> getExpectedObjectSchemaInfoMap() {
        Map<Class<? extends RealmModel>, OsObjectSchemaInfo> map = new HashMap<>();
        // With a null class set (the default module) this map stays empty, whereas Realm's
        // generated default mediator lists the schema of every model class in the project.
        if (modelClasses != null) {
            for (Class<? extends RealmModel> clazz : modelClasses) {
                map.put(clazz, OsObjectSchemaInfo.of(clazz));
            }
        }
        return map;
    }

    @Override
    public ColumnInfo createColumnInfo(Class<? extends RealmModel> clazz, OsSchemaInfo osSchemaInfo) {
        checkModelClass(clazz);
        return new ColumnInfo(OsObjectSchemaInfo.of(clazz));
    }

    @Override
    protected String getSimpleClassNameImpl(Class<? extends RealmModel> clazz) {
        checkModelClass(clazz);
        return clazz.getSimpleName();
    }

    @Override
    public <E extends RealmModel> E newInstance(Class<E> clazz, Object baseRealm, Row row, ColumnInfo columnInfo,
            boolean acceptDefaultValue, List<String> excludeFields) {
        checkModelClass(clazz);
        // The acceptDefaultValue and excludeFields arguments are ignored; the object always comes
        // from its no-argument constructor.
        E object = ModelCopier.newUnmanaged(clazz);
        ((RealmObject) object).realm$attach(row);
        return object;
    }

    @Override
    public Set<Class<? extends RealmModel>> getModelClasses() {
        return modelClasses != null ? modelClasses : Collections.<Class<? extends RealmModel>>emptySet();
    }

    @Override
    public boolean hasClass(Class<? extends RealmModel> clazz) {
        // The default module accepts only subclasses of RealmObject, so a class that only
        // implements RealmModel is refused here, while Realm's default module takes such classes
        // too.
        return modelClasses == null ? RealmObject.class.isAssignableFrom(clazz) : modelClasses.contains(clazz);
    }

    @Override
    public <E extends RealmModel> E copyOrUpdate(Realm realm, E object, boolean update, Map<RealmModel, RealmObjectProxy> cache,
            Set<ImportFlag> flags) {
        Class<E> clazz = ModelCopier.modelClass(object);
        return ModelCopier.copyOrUpdate(realm, realm.getSchema().getColumnInfo(clazz), object, update, cache);
    }

    @Override
    public void insert(Realm realm, RealmModel object, Map<RealmModel, Long> cache) {
        ModelCopier.insert(realm, realm.getSchema().getColumnInfo(ModelCopier.modelClass(object)), object, cache);
    }

    @Override
    public <E extends RealmModel> E createDetachedCopy(E realmObject, int maxDepth, Map<RealmModel, RealmObjectProxy.CacheData<RealmModel>> cache) {
        return ModelCopier.createDetachedCopy(realmObject, 0, maxDepth, cache);
    }

    private void checkModelClass(Class<? extends RealmModel> clazz) {
        checkClass(clazz);
        if (!hasClass(clazz)) {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Several modules in one configuration: each class goes to the mediator of its module.
     */
    static final class Composite extends RealmProxyMediator {
        private final Map<Class<? extends RealmModel>, RealmProxyMediator> byClass = new LinkedHashMap<>();

        Composite(List<RealmProxyMediator> mediators) {
            for (RealmProxyMediator mediator : mediators) {
                for (Class<? extends RealmModel> clazz : mediator.getModelClasses()) {
                    byClass.put(clazz, mediator);
                }
            }
        }

        private RealmProxyMediator mediator(Class<? extends RealmModel> clazz) {
            RealmProxyMediator mediator = byClass.get(clazz);
            if (mediator == null) {
                throw getMissingProxyClassException(clazz);
            }
            return mediator;
        }

        @Override
        public Map<Class<? extends RealmModel>, OsObjectSchemaInfo> getExpectedObjectSchemaInfoMap() {
            Map<Class<? extends RealmModel>, OsObjectSchemaInfo> map = new HashMap<>();
            for (RealmProxyMediator mediator : new HashSet<>(byClass.values())) {
                map.putAll(mediator.getExpectedObjectSchemaInfoMap());
            }
            return map;
        }

        @Override
        public ColumnInfo createColumnInfo(Class<? extends RealmModel> clazz, OsSchemaInfo osSchemaInfo) {
            return mediator(clazz).createColumnInfo(clazz, osSchemaInfo);
        }

        @Override
        protected String getSimpleClassNameImpl(Class<? extends RealmModel> clazz) {
            return mediator(clazz).getSimpleClassName(clazz);
        }

        @Override
        public <E extends RealmModel> E newInstance(Class<E> clazz, Object baseRealm, Row row, ColumnInfo columnInfo,
                boolean acceptDefaultValue, List<String> excludeFields) {
            return mediator(clazz).newInstance(clazz, baseRealm, row, columnInfo, acceptDefaultValue, excludeFields);
        }

        @Override
        public Set<Class<? extends RealmModel>> getModelClasses() {
            return byClass.keySet();
        }

        @Override
        public <E extends RealmModel> E copyOrUpdate(Realm realm, E object, boolean update, Map<RealmModel, RealmObjectProxy> cache,
                Set<ImportFlag> flags) {
            return mediator(ModelCopier.modelClass(object)).copyOrUpdate(realm, object, update, cache, flags);
        }

        @Override
        public void insert(Realm realm, RealmModel object, Map<RealmModel, Long> cache) {
            mediator(ModelCopier.modelClass(object)).insert(realm, object, cache);
        }

        @Override
        public <E extends RealmModel> E createDetachedCopy(E realmObject, int maxDepth, Map<RealmModel, RealmObjectProxy.CacheData<RealmModel>> cache) {
            return mediator(ModelCopier.modelClass(realmObject)).createDetachedCopy(realmObject, maxDepth, cache);
        }
    }
}
