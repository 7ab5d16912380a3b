package io.realm;

import com.cylevel.youchat.chat.data.local.AttachmentRecord;

import io.realm.internal.ColumnInfo;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmObjectProxy;

import java.util.Map;
import java.util.Set;

/**
 * The proxy of AttachmentRecord that Realm's annotation processor generates: a managed
 * AttachmentRecord of a realm whose module has a generated mediator is an instance of it. Its
 * inherited fields hold the stored values, so it only binds itself to its row and leaves the
 * copying to ModelCopier.
 */
public class com_cylevel_youchat_chat_data_local_AttachmentRecordRealmProxy extends AttachmentRecord implements RealmObjectProxy {

    /** The columns of AttachmentRecord. */
    static final class AttachmentRecordColumnInfo extends ColumnInfo {
        AttachmentRecordColumnInfo(OsSchemaInfo schemaInfo) {
            super(schemaInfo.getObjectSchemaInfo(AttachmentRecord.class));
        }
    }

    public static AttachmentRecordColumnInfo createColumnInfo(OsSchemaInfo schemaInfo) {
        return new AttachmentRecordColumnInfo(schemaInfo);
    }

    public static OsObjectSchemaInfo getExpectedObjectSchemaInfo() {
        return OsObjectSchemaInfo.of(AttachmentRecord.class);
    }

    public static AttachmentRecord copyOrUpdate(Realm realm, AttachmentRecordColumnInfo columnInfo, AttachmentRecord object, boolean update,
            Map<RealmModel, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        return ModelCopier.copyOrUpdate(realm, columnInfo, object, update, cache);
    }

    public static void insert(Realm realm, AttachmentRecord object, Map<RealmModel, Long> cache) {
        ModelCopier.insert(realm, realm.getSchema().getColumnInfo(AttachmentRecord.class), object, cache);
    }

    public static AttachmentRecord createDetachedCopy(AttachmentRecord realmObject, int currentDepth, int maxDepth,
            Map<RealmModel, CacheData<RealmModel>> cache) {
        return ModelCopier.createDetachedCopy(realmObject, currentDepth, maxDepth, cache);
    }

    @Override
    public void realm$injectObjectContext() {
        ((RealmObject) this).realm$attach(BaseRealm.objectContext.get().getRow());
    }
}
