/*
 * Converts a message snapshot into a self-delete request by delegating to
 * SelfDeleteRequest.fromDeleteRecord.
 */
package com.cylevel.youchat.selfdelete.domain.worker;

import com.cylevel.youchat.dto.MessageSnapshot;

public class DeleteRequestMapper {
    public SelfDeleteRequest toRequest (MessageSnapshot tobeDeleted){
        return SelfDeleteRequest.fromDeleteRecord(tobeDeleted);
    }
}
