/*
 * File states whose name() AttachmentRecord stores as its fileState string.
 */
package com.cylevel.youchat.chat.data.local;

public enum FileState {
    IDLE, PENDING, UPLOADING, DOWNLOADING, DOWNLOADED, FAILED_TO_DOWNLOAD, NOT_FOUND
}
