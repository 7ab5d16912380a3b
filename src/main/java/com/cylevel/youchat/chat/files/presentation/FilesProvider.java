/*
 * Supplies the attachments for a chat id as LiveData that is filled in later.
 */
package com.cylevel.youchat.chat.files.presentation;

import android.arch.lifecycle.LiveData;

import com.cylevel.youchat.data.chat.FileAttachment;

import java.util.List;

public interface FilesProvider {

    LiveData<List<FileAttachment>> loadFiles(String chatId);

}
