/*
 * A mutable holder of strings for one video, plus two maps keyed by quality: one from quality to
 * link and one from quality to size in bytes. Both maps start empty, so their getters return a map
 * rather than null unless setVideoLinks is given null.
 */
package com.jalvetix.downloaderforvk.model;

import java.util.HashMap;
import java.util.Map;

/**
 * One video of the search list, filled further from its own page.
 */
public class Video {

    private String mTitle;
    private String mPreviewPictureUrl;
    private String mVideoUrl;
    private String mViews;
    private String mLength;
    private String mLikes;
    private String mAdded;
    private String mDescription;
    private String mPosterUrl;
    /**
     * Links and sizes use the same quality keys, but nothing here keeps the two maps matched.
     */
    private Map<String, String> mVideoLinks = new HashMap<>();     //quality -> url
    private Map<String, Long> mVideoSizes = new HashMap<>();       //quality -> bytes

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getPreviewPictureUrl() {
        return mPreviewPictureUrl;
    }

    public void setPreviewPictureUrl(String previewPictureUrl) {
        mPreviewPictureUrl = previewPictureUrl;
    }

    public String getVideoUrl() {
        return mVideoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        mVideoUrl = videoUrl;
    }

    public String getViews() {
        return mViews;
    }

    public void setViews(String views) {
        mViews = views;
    }

    public String getLength() {
        return mLength;
    }

    public void setLength(String length) {
        mLength = length;
    }

    public String getLikes() {
        return mLikes;
    }

    public void setLikes(String likes) {
        mLikes = likes;
    }

    public String getAdded() {
        return mAdded;
    }

    public void setAdded(String added) {
        mAdded = added;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public String getPosterUrl() {
        return mPosterUrl;
    }

    public void setPosterUrl(String posterUrl) {
        mPosterUrl = posterUrl;
    }

    public Map<String, String> getVideoLinks() {
        return mVideoLinks;
    }

    /**
     * Stores the caller's map itself, so later changes the caller makes to it show here as well.
     */
    public void setVideoLinks(Map<String, String> videoLinks) {
        mVideoLinks = videoLinks;
    }

    /**
     * Returns the live map, so additions made through it and through addVideoSize change the same
     * object.
     */
    public Map<String, Long> getVideoSizes() {
        return mVideoSizes;
    }

    /**
     * A second size for the same quality overwrites the first.
     */
    public void addVideoSize(String quality, long size) {
        mVideoSizes.put(quality, size);
    }
}
