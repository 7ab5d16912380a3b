// Stand-in for Realm's io.realm.RealmQuery (Realm ships only as an Android AAR with a native core):
// conditions on the fields of stored objects, evaluated in memory.
package io.realm;

import io.realm.internal.OsObjectSchemaInfo;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A query over the objects of a class, of a RealmList or of RealmResults. Conditions are joined
 * by AND; or() joins what comes before and after it by OR (AND binding tighter), not() negates
 * the next condition or group, beginGroup/endGroup bracket. Fields are named as the model class
 * declares them.
 */
public class RealmQuery<E> {

    /** Where the objects come from, read again at each evaluation. */
    interface Source {
        List<RealmObject> objects();
    }

    /** One condition on an object. */
    interface Condition {
        boolean test(RealmObject object);
    }

    private final BaseRealm realm;
    private final Class<? extends RealmModel> clazz;
    private final boolean dynamic;
    private final Source source;
    private final Deque<Group> groups = new ArrayDeque<>();
    private boolean pendingNot;
    private final List<String> sortFields = new ArrayList<>();
    private final List<Sort> sortOrders = new ArrayList<>();
    private final List<String> distinctFields = new ArrayList<>();

    private RealmQuery(BaseRealm realm, Class<? extends RealmModel> clazz, boolean dynamic, Source source) {
        this.realm = realm;
        this.clazz = clazz;
        this.dynamic = dynamic;
        this.source = source;
        groups.push(new Group(false));
    }

    static <E extends RealmModel> RealmQuery<E> createQuery(Realm realm, Class<E> clazz) {
        return new RealmQuery<>(realm, clazz, false, tableSource(realm.store, realm.tableName(clazz)));
    }

    static RealmQuery<DynamicRealmObject> createDynamicQuery(DynamicRealm realm, String className) {
        return new RealmQuery<>(realm, realm.getSchema().modelClass(className), true, tableSource(realm.store, className));
    }

    static <E> RealmQuery<E> createQueryFromList(BaseRealm realm, final RealmList<E> list) {
        return new RealmQuery<>(realm, null, false, new Source() {
            @Override
            public List<RealmObject> objects() {
                return RealmList.rawEntries(list);
            }
        });
    }

    static <E> RealmQuery<E> createQueryFromResult(final RealmResults<E> results) {
        return new RealmQuery<>(results.realm, null, results.plan.dynamic, new Source() {
            @Override
            public List<RealmObject> objects() {
                return results.current();
            }
        });
    }

    private static Source tableSource(final RealmStore store, final String table) {
        return new Source() {
            @Override
            public List<RealmObject> objects() {
                return new ArrayList<>(store.table(table));
            }
        };
    }

    // --- conditions ---

    /** The field's value on an object; a field the object's class lacks is refused. */
    static Object value(RealmObject object, String fieldName) {
        Field field = OsObjectSchemaInfo.of(ModelCopier.modelClass(object)).getField(fieldName);
        if (field == null) {
            throw new IllegalArgumentException("Invalid field name: '" + fieldName + "' in class " + ModelCopier.modelClass(object).getSimpleName());
        }
        return ModelCopier.get(field, object);
    }

    /**
     * A query over a RealmList or RealmResults has no class here, so its field names go unchecked
     * when conditions, sorts or sums are added, and an unknown one throws from value() only when
     * the query is evaluated; Realm checks them when the call is made.
     */
    private void checkField(String fieldName) {
        if (clazz != null && OsObjectSchemaInfo.of(clazz).getField(fieldName) == null) {
            throw new IllegalArgumentException("Invalid field name: '" + fieldName + "' in class " + clazz.getSimpleName());
        }
    }

    private RealmQuery<E> add(final String fieldName, final Condition condition) {
        realm.checkIfValid();
        checkField(fieldName);
        Condition added = condition;
        if (pendingNot) {
            pendingNot = false;
            added = negate(condition);
        }
        groups.peek().add(added);
        return this;
    }

    private static Condition negate(final Condition condition) {
        return new Condition() {
            @Override
            public boolean test(RealmObject object) {
                return !condition.test(object);
            }
        };
    }

    /**
     * The value's type is never checked against the field's here: equalTo with a String on an int
     * field simply matches nothing, and lessThan with a Date on an int field throws only when
     * evaluated, in compareValues, while Realm throws IllegalArgumentException when such a
     * condition is added.
     */
    private RealmQuery<E> equal(final String fieldName, final Object value) {
        return add(fieldName, new Condition() {
            @Override
            public boolean test(RealmObject object) {
                return valuesEqual(value(object, fieldName), value);
            }
        });
    }

    private RealmQuery<E> notEqual(final String fieldName, final Object value) {
        return add(fieldName, new Condition() {
            @Override
            public boolean test(RealmObject object) {
                return !valuesEqual(value(object, fieldName), value);
            }
        });
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return equal(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return equal(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return equal(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Date value) {
        return equal(fieldName, value);
    }

    public RealmQuery<E> notEqualTo(String fieldName, String value) {
        return notEqual(fieldName, value);
    }

    public RealmQuery<E> notEqualTo(String fieldName, Integer value) {
        return notEqual(fieldName, value);
    }

    public RealmQuery<E> notEqualTo(String fieldName, Boolean value) {
        return notEqual(fieldName, value);
    }

    public RealmQuery<E> in(String fieldName, String[] values) {
        return anyOf(fieldName, values);
    }

    private RealmQuery<E> anyOf(final String fieldName, final Object[] values) {
        if (values == null || values.length == 0) {
            throw new IllegalArgumentException("Non-empty 'values' must be provided.");
        }
        return add(fieldName, new Condition() {
            @Override
            public boolean test(RealmObject object) {
                Object actual = value(object, fieldName);
                for (Object value : values) {
                    if (valuesEqual(actual, value)) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    public RealmQuery<E> isNull(final String fieldName) {
        return add(fieldName, new Condition() {
            @Override
            public boolean test(RealmObject object) {
                return value(object, fieldName) == null;
            }
        });
    }

    public RealmQuery<E> isNotNull(final String fieldName) {
        return add(fieldName, new Condition() {
            @Override
            public boolean test(RealmObject object) {
                return value(object, fieldName) != null;
            }
        });
    }

    /** An empty string, list or byte array; null is not empty. */
    public RealmQuery<E> isEmpty(final String fieldName) {
        return add(fieldName, new Condition() {
            @Override
            public boolean test(RealmObject object) {
                return isEmptyValue(value(object, fieldName));
            }
        });
    }

    public RealmQuery<E> isNotEmpty(final String fieldName) {
        return add(fieldName, new Condition() {
            @Override
            public boolean test(RealmObject object) {
                return !isEmptyValue(value(object, fieldName));
            }
        });
    }

    private static boolean isEmptyValue(Object value) {
        return (value instanceof String && ((String) value).isEmpty())
                || (value instanceof List && ((List<?>) value).isEmpty())
                || (value instanceof byte[] && ((byte[]) value).length == 0);
    }

    public RealmQuery<E> contains(final String fieldName, final String value) {
        return add(fieldName, new Condition() {
            @Override
            public boolean test(RealmObject object) {
                Object actual = value(object, fieldName);
                return actual instanceof String && ((String) actual).contains(value);
            }
        });
    }

    public RealmQuery<E> beginsWith(final String fieldName, final String value) {
        return add(fieldName, new Condition() {
            @Override
            public boolean test(RealmObject object) {
                Object actual = value(object, fieldName);
                return actual instanceof String && ((String) actual).startsWith(value);
            }
        });
    }

    public RealmQuery<E> endsWith(final String fieldName, final String value) {
        return add(fieldName, new Condition() {
            @Override
            public boolean test(RealmObject object) {
                Object actual = value(object, fieldName);
                return actual instanceof String && ((String) actual).endsWith(value);
            }
        });
    }

    private RealmQuery<E> below(final String fieldName, final Object value) {
        return add(fieldName, new Condition() {
            @Override
            public boolean test(RealmObject object) {
                Object actual = value(object, fieldName);
                return actual != null && value != null && compareValues(actual, value) < 0;
            }
        });
    }

    public RealmQuery<E> lessThan(String fieldName, int value) {
        return below(fieldName, value);
    }

    public RealmQuery<E> lessThan(String fieldName, long value) {
        return below(fieldName, value);
    }

    public RealmQuery<E> lessThan(String fieldName, Date value) {
        return below(fieldName, value);
    }

    public RealmQuery<E> or() {
        groups.peek().or();
        return this;
    }

    public RealmQuery<E> not() {
        pendingNot = true;
        return this;
    }

    public RealmQuery<E> beginGroup() {
        groups.push(new Group(pendingNot));
        pendingNot = false;
        return this;
    }

    public RealmQuery<E> endGroup() {
        if (groups.size() < 2) {
            throw new IllegalStateException("endGroup() without beginGroup()");
        }
        Group group = groups.pop();
        Condition condition = group.toCondition();
        groups.peek().add(group.negated ? negate(condition) : condition);
        return this;
    }

    // --- order, distinct ---

    public RealmQuery<E> sort(String fieldName) {
        return sort(fieldName, Sort.ASCENDING);
    }

    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        checkField(fieldName);
        sortFields.add(fieldName);
        sortOrders.add(sortOrder);
        return this;
    }

    public RealmQuery<E> sort(String[] fieldNames, Sort[] sortOrders) {
        if (fieldNames.length != sortOrders.length) {
            throw new IllegalArgumentException("Number of fields and sort orders do not match.");
        }
        for (int i = 0; i < fieldNames.length; i++) {
            sort(fieldNames[i], sortOrders[i]);
        }
        return this;
    }

    public RealmQuery<E> distinct(String fieldName, String... remainingFieldNames) {
        checkField(fieldName);
        distinctFields.add(fieldName);
        distinctFields.addAll(Arrays.asList(remainingFieldNames));
        return this;
    }

    // --- results ---

    /** What findAll evaluates: the conditions and order as they are now. */
    private Plan plan() {
        if (groups.size() > 1) {
            throw new IllegalStateException("Missing endGroup()");
        }
        return new Plan(source, groups.peek().toCondition(), sortFields, sortOrders, distinctFields, dynamic);
    }

    /** The matching objects, live: the list follows every later change to the realm. */
    public RealmResults<E> findAll() {
        realm.checkIfValid();
        return new RealmResults<>(realm, plan(), true);
    }

    /**
     * Like findAll, but the list stays empty until it is loaded on this thread's Looper (or by
     * load()); its change listeners are then told.
     */
    public RealmResults<E> findAllAsync() {
        realm.checkIfValid();
        return new RealmResults<>(realm, plan(), false);
    }

    public E findFirst() {
        realm.checkIfValid();
        List<RealmObject> found = plan().evaluate();
        return found.isEmpty() ? null : RealmResults.<E>wrap(realm, found.get(0), dynamic);
    }

    public long count() {
        realm.checkIfValid();
        return plan().evaluate().size();
    }

    /** The sum of a numeric field: a Long for whole numbers, a Double otherwise. */
    public Number sum(String fieldName) {
        checkField(fieldName);
        return sum(plan().evaluate(), fieldName);
    }

    public Number max(String fieldName) {
        checkField(fieldName);
        // On a String field extreme returns a String, so this cast throws ClassCastException in
        // this stub, where Realm throws IllegalArgumentException because the field is not a number
        // type.
        return (Number) extreme(plan().evaluate(), fieldName, 1);
    }

    public Number min(String fieldName) {
        checkField(fieldName);
        return (Number) extreme(plan().evaluate(), fieldName, -1);
    }

    /**
     * A value that is not a number adds nothing, so a String field sums to 0 in this stub, while
     * Realm throws IllegalArgumentException for a field that is not a number type.
     */
    static Number sum(List<RealmObject> objects, String fieldName) {
        long whole = 0;
        double fractional = 0;
        boolean isFractional = false;
        for (RealmObject object : objects) {
            Object value = value(object, fieldName);
            if (value instanceof Double || value instanceof Float) {
                isFractional = true;
                fractional += ((Number) value).doubleValue();
            } else if (value instanceof Number) {
                whole += ((Number) value).longValue();
            }
        }
        return isFractional ? (Number) (fractional + whole) : (Number) whole;
    }

    /** The largest (sign 1) or smallest (sign -1) non-null value, or null. */
    static Object extreme(List<RealmObject> objects, String fieldName, int sign) {
        Object best = null;
        for (RealmObject object : objects) {
            Object value = value(object, fieldName);
            if (value != null && (best == null || compareValues(value, best) * sign > 0)) {
                best = value;
            }
        }
        return best;
    }

    // --- values ---

    static boolean valuesEqual(Object actual, Object expected) {
        if (actual == null || expected == null) {
            return actual == expected;
        }
        if (actual instanceof Number && expected instanceof Number) {
            return compareValues(actual, expected) == 0;
        }
        if (actual instanceof byte[] && expected instanceof byte[]) {
            return Arrays.equals((byte[]) actual, (byte[]) expected);
        }
        return actual.equals(expected);
    }

    @SuppressWarnings("unchecked")
    static int compareValues(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            if (a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float) {
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            }
            return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
        }
        if (a instanceof Comparable && a.getClass().isInstance(b)) {
            return ((Comparable<Object>) a).compareTo(b);
        }
        throw new IllegalArgumentException("Cannot compare " + a.getClass().getSimpleName() + " with " + b.getClass().getSimpleName());
    }

    /**
     * Conditions in one bracket: a list of branches joined by OR, each a list of conditions
     * joined by AND.
     */
    private static final class Group {
        final boolean negated;
        private final List<List<Condition>> branches = new ArrayList<>();

        Group(boolean negated) {
            this.negated = negated;
            branches.add(new ArrayList<Condition>());
        }

        void add(Condition condition) {
            branches.get(branches.size() - 1).add(condition);
        }

        void or() {
            branches.add(new ArrayList<Condition>());
        }

        Condition toCondition() {
            final List<List<Condition>> snapshot = new ArrayList<>();
            for (List<Condition> branch : branches) {
                snapshot.add(new ArrayList<>(branch));
            }
            return new Condition() {
                @Override
                public boolean test(RealmObject object) {
                    for (List<Condition> branch : snapshot) {
                        boolean all = true;
                        for (Condition condition : branch) {
                            if (!condition.test(object)) {
                                all = false;
                                break;
                            }
                        }
                        if (all) {
                            return true;
                        }
                    }
                    return false;
                }
            };
        }
    }

    /**
     * A query fixed for evaluation: its source, condition, order and distinct fields.
     */
    static final class Plan {
        final Source source;
        final Condition condition;
        final List<String> sortFields;
        final List<Sort> sortOrders;
        final List<String> distinctFields;
        final boolean dynamic;

        Plan(Source source, Condition condition, List<String> sortFields, List<Sort> sortOrders,
                List<String> distinctFields, boolean dynamic) {
            this.source = source;
            this.condition = condition;
            this.sortFields = new ArrayList<>(sortFields);
            this.sortOrders = new ArrayList<>(sortOrders);
            this.distinctFields = new ArrayList<>(distinctFields);
            this.dynamic = dynamic;
        }

        /** The same plan, sorted by these fields instead. */
        Plan sortedBy(String[] fieldNames, Sort[] orders) {
            return new Plan(source, condition, Arrays.asList(fieldNames), Arrays.asList(orders), distinctFields, dynamic);
        }

        /** The matching objects, in source order, then sorted (nulls first) and distinct. */
        List<RealmObject> evaluate() {
            List<RealmObject> found = new ArrayList<>();
            for (RealmObject object : source.objects()) {
                RealmObject stored = object instanceof DynamicRealmObject ? ((DynamicRealmObject) object).object : object;
                if (stored.isValid() && condition.test(stored)) {
                    found.add(stored);
                }
            }
            if (!sortFields.isEmpty()) {
                Collections.sort(found, new Comparator<RealmObject>() {
                    @Override
                    public int compare(RealmObject a, RealmObject b) {
                        for (int i = 0; i < sortFields.size(); i++) {
                            Object x = value(a, sortFields.get(i));
                            Object y = value(b, sortFields.get(i));
                            int comparison = x == null ? (y == null ? 0 : -1) : (y == null ? 1 : compareValues(x, y));
                            if (comparison != 0) {
                                return sortOrders.get(i) == Sort.ASCENDING ? comparison : -comparison;
                            }
                        }
                        return 0;
                    }
                });
            }
            if (!distinctFields.isEmpty()) {
                Map<List<Object>, RealmObject> firsts = new LinkedHashMap<>();
                for (RealmObject object : found) {
                    List<Object> key = new ArrayList<>();
                    for (String fieldName : distinctFields) {
                        key.add(value(object, fieldName));
                    }
                    if (!firsts.containsKey(key)) {
                        firsts.put(key, object);
                    }
                }
                found = new ArrayList<>(firsts.values());
            }
            return found;
        }
    }
}
