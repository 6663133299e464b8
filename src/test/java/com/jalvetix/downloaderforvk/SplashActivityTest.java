/*
 * Tests the splash screen's sign-in WebView: which finished page leads to the main screen, and how
 * a load error or a page that never finishes brings the connection dialog. Each test launches the
 * splash through Host, then plays the browser by calling the view's WebViewClient directly. Idle
 * times of 600 and 5000 ms move the looper's clock past the delays the tests rely on.
 */
package com.jalvetix.downloaderforvk;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.jalvetix.downloaderforvk.activities.MainActivity_;
import com.jalvetix.downloaderforvk.activities.SplashActivity_;
import com.onillab.vkvideodownloader.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    Activity mSplash;
    WebView mWebView;

    @Before
    public void launch() {
        mSplash = Host.launch(SplashActivity_.class);
        mWebView = mSplash.findViewById(R.id.splash_wbSignIn);
    }

    private void startPage() {
        // Reports that a page started loading, as the browser would before finishing or failing
        // it.
        shadowOf(mWebView).getWebViewClient().onPageStarted(mWebView, "http://m.vk.com/video", null);
    }

    private String nextActivity() {
        Intent next = shadowOf(mSplash).getNextStartedActivity();
        // Null when the splash started nothing.
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void videoPageOpensMainScreen() {
        assertEquals("http://m.vk.com/video", shadowOf(mWebView).getLastLoadedUrl());
        startPage();
        Host.finishPage(mWebView, "https://m.vk.com/video");
        Host.idle(600);

        assertEquals(MainActivity_.class.getName(), nextActivity());
        assertTrue(mSplash.isFinishing());
    }

    @Test
    public void mainPageOpensMainScreenOnlyAfterReload() {
        // The bare main page leaves the splash open with its wait layout hidden; only a later
        // finished page opens the main screen.
        Host.finishPage(mWebView, "https://m.vk.com/");
        Host.idle(600);
        assertNull(nextActivity());
        assertEquals(View.GONE, mSplash.findViewById(R.id.splash_waitLayout).getVisibility());

        Host.finishPage(mWebView, "http://m.vk.com/feed");
        Host.idle(600);
        assertEquals(MainActivity_.class.getName(), nextActivity());
    }

    @Test
    public void loadErrorShowsDialogWhoseRetryReloads() {
        shadowOf(mWebView).getWebViewClient().onReceivedError(mWebView, -2, "no net",
                "http://m.vk.com/video");
        Host.idle(0);
        assertEquals("Проблема с вашим интернет соединением", Host.alert());
        // Cleared so that pendingUrls afterwards shows only the reload the retry asks for.
        HostWebView.sLoading.clear();

        Host.answer(DialogInterface.BUTTON_POSITIVE);
        assertNull(Host.dialog());
        assertEquals("[http://m.vk.com/video]", Host.pendingUrls().toString());
    }

    @Test
    public void noPageTwiceShowsDialog() {
        startPage();
        // The first load is forgotten, so the URL seen after five seconds is a reload the splash
        // made on its own.
        HostWebView.sLoading.clear();
        Host.idle(5000);
        assertNull(Host.dialog());
        assertEquals("[http://m.vk.com/video]", Host.pendingUrls().toString());

        startPage();
        // A second start with no finish within five seconds brings the dialog instead of another
        // reload.
        Host.idle(5000);
        assertEquals("Проблема с вашим интернет соединением", Host.alert());
        // a late page no longer opens the main screen
        Host.finishPage(mWebView, "https://m.vk.com/video");
        Host.idle(600);
        assertNull(nextActivity());
    }
}
