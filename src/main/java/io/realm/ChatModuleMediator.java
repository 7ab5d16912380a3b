/*
 * Maps five model classes (AttachmentRecord, ChatMessage, MessagePart, MucOccupant and
 * Conversation) to their generated proxy classes for the Realm runtime. Every dispatch method
 * walks the same if-else chain, compares the resolved model class with each one using equals, and
 * forwards to the static method of the proxy that matches. The first match returns, and a class
 * matching none reaches the base class's missing-proxy exception. The set in a, built once when
 * the class loads, is what getModelClasses returns. The name map in getSimpleClassNameImpl and the
 * schema map in getExpectedObjectSchemaInfoMap cover the same five classes.
 */
package io.realm;

import io.realm.annotations.RealmModule;
import io.realm.internal.ColumnInfo;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.RealmProxyMediator;
import io.realm.internal.Row;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RealmModule
class ChatModuleMediator extends RealmProxyMediator {

    /**
     * Shared, unmodifiable set of the five model classes this module exposes.
     */
    private static final Set<Class<? extends RealmModel>> a;
    static {
        // Capacity matches the five classes added below. Adding a model class here also needs a
        // branch in every dispatch method, in getExpectedObjectSchemaInfoMap and in
        // getSimpleClassNameImpl. A missing branch surfaces only when that method is reached, as
        // the exception at the end of its chain.
        Set<Class<? extends RealmModel>> modelClasses = new HashSet<>(5);
        modelClasses.add(com.cylevel.youchat.chat.data.local.AttachmentRecord.class);
        modelClasses.add(com.cylevel.youchat.message.ChatMessage.class);
        modelClasses.add(com.cylevel.youchat.message.MessagePart.class);
        modelClasses.add(com.cylevel.youchat.message.MucOccupant.class);
        modelClasses.add(com.cylevel.youchat.message.Conversation.class);
        a = Collections.unmodifiableSet(modelClasses);
    }

    @Override
    public ColumnInfo createColumnInfo(Class<? extends RealmModel> clazz, OsSchemaInfo schemaInfo) {
        // checkClass from the base class runs before the chain here and in newInstance and
        // getSimpleClassNameImpl. The other dispatch methods rely only on their own equals tests.
        checkClass(clazz);

        // The five classes are distinct, so branch order does not change which proxy is chosen; it
        // only decides how many comparisons run before the match.
        if (clazz.equals(com.cylevel.youchat.chat.data.local.AttachmentRecord.class)) {
            return com_cylevel_youchat_chat_data_local_AttachmentRecordRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(com.cylevel.youchat.message.ChatMessage.class)) {
            return com_cylevel_youchat_message_ChatMessageRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(com.cylevel.youchat.message.MessagePart.class)) {
            return com_cylevel_youchat_message_MessagePartRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(com.cylevel.youchat.message.MucOccupant.class)) {
            return com_cylevel_youchat_message_MucOccupantRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(com.cylevel.youchat.message.Conversation.class)) {
            return com_cylevel_youchat_message_ConversationRealmProxy.createColumnInfo(schemaInfo);
        }
        throw getMissingProxyClassException(clazz);
    }

    @Override
    public <E extends RealmModel> E copyOrUpdate(Realm realm, E obj, boolean update, Map<RealmModel, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        // obj is either a proxy or the model class itself
        @SuppressWarnings("unchecked") Class<E> clazz = (Class<E>) ((obj instanceof RealmObjectProxy) ? obj.getClass().getSuperclass() : obj.getClass());

        // Example: a managed ChatMessage proxy is a RealmObjectProxy, so getSuperclass gives
        // ChatMessage. The first test fails, the second matches, and ChatMessage's proxy receives
        // the column info held by the realm's schema, cast to ChatMessageColumnInfo.
        if (clazz.equals(com.cylevel.youchat.chat.data.local.AttachmentRecord.class)) {
            return clazz.cast(com_cylevel_youchat_chat_data_local_AttachmentRecordRealmProxy.copyOrUpdate(realm, (com_cylevel_youchat_chat_data_local_AttachmentRecordRealmProxy.AttachmentRecordColumnInfo) realm.getSchema().getColumnInfo(com.cylevel.youchat.chat.data.local.AttachmentRecord.class), (com.cylevel.youchat.chat.data.local.AttachmentRecord) obj, update, cache, flags));
        } else if (clazz.equals(com.cylevel.youchat.message.ChatMessage.class)) {
            return clazz.cast(com_cylevel_youchat_message_ChatMessageRealmProxy.copyOrUpdate(realm, (com_cylevel_youchat_message_ChatMessageRealmProxy.ChatMessageColumnInfo) realm.getSchema().getColumnInfo(com.cylevel.youchat.message.ChatMessage.class), (com.cylevel.youchat.message.ChatMessage) obj, update, cache, flags));
        } else if (clazz.equals(com.cylevel.youchat.message.MessagePart.class)) {
            return clazz.cast(com_cylevel_youchat_message_MessagePartRealmProxy.copyOrUpdate(realm, (com_cylevel_youchat_message_MessagePartRealmProxy.MessagePartColumnInfo) realm.getSchema().getColumnInfo(com.cylevel.youchat.message.MessagePart.class), (com.cylevel.youchat.message.MessagePart) obj, update, cache, flags));
        } else if (clazz.equals(com.cylevel.youchat.message.MucOccupant.class)) {
            return clazz.cast(com_cylevel_youchat_message_MucOccupantRealmProxy.copyOrUpdate(realm, (com_cylevel_youchat_message_MucOccupantRealmProxy.MucOccupantColumnInfo) realm.getSchema().getColumnInfo(com.cylevel.youchat.message.MucOccupant.class), (com.cylevel.youchat.message.MucOccupant) obj, update, cache, flags));
        } else if (clazz.equals(com.cylevel.youchat.message.Conversation.class)) {
            // Exact equality means a subclass of Conversation that is not a proxy does not match
            // here and falls to the exception below.
            return clazz.cast(com_cylevel_youchat_message_ConversationRealmProxy.copyOrUpdate(realm, (com_cylevel_youchat_message_ConversationRealmProxy.ConversationColumnInfo) realm.getSchema().getColumnInfo(com.cylevel.youchat.message.Conversation.class), (com.cylevel.youchat.message.Conversation) obj, update, cache, flags));
        }
        throw getMissingProxyClassException(clazz);
    }

    @Override
    public <E extends RealmModel> E createDetachedCopy(E realmObject, int maxDepth, Map<RealmModel, RealmObjectProxy.CacheData<RealmModel>> cache) {
        // The model class is the proxy's superclass
        @SuppressWarnings("unchecked") Class<E> clazz = (Class<E>) realmObject.getClass().getSuperclass();

        // Only proxies resolve correctly: an unmanaged plain instance yields its parent type,
        // matches none of the five, and reaches the exception. Every branch passes 0 as the
        // current depth together with the caller's maxDepth and cache.
        if (clazz.equals(com.cylevel.youchat.chat.data.local.AttachmentRecord.class)) {
            return clazz.cast(com_cylevel_youchat_chat_data_local_AttachmentRecordRealmProxy.createDetachedCopy((com.cylevel.youchat.chat.data.local.AttachmentRecord) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(com.cylevel.youchat.message.ChatMessage.class)) {
            return clazz.cast(com_cylevel_youchat_message_ChatMessageRealmProxy.createDetachedCopy((com.cylevel.youchat.message.ChatMessage) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(com.cylevel.youchat.message.MessagePart.class)) {
            return clazz.cast(com_cylevel_youchat_message_MessagePartRealmProxy.createDetachedCopy((com.cylevel.youchat.message.MessagePart) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(com.cylevel.youchat.message.MucOccupant.class)) {
            return clazz.cast(com_cylevel_youchat_message_MucOccupantRealmProxy.createDetachedCopy((com.cylevel.youchat.message.MucOccupant) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(com.cylevel.youchat.message.Conversation.class)) {
            return clazz.cast(com_cylevel_youchat_message_ConversationRealmProxy.createDetachedCopy((com.cylevel.youchat.message.Conversation) realmObject, 0, maxDepth, cache));
        }
        throw getMissingProxyClassException(clazz);
    }

    @Override
    public <E extends RealmModel> E newInstance(Class<E> clazz, Object baseRealm, Row row, ColumnInfo columnInfo, boolean acceptDefaultValue, List<String> excludeFields) {
        final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        try {
            // The context is filled before any proxy constructor runs and is cleared in the
            // finally block whether a proxy is returned or the class check or missing-proxy path
            // throws.
            objectContext.set((BaseRealm) baseRealm, row, columnInfo, acceptDefaultValue, excludeFields);
            checkClass(clazz);

            if (clazz.equals(com.cylevel.youchat.chat.data.local.AttachmentRecord.class)) {
                // Only the type of proxy differs between branches; each takes no arguments, and
                // the row and realm it will use sit in the context set above.
                return clazz.cast(new com_cylevel_youchat_chat_data_local_AttachmentRecordRealmProxy());
            } else if (clazz.equals(com.cylevel.youchat.message.ChatMessage.class)) {
                return clazz.cast(new com_cylevel_youchat_message_ChatMessageRealmProxy());
            } else if (clazz.equals(com.cylevel.youchat.message.MessagePart.class)) {
                return clazz.cast(new com_cylevel_youchat_message_MessagePartRealmProxy());
            } else if (clazz.equals(com.cylevel.youchat.message.MucOccupant.class)) {
                return clazz.cast(new com_cylevel_youchat_message_MucOccupantRealmProxy());
            } else if (clazz.equals(com.cylevel.youchat.message.Conversation.class)) {
                return clazz.cast(new com_cylevel_youchat_message_ConversationRealmProxy());
            }
            throw getMissingProxyClassException(clazz);
        } finally {
            objectContext.clear();
        }
    }

    @Override
    public Map<Class<? extends RealmModel>, OsObjectSchemaInfo> getExpectedObjectSchemaInfoMap() {
        // Capacity 5 matches the five put calls; a new mutable map is returned on every call.
        Map<Class<? extends RealmModel>, OsObjectSchemaInfo> infoMap = new HashMap<>(5);
        infoMap.put(com.cylevel.youchat.chat.data.local.AttachmentRecord.class, com_cylevel_youchat_chat_data_local_AttachmentRecordRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(com.cylevel.youchat.message.ChatMessage.class, com_cylevel_youchat_message_ChatMessageRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(com.cylevel.youchat.message.MessagePart.class, com_cylevel_youchat_message_MessagePartRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(com.cylevel.youchat.message.MucOccupant.class, com_cylevel_youchat_message_MucOccupantRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(com.cylevel.youchat.message.Conversation.class, com_cylevel_youchat_message_ConversationRealmProxy.getExpectedObjectSchemaInfo());
        return infoMap;
    }

    @Override
    public void insert(Realm realm, RealmModel object, Map<RealmModel, Long> cache) {
        // object is either a proxy or the model class itself
        @SuppressWarnings("unchecked") Class<RealmModel> clazz = (Class<RealmModel>) ((object instanceof RealmObjectProxy) ? object.getClass().getSuperclass() : object.getClass());

        // Unlike the methods that return a value, insert has an explicit else, because nothing is
        // returned and control would otherwise fall out silently.
        if (clazz.equals(com.cylevel.youchat.chat.data.local.AttachmentRecord.class)) {
            com_cylevel_youchat_chat_data_local_AttachmentRecordRealmProxy.insert(realm, (com.cylevel.youchat.chat.data.local.AttachmentRecord) object, cache);
        } else if (clazz.equals(com.cylevel.youchat.message.ChatMessage.class)) {
            com_cylevel_youchat_message_ChatMessageRealmProxy.insert(realm, (com.cylevel.youchat.message.ChatMessage) object, cache);
        } else if (clazz.equals(com.cylevel.youchat.message.MessagePart.class)) {
            com_cylevel_youchat_message_MessagePartRealmProxy.insert(realm, (com.cylevel.youchat.message.MessagePart) object, cache);
        } else if (clazz.equals(com.cylevel.youchat.message.MucOccupant.class)) {
            com_cylevel_youchat_message_MucOccupantRealmProxy.insert(realm, (com.cylevel.youchat.message.MucOccupant) object, cache);
        } else if (clazz.equals(com.cylevel.youchat.message.Conversation.class)) {
            com_cylevel_youchat_message_ConversationRealmProxy.insert(realm, (com.cylevel.youchat.message.Conversation) object, cache);
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    public String getSimpleClassNameImpl(Class<? extends RealmModel> clazz) {
        checkClass(clazz);

        // Each class maps to a literal stored name, not its Java simple name; for example,
        // ChatMessage gives RLMMessage and MessagePart gives RLMMessageMedia. Renaming a Java
        // class leaves these strings unchanged.
        if (clazz.equals(com.cylevel.youchat.chat.data.local.AttachmentRecord.class)) {
            return "RLMMessageFile";
        } else if (clazz.equals(com.cylevel.youchat.message.ChatMessage.class)) {
            return "RLMMessage";
        } else if (clazz.equals(com.cylevel.youchat.message.MessagePart.class)) {
            return "RLMMessageMedia";
        } else if (clazz.equals(com.cylevel.youchat.message.MucOccupant.class)) {
            return "RLMAffiliate";
        } else if (clazz.equals(com.cylevel.youchat.message.Conversation.class)) {
            return "RLMChat";
        }
        throw getMissingProxyClassException(clazz);
    }

    @Override
    public Set<Class<? extends RealmModel>> getModelClasses() {
        // Returns the same shared instance each time, never a copy.
        return a;
    }

    @Override
    public boolean transformerApplied() {
        // A constant true, the same as in the other mediators.
        return true;
    }
}
