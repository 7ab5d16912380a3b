package io.realm;

import com.cylevel.youchat.message.MessageGroup;

import io.realm.internal.ColumnInfo;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmObjectProxy;

import java.util.Map;
import java.util.Set;

/**
 * The proxy of MessageGroup that Realm's annotation processor generates: a managed MessageGroup of
 * a realm whose module has a generated mediator is an instance of it. Its inherited fields hold the
 * stored values, so it only binds itself to its row and leaves the copying to ModelCopier.
 */
public class com_cylevel_youchat_message_MessageGroupRealmProxy extends MessageGroup implements RealmObjectProxy {

    /** The columns of MessageGroup. */
    static final class MessageGroupColumnInfo extends ColumnInfo {
        MessageGroupColumnInfo(OsSchemaInfo schemaInfo) {
            super(schemaInfo.getObjectSchemaInfo(MessageGroup.class));
        }
    }

    public static MessageGroupColumnInfo createColumnInfo(OsSchemaInfo schemaInfo) {
        return new MessageGroupColumnInfo(schemaInfo);
    }

    public static OsObjectSchemaInfo getExpectedObjectSchemaInfo() {
        return OsObjectSchemaInfo.of(MessageGroup.class);
    }

    public static MessageGroup copyOrUpdate(Realm realm, MessageGroupColumnInfo columnInfo, MessageGroup object, boolean update,
            Map<RealmModel, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        return ModelCopier.copyOrUpdate(realm, columnInfo, object, update, cache);
    }

    public static void insert(Realm realm, MessageGroup object, Map<RealmModel, Long> cache) {
        ModelCopier.insert(realm, realm.getSchema().getColumnInfo(MessageGroup.class), object, cache);
    }

    public static MessageGroup createDetachedCopy(MessageGroup realmObject, int currentDepth, int maxDepth,
            Map<RealmModel, CacheData<RealmModel>> cache) {
        return ModelCopier.createDetachedCopy(realmObject, currentDepth, maxDepth, cache);
    }

    @Override
    public void realm$injectObjectContext() {
        ((RealmObject) this).realm$attach(BaseRealm.objectContext.get().getRow());
    }
}
