package io.realm;

import com.cylevel.youchat.message.MessagePart;

import io.realm.internal.ColumnInfo;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmObjectProxy;

import java.util.Map;
import java.util.Set;

/**
 * The proxy of MessagePart that Realm's annotation processor generates: a managed MessagePart of a
 * realm whose module has a generated mediator is an instance of it. Its inherited fields hold the
 * stored values, so it only binds itself to its row and leaves the copying to ModelCopier.
 */
public class com_cylevel_youchat_message_MessagePartRealmProxy extends MessagePart implements RealmObjectProxy {

    /** The columns of MessagePart. */
    static final class MessagePartColumnInfo extends ColumnInfo {
        MessagePartColumnInfo(OsSchemaInfo schemaInfo) {
            super(schemaInfo.getObjectSchemaInfo(MessagePart.class));
        }
    }

    public static MessagePartColumnInfo createColumnInfo(OsSchemaInfo schemaInfo) {
        return new MessagePartColumnInfo(schemaInfo);
    }

    public static OsObjectSchemaInfo getExpectedObjectSchemaInfo() {
        return OsObjectSchemaInfo.of(MessagePart.class);
    }

    public static MessagePart copyOrUpdate(Realm realm, MessagePartColumnInfo columnInfo, MessagePart object, boolean update,
            Map<RealmModel, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        return ModelCopier.copyOrUpdate(realm, columnInfo, object, update, cache);
    }

    public static void insert(Realm realm, MessagePart object, Map<RealmModel, Long> cache) {
        ModelCopier.insert(realm, realm.getSchema().getColumnInfo(MessagePart.class), object, cache);
    }

    public static MessagePart createDetachedCopy(MessagePart realmObject, int currentDepth, int maxDepth,
            Map<RealmModel, CacheData<RealmModel>> cache) {
        return ModelCopier.createDetachedCopy(realmObject, currentDepth, maxDepth, cache);
    }

    @Override
    public void realm$injectObjectContext() {
        ((RealmObject) this).realm$attach(BaseRealm.objectContext.get().getRow());
    }
}
