/*
 * Loads file attachments from Realm for one chat, or for every chat when the id is empty, leaving
 * out records whose state is FAILED_TO_DOWNLOAD. findFailedFiles runs the query and toMessages
 * turns each record into a FileAttachment. Each attachment takes its date and placeholder text
 * from the chat message with the matching uid, and the list is then sorted newest first. Both
 * methods work on the caller's Realm, so they must run on that Realm's thread.
 */
package com.cylevel.youchat.chat.files.data;

import com.cylevel.youchat.chat.data.local.AttachmentRecord;
import com.cylevel.youchat.chat.data.local.FileState;
import com.cylevel.youchat.data.chat.FileAttachment;
import com.cylevel.youchat.message.ChatMessage;

import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Realm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

class FailedFilesQuery {

    /**
     * Builds one attachment per non-null record, with the list sized to the result count. The
     * current time is passed to fromLocalRecord. Date and placeholder are overwritten only when a
     * ChatMessage whose uid equals the attachment's remote id exists; otherwise the attachment
     * keeps what fromLocalRecord set.
     */
    private List<FileAttachment> toMessages(Realm realm, RealmResults<AttachmentRecord> attachmentRecords) {
        ArrayList<FileAttachment> files = new ArrayList<>(attachmentRecords.size());
        for (AttachmentRecord record : attachmentRecords) {
            if (record == null) continue;

            FileAttachment file = FileAttachment.fromLocalRecord(record, new Date());

            RealmQuery<ChatMessage> messageRecordRealmQuery =
                    realm.where(ChatMessage.class);
            messageRecordRealmQuery.equalTo("uid", file.getRemoteId());
            ChatMessage chatMessage = messageRecordRealmQuery.findFirst();
            if (chatMessage != null) {
                file.setDate(chatMessage.getReceivedAt());
                file.setPlaceholder(chatMessage.getBody());
            }
            files.add(file);
        }
        return files;
    }

    List<FileAttachment> findFailedFiles(Realm realm, String chatId) {
        // A null id yields an empty list, while an empty id falls through to the branch that
        // queries attachments across all chats.
        if (chatId == null) return new ArrayList<>();

        RealmResults<AttachmentRecord> fileRecords;

        if (!chatId.isEmpty()) {
            RealmQuery<AttachmentRecord> attachmentRecordsQuery =
                    realm.where(AttachmentRecord.class);
            attachmentRecordsQuery.equalTo("chatId", chatId);
            attachmentRecordsQuery.notEqualTo("fileState", FileState.FAILED_TO_DOWNLOAD.name());
            fileRecords = attachmentRecordsQuery.findAll();
        } else {
            RealmQuery<AttachmentRecord> attachmentRecordsQuery =
                    realm.where(AttachmentRecord.class);
            attachmentRecordsQuery.notEqualTo("fileState", FileState.FAILED_TO_DOWNLOAD.name());
            fileRecords = attachmentRecordsQuery.findAll();
        }

        List<FileAttachment> attachments = toMessages(realm, fileRecords);
        // The arguments are swapped so later dates sort first, e.g. a file dated 10:00 comes
        // before one dated 09:00.
        Collections.sort(attachments, new Comparator<FileAttachment>() {
            @Override
            public int compare(FileAttachment o1, FileAttachment o2) {
                return o2.getDate().compareTo(o1.getDate());
            }
        });
        return attachments;
    }

}
