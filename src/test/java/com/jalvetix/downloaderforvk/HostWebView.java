package com.jalvetix.downloaderforvk;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the loads that the app asks of its WebViews, so that the host can finish them.
 */
@Implements(WebView.class)
public class HostWebView extends ShadowWebView {

    static final List<WebView> sLoading = new ArrayList<>();

    @RealObject
    WebView mRealView;

    @Implementation
    protected void loadUrl(String url) {
        super.loadUrl(url);
        sLoading.add(mRealView);
    }

    @Resetter
    public static void reset() {
        ShadowWebView.reset();
        sLoading.clear();
    }
}
