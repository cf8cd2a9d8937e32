/*
 * Stand-in for ThinDownloadManager's DownloadStatusListener (com.thin.downloadmanager): the callbacks
 * GuideDownloaderService implements, delivered on the main looper. Error codes: see ThinDownloadManager.
 */
package com.thin.downloadmanager;

public interface DownloadStatusListener {

    void onDownloadComplete(int id);

    void onDownloadFailed(int id, int errorCode, String errorMessage);

    /** totalBytes is -1 when the server sends no Content-Length; progress is 0..100. */
    void onProgress(int id, long totalBytes, long downloadedBytes, int progress);
}
