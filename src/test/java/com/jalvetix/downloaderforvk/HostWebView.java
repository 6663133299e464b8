/*
 * Robolectric shadow for WebView that tracks which views have an unfinished load: each loadUrl
 * moves the view to the end of the static sLoading list, which Host reads and empties while
 * playing the browser.
 */
package com.jalvetix.downloaderforvk;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the loads that the app asks of its WebViews, so that the host can finish them.
 */
@Implements(WebView.class)
public class HostWebView extends ShadowWebView {

    /**
     * Shared by every view and every test in the process; Host.launch clears it.
     */
    static final List<WebView> sLoading = new ArrayList<>();

    @RealObject
    WebView mRealView;
    String mPageUrl;        //the last page asked for, which a script load runs in

    @Implementation
    protected void loadUrl(String url) {
        super.loadUrl(url);
        if (!url.startsWith("javascript:")) {
            mPageUrl = url;
        }
        sLoading.remove(mRealView);     //a new load replaces the one before
        sLoading.add(mRealView);
    }
}
