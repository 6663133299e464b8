/*
 * A mutable holder of four strings for one song; the duration is kept as display text, set either
 * as ready-made text or from a count of seconds.
 */
package com.jalvetix.downloaderforvk.model;

import java.util.Locale;

/**
 * One song of the audio search or of the own-music page.
 */
public class Audio {

    private String mArtist;
    private String mTitle;
    private String mDuration;
    private String mDownloadUrl;

    public String getArtist() {
        return mArtist;
    }

    public void setArtist(String artist) {
        mArtist = artist;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getDuration() {
        return mDuration;
    }

    public void setDuration(String duration) {
        mDuration = duration;
    }

    /**
     * Keeps seconds in the "m:ss" form that the search page shows: 245 gives "4:05".
     */
    public void setDuration(int seconds) {
        // Locale.US keeps the digits ASCII whatever the device language is; 60 seconds gives
        // "1:00".
        mDuration = String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    public String getDownloadUrl() {
        return mDownloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        mDownloadUrl = downloadUrl;
    }
}
