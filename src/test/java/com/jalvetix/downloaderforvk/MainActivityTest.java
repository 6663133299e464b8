/*
 * Robolectric tests of the main screen: its three tabs, the update check at start, the update
 * download, and the rate popup that follows song downloads. Before each test a local Server
 * starts, and every https URL is rerouted to it through a process-wide URL stream handler. That
 * way the app's update check reads last_version.json from the server. Each test puts the files it
 * needs on the server, launches the main screen through Host, and drives dialogs and background
 * work with Host.await and Host.answer.
 */
package com.jalvetix.downloaderforvk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jalvetix.downloaderforvk.model.DownloadedItem;
import com.jalvetix.downloaderforvk.utils.DownloadedItemsCache;
import com.onillab.vkvideodownloader.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    Server mServer;

    /** Points the update check's https host at the local server: the network's part. */
    @Before
    public void network() throws Exception {
        mServer = new Server();
        // The handler reads this property on every connection, so clearing it after a test makes
        // https fail with IOException instead of reaching a stopped server.
        System.setProperty("test.https", mServer.url(""));
        // URL accepts a stream handler factory only once per JVM and throws an Error on a second
        // call. For that reason the handler reads the server address from the property rather than
        // holding this test's server.
        try {
            // Returning null for other protocols leaves http and the rest to the JDK's own
            // handlers.
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null
                    : new URLStreamHandler() {
                        @Override
                        protected URLConnection openConnection(URL url) throws IOException {
                            String server = System.getProperty("test.https");
                            if (server == null) {
                                throw new IOException("no network");
                            }
                            // Only the path and query are kept, so an https request for
                            // /last_version.json goes to the same path on the local http server.
                            return new URL(server + url.getFile()).openConnection();
                        }
                    });
        } catch (Error alreadySet) {
            // set by an earlier test in this run
        }
    }

    @After
    public void stop() {
        System.clearProperty("test.https");
        mServer.stop();
    }

    /**
     * Gives the drawable resource id the tab's icon was created from, which tells the active icon
     * from the normal one.
     */
    private int icon(Activity main, int tab) {
        ViewGroup tabs = main.findViewById(R.id.main_tabs);
        ImageView icon = tabs.getChildAt(tab).findViewById(R.id.tabLayer_icon);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void tabsSwitchPagesAndIcons() {
        Activity main = Host.main();
        ViewGroup tabs = main.findViewById(R.id.main_tabs);
        ViewPager pager = main.findViewById(R.id.main_viewPager);
        assertEquals(3, tabs.getChildCount());
        assertEquals(R.drawable.img_ic_video_active, icon(main, 0));

        tabs.getChildAt(2).performClick();
        // Half a second of looper time lets the pager's scroll and the icon change settle.
        Host.idle(500);
        assertEquals(2, pager.getCurrentItem());
        assertEquals(R.drawable.img_ic_video_normal, icon(main, 0));
        assertEquals(R.drawable.img_ic_downloads_active, icon(main, 2));

        pager.setCurrentItem(1);
        Host.idle(500);
        assertEquals(R.drawable.img_ic_audio_active, icon(main, 1));
        assertEquals(R.drawable.img_ic_downloads_normal, icon(main, 2));
    }

    private Activity startWithVersion(String json) throws Exception {
        // The file must be on the server before the launch, because the check runs when the main
        // screen starts.
        mServer.put("/last_version.json", json.getBytes("UTF-8"));
        Activity main = Host.main();
        // The reply comes back on background work in real time; the pause gives it time to post
        // before idle runs the result.
        Thread.sleep(300);
        Host.idle(0);
        return main;
    }

    @Test
    public void newerVersionAsksAndNoBelowLastAllowClosesApp() throws Exception {
        Activity main = startWithVersion(
                "{\"version\": 2.5, \"lastAllow\": 2.0, \"urlForUpdate\": \"x\"}");
        Host.await(() -> Host.dialog() != null);
        assertEquals("Вышла новая версия приложения (2.5)! Хотите обновить?", Host.alert());

        // Answering no here, with lastAllow 2.0, must finish the screen; with lastAllow 1.0 the
        // next test expects it to stay open.
        Host.answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(main.isFinishing());
    }

    @Test
    public void noAboveLastAllowKeepsAppOpen() throws Exception {
        Activity main = startWithVersion(
                "{\"version\": 2.5, \"lastAllow\": 1.0, \"urlForUpdate\": \"x\"}");
        Host.await(() -> Host.dialog() != null);
        Host.answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(main.isFinishing());
    }

    @Test
    public void sameVersionOrMalformedReplyAsksNothing() throws Exception {
        startWithVersion("{\"version\": 1.0, \"lastAllow\": 1.0}");
        assertNull(Host.dialog());
        // A second launch in the same test reads the replaced file; a reply that is not JSON must
        // also bring no dialog.
        startWithVersion("<html>not json</html>");
        assertNull(Host.dialog());
    }

    @Test
    public void updateDownloadsPackageAndOffersNoInstallForOtherSignatures() throws Exception {
        String apk = mServer.put("/new.apk", new byte[50000]);
        Activity main = startWithVersion(
                "{\"version\": 3.0, \"lastAllow\": 1.0, \"urlForUpdate\": \"" + apk + "\"}");
        Host.await(() -> Host.dialog() != null);

        Host.answer(DialogInterface.BUTTON_POSITIVE);
        // The download shows a ProgressDialog, and the wait ends once that dialog is the latest
        // one and no longer showing.
        Host.await(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
                && !ShadowDialog.getLatestDialog().isShowing());
        // All 50000 served bytes must land at this path under external storage.
        File file = new File(Environment.getExternalStorageDirectory(), "app/vk_new_app.apk");
        assertEquals(50000, file.length());
        // Nothing is started after the download, so no install screen is offered for this package.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** One session: four completed song downloads; true when the rate popup came with the 4th. */
    private boolean fourDownloads(Activity session) throws Exception {
        // The cached entry carries the song's server URL, which the download in each round
        // fetches.
        String song = mServer.put("/song.mp3", new byte[3000]);
        Host.serve("audio?offset=0", Pages.myMusic("{\"1\":[0,0,\"" + song + "\",\"A\",\"B\",60]}"));
        for (int i = 1; i <= 4; i++) {
            assertNull(Host.dialog());
            // Taken before the click so the wait is for exactly one more completed item, whatever
            // earlier sessions left in the cache.
            int done = completed() + 1;
            Host.downloadSong(session, 0);
            Host.await(() -> completed() == done);
        }
        // Host.dialog is checked first because alert gives null when no dialog shows.
        return Host.dialog() != null && Host.alert().startsWith("Вам нравиться наше приложение?");
    }

    private int completed() {
        int count = 0;
        // Counts every cached item with status download_complete, across all sessions of the test.
        for (DownloadedItem item : DownloadedItemsCache.getAllDownloadedItems()) {
            count += item.getStatus().equals("download_complete") ? 1 : 0;
        }
        return count;
    }

    @Test
    public void ratePopupComesWithFourthDownloadUntilAnswered() throws Exception {
        assertTrue(fourDownloads(Host.main()));
        // The neutral answer only puts the popup off: the next session brings it again after four
        // more downloads.
        Host.answer(DialogInterface.BUTTON_NEUTRAL);

        Activity session = Host.main();
        assertTrue(fourDownloads(session));
        Host.answer(DialogInterface.BUTTON_POSITIVE);
        // The positive answer opens the app's market page, and after it a third session's four
        // downloads bring no popup.
        assertEquals("market://details?id=com.onillab.vkvideodownloader",
                shadowOf(session).getNextStartedActivity().getDataString());

        assertFalse(fourDownloads(Host.main()));
    }
}
