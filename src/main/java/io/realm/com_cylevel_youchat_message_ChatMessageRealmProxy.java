package io.realm;

import com.cylevel.youchat.message.ChatMessage;

import io.realm.internal.ColumnInfo;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmObjectProxy;

import java.util.Map;
import java.util.Set;

/**
 * The proxy of ChatMessage that Realm's annotation processor generates: a managed ChatMessage of a
 * realm whose module has a generated mediator is an instance of it. Its inherited fields hold the
 * stored values, so it only binds itself to its row and leaves the copying to ModelCopier.
 */
public class com_cylevel_youchat_message_ChatMessageRealmProxy extends ChatMessage implements RealmObjectProxy {

    /** The columns of ChatMessage. */
    static final class ChatMessageColumnInfo extends ColumnInfo {
        ChatMessageColumnInfo(OsSchemaInfo schemaInfo) {
            super(schemaInfo.getObjectSchemaInfo(ChatMessage.class));
        }
    }

    public static ChatMessageColumnInfo createColumnInfo(OsSchemaInfo schemaInfo) {
        return new ChatMessageColumnInfo(schemaInfo);
    }

    public static OsObjectSchemaInfo getExpectedObjectSchemaInfo() {
        return OsObjectSchemaInfo.of(ChatMessage.class);
    }

    public static ChatMessage copyOrUpdate(Realm realm, ChatMessageColumnInfo columnInfo, ChatMessage object, boolean update,
            Map<RealmModel, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        return ModelCopier.copyOrUpdate(realm, columnInfo, object, update, cache);
    }

    public static void insert(Realm realm, ChatMessage object, Map<RealmModel, Long> cache) {
        ModelCopier.insert(realm, realm.getSchema().getColumnInfo(ChatMessage.class), object, cache);
    }

    public static ChatMessage createDetachedCopy(ChatMessage realmObject, int currentDepth, int maxDepth,
            Map<RealmModel, CacheData<RealmModel>> cache) {
        return ModelCopier.createDetachedCopy(realmObject, currentDepth, maxDepth, cache);
    }

    @Override
    public void realm$injectObjectContext() {
        ((RealmObject) this).realm$attach(BaseRealm.objectContext.get().getRow());
    }
}
