/*
 * Walks the app's launch path end to end and prints each step rather than asserting anything. It
 * reports the splash's first requested URL and the activity its intent names once the video page
 * finishes. It then reports the main screen's tab count and shown page, and the URLs its tabs
 * asked their WebViews to load. Host plays the browser and starts the next activity from the
 * recorded intent.
 */
package com.jalvetix.downloaderforvk;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.jalvetix.downloaderforvk.activities.SplashActivity_;
import com.onillab.vkvideodownloader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start in its host: launches the manifest's launcher, plays the WebView's part for the
 * first page, follows the intent into the main screen and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Activity splash = Host.launch(SplashActivity_.class);
        WebView webView = splash.findViewById(R.id.splash_wbSignIn);
        System.out.println("Splash loads " + shadowOf(webView).getLastLoadedUrl());
        Host.finishPage(webView, "https://m.vk.com/video");
        // Lets the work the splash posts after the finished page run before the started intent is
        // read.
        Host.idle(600);

        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("Splash starts " + next.getComponent().getClassName());
        Activity main = Host.start(next);
        ViewGroup tabs = main.findViewById(R.id.main_tabs);
        ViewPager pager = main.findViewById(R.id.main_viewPager);
        System.out.println(main.getClass().getSimpleName() + ": " + tabs.getChildCount() + " tabs ("
                + "video, audio, downloads), page " + pager.getCurrentItem() + " shown");
        System.out.println("The video and audio tabs asked for " + Host.pendingUrls());
    }
}
