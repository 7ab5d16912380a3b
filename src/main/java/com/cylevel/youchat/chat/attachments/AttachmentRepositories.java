/*
 * Keeps one cached repository and returns it while callers ask for the same chat id. A different
 * chat id replaces it with a new, empty repository, so the previous chat's items and subject are
 * no longer reachable from here.
 */
package com.cylevel.youchat.chat.attachments;

public class AttachmentRepositories {

    private static AttachmentRepositoryImpl repository;

    public static AttachmentRepositoryImpl forChat(String chatId) {
        if (repository == null) {
            repository = new AttachmentRepositoryImpl(chatId);
        } else if (!repository.getChatId().equals(chatId)) {
            repository = new AttachmentRepositoryImpl(chatId);
        }

        return repository;
    }

}
