// Replacement for the ThinDownloadManager library, which no registry here serves: written from the
// app's calls. Its callbacks come on the main thread.
package com.thin.downloadmanager;

public interface DownloadStatusListener {

    void onDownloadComplete(int id);

    void onDownloadFailed(int id, int errorCode, String errorMessage);

    void onProgress(int id, long totalBytes, int progress);
}
