package com.cylevel.youchat.chat.cache;

import com.cylevel.youchat.chat.template.MessageTemplate;
import com.cylevel.youchat.message.MessageDraft;
import com.cylevel.youchat.realm.util.RealmUtil;

import io.realm.Realm;

/**
 * The unsent text of each chat, kept in the MessageDraft realm under the chat's key, so a draft
 * survives leaving the chat and restarting the app.
 */
public class ChatCacheManager {

    /**
     * The draft of a chat, or null when it has none.
     */
    public MessageTemplate getDraft(String key) {
        Realm realm = RealmUtil.getMessageDraftRealm();
        try {
            MessageDraft draft = realm.where(MessageDraft.class).equalTo("key", key).findFirst();
            return draft == null ? null : new MessageTemplate(draft.getKey(), draft.getText(), draft.getDate());
        } finally {
            realm.close();
        }
    }

    public void saveDraft(final MessageTemplate template) {
        Realm realm = RealmUtil.getMessageDraftRealm();
        try {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm r) {
                    MessageDraft draft = new MessageDraft();
                    draft.setKey(template.getKey());
                    draft.setText(template.getText());
                    draft.setDate(template.getDate());
                    r.copyToRealmOrUpdate(draft);
                }
            });
        } finally {
            realm.close();
        }
    }

    public void deleteDraft(final String key) {
        Realm realm = RealmUtil.getMessageDraftRealm();
        try {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm r) {
                    r.where(MessageDraft.class).equalTo("key", key).findAll().deleteAllFromRealm();
                }
            });
        } finally {
            realm.close();
        }
    }
}
