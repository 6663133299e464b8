// Replacement for the ThinDownloadManager library, which no registry here serves: written from the
// app's calls. Each request is read over HTTP on its own thread into its destination file; progress
// in percent, completion and failure reach the listener on the main thread.
package com.thin.downloadmanager;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class ThinDownloadManager {

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Map<Integer, DownloadRequest> mRequests = new HashMap<>();
    private int mLastId;

    /**
     * Each request gets a new thread, with no queue, priority or thread limit; the library instead
     * hands requests to a few dispatcher threads ordered by priority.
     */
    public synchronized int add(final DownloadRequest request) {
        final int id = ++mLastId;
        mRequests.put(id, request);
        new Thread(new Runnable() {
            @Override
            public void run() {
                download(id, request);
            }
        }, "download-" + id).start();
        return id;
    }

    /**
     * Stops the download: no more bytes are written and no callback follows.
     */
    public synchronized void cancel(int id) {
        // Returns nothing, unlike the library's cancel, which reports whether a request was found.
        DownloadRequest request = mRequests.remove(id);
        if (request != null) {
            request.mCancelled = true;
        }
    }

    private void download(int id, DownloadRequest request) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.mUri.toString()).openConnection();
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                postFailed(id, request, code, "HTTP " + code);
                return;
            }
            long total = connection.getContentLength();
            File file = new File(request.mDestinationUri.getPath());
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            InputStream input = connection.getInputStream();
            OutputStream output = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long read = 0;
                int lastProgress = -1;
                int count;
                while (!request.mCancelled && (count = input.read(buffer)) != -1) {
                    output.write(buffer, 0, count);
                    read += count;
                    int progress = total > 0 ? (int) (read * 100 / total) : 0;
                    if (progress > lastProgress) {
                        lastProgress = progress;
                        postProgress(id, request, total, progress);
                    }
                }
            } finally {
                output.close();
                input.close();
            }
            postComplete(id, request);
        } catch (Exception e) {
            // Failures carry the HTTP status, or 0, as the code rather than the library's own
            // error constants, and nothing is retried.
            postFailed(id, request, 0, e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            finished(id);
        }
    }

    private synchronized void finished(int id) {
        mRequests.remove(id);
    }

    private void postProgress(final int id, final DownloadRequest request, final long total,
                              final int progress) {
        post(request, new Runnable() {
            @Override
            public void run() {
                request.mListener.onProgress(id, total, progress);
            }
        });
    }

    private void postComplete(final int id, final DownloadRequest request) {
        post(request, new Runnable() {
            @Override
            public void run() {
                request.mListener.onDownloadComplete(id);
            }
        });
    }

    private void postFailed(final int id, final DownloadRequest request, final int code,
                            final String message) {
        post(request, new Runnable() {
            @Override
            public void run() {
                request.mListener.onDownloadFailed(id, code, message);
            }
        });
    }

    /**
     * Runs the callback on the main thread unless the request was cancelled by then.
     */
    private void post(final DownloadRequest request, final Runnable callback) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!request.mCancelled) {
                    callback.run();
                }
            }
        });
    }
}
