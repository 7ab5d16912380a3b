package io.realm;

import com.cylevel.youchat.message.Attachment;

import io.realm.internal.ColumnInfo;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmObjectProxy;

import java.util.Map;
import java.util.Set;

/**
 * The proxy of Attachment that Realm's annotation processor generates: a managed Attachment of a
 * realm whose module has a generated mediator is an instance of it. Its inherited fields hold the
 * stored values, so it only binds itself to its row and leaves the copying to ModelCopier.
 */
public class com_cylevel_youchat_message_AttachmentRealmProxy extends Attachment implements RealmObjectProxy {

    /** The columns of Attachment. */
    static final class AttachmentColumnInfo extends ColumnInfo {
        AttachmentColumnInfo(OsSchemaInfo schemaInfo) {
            super(schemaInfo.getObjectSchemaInfo(Attachment.class));
        }
    }

    public static AttachmentColumnInfo createColumnInfo(OsSchemaInfo schemaInfo) {
        return new AttachmentColumnInfo(schemaInfo);
    }

    public static OsObjectSchemaInfo getExpectedObjectSchemaInfo() {
        return OsObjectSchemaInfo.of(Attachment.class);
    }

    public static Attachment copyOrUpdate(Realm realm, AttachmentColumnInfo columnInfo, Attachment object, boolean update,
            Map<RealmModel, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        return ModelCopier.copyOrUpdate(realm, columnInfo, object, update, cache);
    }

    public static void insert(Realm realm, Attachment object, Map<RealmModel, Long> cache) {
        ModelCopier.insert(realm, realm.getSchema().getColumnInfo(Attachment.class), object, cache);
    }

    public static Attachment createDetachedCopy(Attachment realmObject, int currentDepth, int maxDepth,
            Map<RealmModel, CacheData<RealmModel>> cache) {
        return ModelCopier.createDetachedCopy(realmObject, currentDepth, maxDepth, cache);
    }

    @Override
    public void realm$injectObjectContext() {
        ((RealmObject) this).realm$attach(BaseRealm.objectContext.get().getRow());
    }
}
