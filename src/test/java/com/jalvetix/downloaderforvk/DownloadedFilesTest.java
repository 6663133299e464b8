/*
 * Robolectric tests of the Downloads tab: the list surviving a restart, filtering, opening,
 * deleting, showing a failure, dropping the receiver of a closed screen, and cancelling. open
 * starts a local server and answers the own-music request with three songs, and Host.downloadSong
 * downloads one of them by row position. Finished files are expected in "Oni Saver" in external
 * storage as "Artist - Title.mp3", the path song() builds.
 */
package com.jalvetix.downloaderforvk;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.jalvetix.downloaderforvk.activities.MainActivity;
import com.jalvetix.downloaderforvk.activities.MainActivity_;
import com.onillab.vkvideodownloader.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadedFilesTest {

    Server mServer;
    Activity mMain;
    ListView mFiles;

    /** The own-music page of three songs: a small one, a slow one and a missing one. */
    @Before
    public void open() throws Exception {
        mServer = new Server();
        mMain = Host.main();
        mFiles = mMain.findViewById(R.id.history_filesList);
        // The keys run from 1 to 3, and the tests refer to the songs by row positions 0 to 2 in
        // that order; "/c.mp3" has a URL but no content.
        Host.serve("audio?offset=0", Pages.myMusic("{\"1\":[0,0,\""
                + mServer.put("/a.mp3", new byte[2000]) + "\",\"Noisia\",\"Stigma\",60],\"2\":[0,0,\""
                + mServer.putSlow("/b.mp3", 100000, 10) + "\",\"Pendulum\",\"Slam\",60],\"3\":[0,0,\""
                + mServer.url("/c.mp3") + "\",\"Gone\",\"Song\",60]}"));
    }

    @After
    public void stop() {
        mServer.stop();
    }

    private File song(String name) {
        return new File(Environment.getExternalStorageDirectory(), "Oni Saver/" + name + ".mp3");
    }

    /**
     * Confirms with the positive button, so the entry leaves the list and its file, if present,
     * leaves the disk.
     */
    private void delete(int position) {
        Host.row(mFiles, position).findViewById(R.id.cellDownloaded_delete).performClick();
        Host.answer(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void listIsKeptAcrossRestartFilteredAndOpensFiles() throws Exception {
        // The second download is started but not awaited; both entries must already be saved when
        // a new main activity is built.
        Host.downloadSong(mMain, 0);
        Host.await(() -> song("Noisia - Stigma").length() == 2000);
        Host.downloadSong(mMain, 1);
        Host.idle(0);

        // A second main activity reads the saved list back from the preferences that
        // DownloadedItemsCache writes.
        Activity restarted = Host.main();
        ListView files = restarted.findViewById(R.id.history_filesList);
        assertEquals(2, files.getAdapter().getCount());
        Host.scrollToEnd(files);
        EditText search = restarted.findViewById(R.id.history_searchField);
        // "STIG" matches "Stigma", so the filter ignores case and also searches the song title,
        // even though the row shows the artist as its title.
        search.setText("STIG");
        search.performClick();
        assertEquals(1, files.getAdapter().getCount());
        assertEquals("Noisia", Host.text(Host.row(files, 0), R.id.cellDownloaded_title));

        files.performItemClick(Host.row(files, 0), 0, 0);
        Intent open = shadowOf(restarted).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("audio/*", open.getType());
        assertEquals(song("Noisia - Stigma").getPath(), open.getData().getPath());

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        files.performItemClick(Host.row(files, 0), 0, 0);
        assertEquals("У вас нет плеера для воспроизведения данного фала", Host.alert());
    }

    @Test
    public void deleteRemovesEntryAndFileOrSaysNotFound() throws Exception {
        Host.downloadSong(mMain, 0);
        Host.await(() -> song("Noisia - Stigma").length() == 2000);
        // Downloading the same song a second time gives a second row for the same file path;
        // nothing merges the duplicates.
        Host.downloadSong(mMain, 0);
        Host.await(() -> Host.row(mFiles, 1).findViewById(R.id.cellDownloaded_progressBar)
                .getVisibility() == View.GONE);

        Host.row(mFiles, 0).findViewById(R.id.cellDownloaded_delete).performClick();
        assertEquals("Удалить файл Noisia?", Host.alert());
        // Cancelling keeps both rows.
        Host.answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, mFiles.getAdapter().getCount());

        delete(0);
        assertEquals("Файл Noisia удален", ShadowToast.getTextOfLatestToast());
        assertFalse(song("Noisia - Stigma").exists());
        assertEquals(1, mFiles.getAdapter().getCount());
        // The second row's file went with the first deletion, so this one reports it as not found
        // but still drops the entry.
        delete(0);
        assertEquals("Файл Noisia не найден", ShadowToast.getTextOfLatestToast());
        assertEquals(0, mFiles.getAdapter().getCount());
    }

    @Test
    public void failedDownloadShowsRedBarAlsoInRowOfFinishedOne() throws Exception {
        Host.downloadSong(mMain, 0);
        Host.await(() -> Host.row(mFiles, 0).findViewById(R.id.cellDownloaded_progressBar)
                .getVisibility() == View.GONE);
        // The third song's URL has no content, so its download fails and shows a dialog.
        Host.downloadSong(mMain, 2);
        Host.await(() -> Host.dialog() != null);

        // the list hands the failed row the finished one's view to draw into
        View failed = mFiles.getAdapter().getView(1, Host.row(mFiles, 0), mFiles);
        assertEquals(View.VISIBLE, failed.findViewById(R.id.cellDownloaded_progressBar).getVisibility());
    }

    @Test
    public void closedMainScreenTakesNoMoreDownloads() throws Exception {
        // A main activity taken through its whole life cycle must have stopped listening for
        // download broadcasts.
        ActivityController<MainActivity_> closed = Robolectric.buildActivity(MainActivity_.class).setup();
        closed.pause().stop().destroy();

        Host.downloadSong(mMain, 0);
        Host.await(() -> ((MainActivity) mMain).downloadedFilesPerSession == 1);
        // The pause gives any late broadcast time to reach the destroyed screen before its count
        // is checked.
        Thread.sleep(500);
        Host.idle(0);
        assertEquals(0, closed.get().downloadedFilesPerSession);
    }

    @Test
    public void deleteOfRunningDownloadCancelsIt() throws Exception {
        Host.downloadSong(mMain, 1);
        // Waiting for progress above 0 while the file is still short catches the slow download in
        // the middle.
        Host.await(() -> ((ProgressBar) Host.row(mFiles, 0)
                .findViewById(R.id.cellDownloaded_progressBar)).getProgress() > 0);
        assertTrue(song("Pendulum - Slam").length() < 100000);

        delete(0);
        // The wait lets the cancelled download wind down; after it, no partial file, notification
        // or row may remain.
        Thread.sleep(1500);
        Host.idle(0);
        assertFalse(song("Pendulum - Slam").exists());
        NotificationManager notifications =
                (NotificationManager) mMain.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        assertEquals(0, mFiles.getAdapter().getCount());
    }
}
