// Stand-in for Realm's io.realm.annotations.RealmModule (Realm ships only as an Android AAR with a
// native core). Kept at run time: the in-memory Realm reads the classes of a module by reflection.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the model classes one realm holds. RealmConfiguration.Builder.modules takes instances of
 * classes so annotated.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RealmModule {

    Class<?>[] classes() default {};
}
