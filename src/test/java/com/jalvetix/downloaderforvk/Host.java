/*
 * Test helpers that play the browser's and the user's part around the app's screens. HostWebView
 * records every load the app asks of a WebView in sLoading. serve and finishPage later complete
 * those loads by calling the view's client or its HTMLOUT bridge. After each step the helpers run
 * the main looper through idle, so posted work and dialog changes take effect before a test reads
 * the screen. dialog, alert, row and dialogFragment read what is shown, while launch resets shared
 * statics so each screen starts as if in a new process.
 */
package com.jalvetix.downloaderforvk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvetix.downloaderforvk.activities.MainActivity_;
import com.onillab.vkvideodownloader.R;

import org.androidannotations.api.BackgroundExecutor;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part: a WebView loads nothing here, so the host finishes each page the app asks for
 * and hands the page's HTML to the HTMLOUT object that the app registered.
 */
public class Host {

    /** Finishes one page in a WebView, as the browser would. */
    public static void finishPage(WebView view, String url) {
        // Removing the view before calling the client matters: a load the client starts from
        // onPageFinished is recorded afresh, where removing afterwards would drop it.
        HostWebView.sLoading.remove(view);
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
    }

    /**
     * Finishes every pending load of a page whose URL holds urlPart, and the loads that follow
     * from it; a script load hands html to the view's HTMLOUT object.
     */
    public static void serve(String urlPart, String html) throws Exception {
        // next is asked again after each step because finishing a page can start a script load in
        // the same view. loadUrl re-adds that view, and it still matches because script loads keep
        // the page URL. The loop ends only when no pending load's page URL contains urlPart.
        for (WebView view = next(urlPart); view != null; view = next(urlPart)) {
            HostWebView.sLoading.remove(view);
            // The last loaded URL, not mPageUrl, picks the branch: a javascript: URL asks for the
            // page's HTML, any other URL is a page to finish.
            String url = shadowOf(view).getLastLoadedUrl();
            Object bridge = shadowOf(view).getJavascriptInterface("HTMLOUT");
            // A script URL with no HTMLOUT bridge falls to the next branch, so the client is told
            // that the script URL finished; with no client either, the load is only dropped from
            // sLoading.
            if (url.startsWith("javascript:") && bridge != null) {
                // getMethod finds public methods only, and setAccessible lets the reflective call
                // through when the bridge's own class is not public.
                Method processHtml = bridge.getClass().getMethod("processHTML", String.class);
                processHtml.setAccessible(true);
                // a WebView calls its bridge on a thread of its own, never the main one
                FutureTask<Object> call = new FutureTask<>(() -> processHtml.invoke(bridge, html));
                new Thread(call, "JavaBridge").start();
                // get blocks until processHTML returns and rethrows its failure wrapped in
                // ExecutionException, so serve fails with the app's error.
                call.get();
            } else if (shadowOf(view).getWebViewClient() != null) {
                finishPage(view, url);
            }
        }
        // Runs whatever the bridge or the client posted to the main thread, such as list updates,
        // before the test looks at the screen.
        idle(0);
    }

    /**
     * Returns the first pending view, in order of its latest load, whose page URL contains
     * urlPart; a view that has only had script loads has a null mPageUrl and never matches.
     */
    private static WebView next(String urlPart) {
        for (WebView view : HostWebView.sLoading) {
            String pageUrl = ((HostWebView) Shadow.extract(view)).mPageUrl;
            if (pageUrl != null && pageUrl.contains(urlPart)) {
                return view;
            }
        }
        return null;
    }

    /** The URLs that the app's WebViews were asked for and that no page has finished yet. */
    public static List<String> pendingUrls() {
        List<String> urls = new ArrayList<>();
        for (WebView view : HostWebView.sLoading) {
            // Each entry is the view's latest load, which may be a javascript: URL rather than a
            // page.
            urls.add(shadowOf(view).getLastLoadedUrl());
        }
        return urls;
    }

    /** Runs the main thread's due work, after moving its clock on by the given time. */
    public static void idle(long millis) {
        // idleFor with zero still runs everything already due, so idle(0) flushes posted work
        // without moving the clock; delayed posts need a positive time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main thread until background work has brought the condition about. */
    public static void await(Callable<Boolean> condition) throws Exception {
        // The deadline is wall-clock time, ten seconds ahead, because background threads run in
        // real time while the looper's clock moves only when idled.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // The short sleep gives background threads time to post their results, and idle then
            // runs those posts so the condition can see them.
            Thread.sleep(10);
            idle(0);
        }
    }

    /** The dialog on screen, or null. */
    public static Dialog dialog() {
        // Only the most recently created dialog is looked at; an earlier dialog still showing
        // behind a later, dismissed one counts as none.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The message of the alert on screen, or null when there is none. */
    public static String alert() {
        Dialog dialog = dialog();
        // Only a support-library AlertDialog counts, so a ProgressDialog, which extends the
        // platform AlertDialog, gives null even while it shows.
        return dialog instanceof AlertDialog
                ? ((TextView) dialog.findViewById(android.R.id.message)).getText().toString() : null;
    }

    /** Taps a button of the alert on screen. */
    public static void answer(int which) {
        ((AlertDialog) dialog()).getButton(which).performClick();
        // Lets the dismissal and any work the click posted finish before the caller checks the
        // result.
        idle(0);
    }

    /** A row of a list, as the list's adapter draws it. */
    public static View row(ListView list, int position) {
        // A null convertView makes the adapter build a fresh row from its current data, whether or
        // not the list has laid the row out.
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Scrolls a list to its last row where the screen puts it: the window lays the activity out
     * at a phone's size, and the last row must then be on screen.
     */
    public static void scrollToEnd(ListView list) {
        // Index of the final row, e.g. 19 for an adapter of 20 items.
        int last = list.getAdapter().getCount() - 1;
        list.setSelection(last);
        // A hundred milliseconds lets the posted layout and selection run before the visible range
        // is read.
        idle(100);
        View lastRow = list.getChildAt(list.getChildCount() - 1);
        // Both checks are needed: the selection must reach the last position, and the last child
        // laid out must start above the list's bottom edge, that is, actually be on screen.
        if (list.getLastVisiblePosition() != last || lastRow.getTop() >= list.getHeight()) {
            throw new AssertionError("the list shows no last row; its height is " + list.getHeight());
        }
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps the download button of a song row, then the dialog's download button. */
    public static void downloadSong(Activity main, int position) {
        ListView songs = main.findViewById(R.id.audio_videosList);
        // The row from row() is not inside the list, so the click reaches only listeners set on
        // the row's own views.
        row(songs, position).findViewById(R.id.cell_audio_downloadSong).performClick();
        idle(0);
        // The first idle lets the transaction that shows the tagged dialog fragment commit;
        // without it dialogFragment would return null.
        dialogFragment(main, "download_audio_dialog").getView()
                .findViewById(R.id.downloadDialog_downloadButton).performClick();
        idle(0);
    }

    /** In the directory chooser on screen, opens the named folder and chooses it. */
    public static void chooseFolder(Activity activity, String name) {
        AlertDialog chooser = (AlertDialog) dialogFragment(activity, "RDC").getDialog();
        // The folder list is the first ListView found depth-first in the chooser's window.
        ListView folders = findList(chooser.getWindow().getDecorView());
        for (int i = 0; i < folders.getAdapter().getCount(); i++) {
            // Items are compared with equals against the name, so only an adapter item equal to
            // that string is clicked; with no match nothing is clicked before the positive button.
            if (name.equals(folders.getAdapter().getItem(i))) {
                // With a null view, the position is passed as both position and id to the list's
                // item listener.
                folders.performItemClick(null, i, i);
            }
        }
        chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        // The loop test also stops at views that are not ViewGroups, so recursion into a leaf
        // returns null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = findList(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    public static DialogFragment dialogFragment(Activity activity, String tag) {
        // Gives null when no fragment holds the tag, as after a dialog fragment has been
        // dismissed.
        return (DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentByTag(tag);
    }

    /**
     * Starts a screen in a new process: no page of an earlier screen is pending, no receiver of an
     * earlier one hears the app's local broadcasts, and no background work of it is left.
     */
    public static <T extends Activity> T launch(Class<T> type) {
        // Without this, pending loads of an earlier screen would still match serve and show in
        // pendingUrls.
        HostWebView.sLoading.clear();
        // Clearing the singleton makes the next getInstance build a new manager, so receivers
        // registered by earlier activities no longer hear broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ((ExecutorService) ReflectionHelpers.getStaticField(BackgroundExecutor.class, "executor"))
                .shutdownNow();
        // shutdownNow interrupts the earlier screen's background tasks, and a shut-down executor
        // takes no new work, so a fresh pool of four threads serves the new screen.
        BackgroundExecutor.setExecutor(Executors.newScheduledThreadPool(4));
        // setup takes the activity through create, start, resume and on until it is visible.
        return Robolectric.buildActivity(type).setup().get();
    }

    public static Activity main() {
        return launch(MainActivity_.class);
    }

    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) throws Exception {
        // The class is loaded by the intent's component name, so the intent must name its
        // component explicitly.
        Class<? extends Activity> type =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // The intent is handed on so the activity reads its extras as it would when started for
        // real.
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
