package com.jalvetix.downloaderforvk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part: a WebView loads nothing here, so the host finishes each page the app asks for
 * and hands the page's HTML to the HTMLOUT object that the app registered.
 */
public class Host {

    /** Finishes one page in a WebView, as the browser would. */
    public static void finishPage(WebView view, String url) {
        HostWebView.sLoading.remove(view);
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
    }

    /** Finishes every pending load; a script load hands html to the view's HTMLOUT object. */
    public static void serve(String html) throws Exception {
        while (!HostWebView.sLoading.isEmpty()) {
            WebView view = HostWebView.sLoading.remove(0);
            String url = shadowOf(view).getLastLoadedUrl();
            Object bridge = shadowOf(view).getJavascriptInterface("HTMLOUT");
            if (url.startsWith("javascript:") && bridge != null) {
                Method processHtml = bridge.getClass().getMethod("processHTML", String.class);
                processHtml.setAccessible(true);
                processHtml.invoke(bridge, html);
            } else if (shadowOf(view).getWebViewClient() != null) {
                finishPage(view, url);
            }
        }
        idle(0);
    }

    /** The URLs that the app's WebViews were asked for and that no page has finished yet. */
    public static List<String> pendingUrls() {
        List<String> urls = new ArrayList<>();
        for (WebView view : HostWebView.sLoading) {
            urls.add(shadowOf(view).getLastLoadedUrl());
        }
        return urls;
    }

    /** Runs the main thread's due work, after moving its clock on by the given time. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main thread until background work has brought the condition about. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
            idle(0);
        }
    }

    public static AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
