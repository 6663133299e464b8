// Replacement for the ThinDownloadManager library, which no registry here serves: written from the
// app's calls. One file to fetch, where to put it and whom to tell.
package com.thin.downloadmanager;

import android.net.Uri;

public class DownloadRequest {

    /**
     * Only NORMAL exists here; the library's Priority also has LOW and HIGH, and its queue is
     * ordered by them.
     */
    public enum Priority {
        NORMAL
    }

    final Uri mUri;
    Uri mDestinationUri;
    Priority mPriority = Priority.NORMAL;
    DownloadStatusListener mListener;
    volatile boolean mCancelled;

    public DownloadRequest(Uri uri) {
        mUri = uri;
    }

    public DownloadRequest setDestinationURI(Uri destinationUri) {
        mDestinationUri = destinationUri;
        return this;
    }

    public DownloadRequest setPriority(Priority priority) {
        mPriority = priority;
        return this;
    }

    public DownloadRequest setDownloadListener(DownloadStatusListener listener) {
        mListener = listener;
        return this;
    }
}
