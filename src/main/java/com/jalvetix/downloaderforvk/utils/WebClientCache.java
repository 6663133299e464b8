/*
 * Keeps one WebViewClient in a process-wide singleton created eagerly; each setWebViewClient call
 * replaces the client held before and keeps a reference to the new one.
 */
package com.jalvetix.downloaderforvk.utils;

import android.webkit.WebViewClient;

/**
 * Holds the WebViewClient that the video and audio screens hand on when they open a video or song.
 */
public class WebClientCache {

    private static final WebClientCache sInstance = new WebClientCache();

    private WebViewClient mWebViewClient;

    public static WebClientCache getInstance() {
        return sInstance;
    }

    public void setWebViewClient(WebViewClient webViewClient) {
        mWebViewClient = webViewClient;
    }
}
