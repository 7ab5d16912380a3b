// Stand-in for Realm's io.realm.internal.ColumnInfo (Realm ships only as an Android AAR with a native
// core). Here the columns of a class are its persisted fields.
package io.realm.internal;

import java.lang.reflect.Field;

/**
 * The columns of one model class in one realm. Queries and copies find a field by name here.
 */
public class ColumnInfo {

    private final OsObjectSchemaInfo schemaInfo;

    public ColumnInfo(OsObjectSchemaInfo schemaInfo) {
        this.schemaInfo = schemaInfo;
    }

    public OsObjectSchemaInfo getSchemaInfo() {
        return schemaInfo;
    }

    /**
     * The field of a column.
     *
     * @throws IllegalArgumentException when the class has no such field, as Realm does for an
     *         invalid field name.
     */
    public Field getField(String columnName) {
        Field field = schemaInfo.getField(columnName);
        if (field == null) {
            throw new IllegalArgumentException("Invalid field name: '" + columnName + "' in class "
                    + schemaInfo.getModelClass().getSimpleName());
        }
        return field;
    }
}
