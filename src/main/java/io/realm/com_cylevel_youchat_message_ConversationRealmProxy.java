package io.realm;

import com.cylevel.youchat.message.Conversation;

import io.realm.internal.ColumnInfo;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmObjectProxy;

import java.util.Map;
import java.util.Set;

/**
 * The proxy of Conversation that Realm's annotation processor generates: a managed Conversation of
 * a realm whose module has a generated mediator is an instance of it. Its inherited fields hold the
 * stored values, so it only binds itself to its row and leaves the copying to ModelCopier.
 */
public class com_cylevel_youchat_message_ConversationRealmProxy extends Conversation implements RealmObjectProxy {

    /** The columns of Conversation. */
    static final class ConversationColumnInfo extends ColumnInfo {
        ConversationColumnInfo(OsSchemaInfo schemaInfo) {
            super(schemaInfo.getObjectSchemaInfo(Conversation.class));
        }
    }

    public static ConversationColumnInfo createColumnInfo(OsSchemaInfo schemaInfo) {
        return new ConversationColumnInfo(schemaInfo);
    }

    public static OsObjectSchemaInfo getExpectedObjectSchemaInfo() {
        return OsObjectSchemaInfo.of(Conversation.class);
    }

    public static Conversation copyOrUpdate(Realm realm, ConversationColumnInfo columnInfo, Conversation object, boolean update,
            Map<RealmModel, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        return ModelCopier.copyOrUpdate(realm, columnInfo, object, update, cache);
    }

    public static void insert(Realm realm, Conversation object, Map<RealmModel, Long> cache) {
        ModelCopier.insert(realm, realm.getSchema().getColumnInfo(Conversation.class), object, cache);
    }

    public static Conversation createDetachedCopy(Conversation realmObject, int currentDepth, int maxDepth,
            Map<RealmModel, CacheData<RealmModel>> cache) {
        return ModelCopier.createDetachedCopy(realmObject, currentDepth, maxDepth, cache);
    }

    @Override
    public void realm$injectObjectContext() {
        ((RealmObject) this).realm$attach(BaseRealm.objectContext.get().getRow());
    }
}
