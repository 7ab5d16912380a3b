/*
 * Passes a download's key and success flag from parsing to delivery.
 */
package com.cylevel.youchat.util.download;

class DownloadResult {
    String path;
    boolean success;
    public DownloadResult(String path, boolean success) {
        this.path = path;
        this.success = success;
    }
}
