/*
 * Builds the snapshot that records when a message with a given lifetime must be deleted, or
 * returns null when the lifetime is at or below the off setting.
 */
package com.cylevel.youchat.selfdelete.domain.worker;

import com.cylevel.youchat.data.chat.MessageLifetime;
import com.cylevel.youchat.dto.MessageSnapshot;

import java.util.Date;

public class DeleteScheduler {
    public MessageSnapshot createSnapshot(String messageId, String chatId, long timestamp, long lifetime){
        if(lifetime <= MessageLifetime.LIFETIME_OFF.getLifetime()) return null;

        // Lifetime is multiplied by 1000 before it is added to the timestamp, so timestamp
        // 1,000,000 with lifetime 30 gives a delete date of 1,030,000.
        Date deleteDate = new Date(timestamp + lifetime*1000);
        return new MessageSnapshot(messageId, chatId, deleteDate);
    }
}
