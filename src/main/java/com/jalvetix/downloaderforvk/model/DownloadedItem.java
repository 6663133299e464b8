/*
 * A mutable record of one download that DownloadedItemsCache turns into JSON and back by field
 * name, so renaming a field leaves earlier saved entries without that value. Status and file type
 * are plain strings, limited to the values noted beside their fields.
 */
package com.jalvetix.downloaderforvk.model;

/**
 * A file that is downloaded or being downloaded, as the Downloads tab lists it.
 */
public class DownloadedItem {

    /**
     * The key DownloadedItemsCache matches on; nothing here keeps it unique, and entries that
     * share an id are updated or deleted together.
     */
    private long mId;
    private String mFilePath;
    private String mFileType;           //"audio_file" or "video_file"
    private String mTitle;
    private String mSubtitle;
    private String mDuration;
    private String mStatus;             //"download_in_progress", "download_complete", "download_fail"
    private int mProgress;
    /**
     * An int, matching the type NotificationCenter.cancelDownload takes to cancel the request.
     */
    private int mDownloadManagerId;     //the download manager's own request id

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public void setFilePath(String filePath) {
        mFilePath = filePath;
    }

    public String getFileType() {
        return mFileType;
    }

    public void setFileType(String fileType) {
        mFileType = fileType;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getSubtitle() {
        return mSubtitle;
    }

    public void setSubtitle(String subtitle) {
        mSubtitle = subtitle;
    }

    public String getDuration() {
        return mDuration;
    }

    public void setDuration(String duration) {
        mDuration = duration;
    }

    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String status) {
        mStatus = status;
    }

    public int getProgress() {
        return mProgress;
    }

    public void setProgress(int progress) {
        mProgress = progress;
    }

    public int getDownloadManagerId() {
        return mDownloadManagerId;
    }

    public void setDownloadManagerId(int downloadManagerId) {
        mDownloadManagerId = downloadManagerId;
    }
}
