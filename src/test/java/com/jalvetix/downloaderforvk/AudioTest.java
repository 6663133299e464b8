/*
 * Robolectric tests of the main screen's audio tab and of the audio activity. Each test gets a
 * fresh local file server and main activity in open, and stop shuts the server down. The tests
 * answer the screen's page requests with Host.serve, compare Host.pendingUrls with the URLs they
 * expect, and read rows and dialogs back through Host. songs() gives two search rows: one whose
 * file has 40000 bytes on the server and one whose URL was never filled with content.
 */
package com.jalvetix.downloaderforvk;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.jalvetix.downloaderforvk.activities.AudioActivity_;
import com.onillab.vkvideodownloader.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {

    Server mServer;
    Activity mMain;
    ListView mSongs;

    @Before
    public void open() throws Exception {
        mServer = new Server();
        mMain = Host.main();
        mSongs = mMain.findViewById(R.id.audio_videosList);
    }

    @After
    public void stop() {
        mServer.stop();
    }

    /**
     * The Cyrillic artist and title of the first song let the download tests check where file
     * names are transliterated and where they are kept as they are.
     */
    private String songs() {
        return Pages.song("Пендулум", "Тарантула", "3:15", mServer.put("/t.mp3", new byte[40000]))
                + Pages.song("Noisia", "Stigma", "4:00", mServer.url("/s.mp3"));
    }

    @Test
    public void ownMusicListsSongsWithDurationsAndNeverPages() throws Exception {
        // Opening the main screen must already have asked for the own-music page at offset 0.
        assertTrue(Host.pendingUrls().contains("https://m.vk.com/audio?offset=0"));
        // The assertions below show that the fourth and fifth values of each array become artist
        // and title, and the last value, in seconds, becomes the duration: 245 shows as "4:05" and
        // 60 as "1:00".
        Host.serve("audio?offset=0", Pages.myMusic("{\"7\":[1,2,\"http://127.0.0.1/a.mp3\","
                + "\"Artist\",\"Song\",245],\"8\":[1,2,\"http://127.0.0.1/b.mp3\",\"B\",\"C\",60]}"));

        assertEquals(2, mSongs.getAdapter().getCount());
        View row = Host.row(mSongs, 0);
        assertEquals("Artist", Host.text(row, R.id.cell_audio_artist));
        assertEquals("Song", Host.text(row, R.id.cell_audio_title));
        assertEquals("4:05", Host.text(row, R.id.cell_audio_duration));
        assertEquals("1:00", Host.text(Host.row(mSongs, 1), R.id.cell_audio_duration));
        // Scrolling to the end of the own-music list requests no next page; the only URL still
        // waiting is the video tab's first page.
        Host.scrollToEnd(mSongs);
        assertEquals("[https://m.vk.com/video?offset=0]", Host.pendingUrls().toString());
    }

    @Test
    public void searchListsRowsAndPagesBy50WhilePageHasMore() throws Exception {
        ((EditText) mMain.findViewById(R.id.audio_searchField)).setText("pendulum");
        mMain.findViewById(R.id.audio_searchButton).performClick();
        Host.serve("q=pendulum&offset=0", Pages.page(songs(), Pages.SHOW_MORE));
        Host.await(() -> mSongs.getAdapter().getCount() == 2);
        assertEquals("Тарантула", Host.text(Host.row(mSongs, 0), R.id.cell_audio_title));
        assertEquals("3:15", Host.text(Host.row(mSongs, 0), R.id.cell_audio_duration));

        Host.scrollToEnd(mSongs);
        assertTrue(Host.pendingUrls().contains("https://m.vk.com/audio?act=search&q=pendulum&offset=50"));
        // This second page has no marker, so scrolling after it requests no third page.
        Host.serve("offset=50", Pages.page(songs()));
        Host.await(() -> mSongs.getAdapter().getCount() == 4);
        Host.scrollToEnd(mSongs);
        assertEquals("[https://m.vk.com/video?offset=0]", Host.pendingUrls().toString());
    }

    @Test
    public void onlyErrorPageOrUnreadablePageShowsConnectionDialog() throws Exception {
        // A page with no song rows counts as a failed load and shows the connection alert; each
        // step dismisses the alert before the next one.
        Host.serve("audio?offset=0", Pages.page("no songs"));
        assertEquals("Не удалось загрузить данные. Проверьте интернет соединение", Host.alert());
        Host.answer(DialogInterface.BUTTON_POSITIVE);

        mMain.findViewById(R.id.audio_searchButton).performClick();
        // With the field still empty, the search button reloads the own-music page, which this
        // time is the error page.
        Host.serve("audio?offset=0", Pages.ERROR_PAGE);
        assertEquals("Не удалось загрузить данные. Проверьте интернет соединение", Host.alert());
        Host.answer(DialogInterface.BUTTON_POSITIVE);

        // a search row without its artist can't be read
        ((EditText) mMain.findViewById(R.id.audio_searchField)).setText("x");
        mMain.findViewById(R.id.audio_searchButton).performClick();
        Host.serve("q=x", Pages.page(songs().replace("ai_artist", "ai_singer")));
        assertEquals("Не удалось загрузить данные. Проверьте интернет соединение", Host.alert());
        Host.answer(DialogInterface.BUTTON_POSITIVE);

        // a page without a heading is no error page
        mMain.findViewById(R.id.audio_searchButton).performClick();
        // The same rows arrive without the frame Pages.page adds, and they must still fill the
        // list with no dialog.
        Host.serve("q=x", "<html><body>" + songs() + "</body></html>");
        assertNull(Host.dialog());
        assertEquals(2, mSongs.getAdapter().getCount());
    }

    @Test
    public void playOpensPlayerOrSaysThereIsNone() throws Exception {
        ((EditText) mMain.findViewById(R.id.audio_searchField)).setText("x");
        mMain.findViewById(R.id.audio_searchButton).performClick();
        Host.serve("q=x", Pages.page(songs()));
        Host.await(() -> mSongs.getAdapter().getCount() == 2);

        // Play on the second row starts a view intent with the song's own URL and the audio/mp3
        // type; no download starts.
        Host.row(mSongs, 1).findViewById(R.id.cell_audio_playSong).performClick();
        Intent play = shadowOf(mMain).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(mServer.url("/s.mp3"), play.getDataString());
        assertEquals("audio/mp3", play.getType());

        // checkActivities(true) makes Robolectric reject a start that no installed activity can
        // handle, and the screen must turn that into the no-player alert.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Host.row(mSongs, 1).findViewById(R.id.cell_audio_playSong).performClick();
        assertEquals("У вас нет плеера для воспроизведения данного фала", Host.alert());
    }

    @Test
    public void downloadSavesSongIntoChosenFolder() throws Exception {
        // The Music folder must exist before the folder chooser can offer it.
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        music.mkdirs();
        ((EditText) mMain.findViewById(R.id.audio_searchField)).setText("x");
        mMain.findViewById(R.id.audio_searchButton).performClick();
        Host.serve("q=x", Pages.page(songs()));
        Host.await(() -> mSongs.getAdapter().getCount() == 2);

        Host.row(mSongs, 0).findViewById(R.id.cell_audio_downloadSong).performClick();
        Host.idle(0);
        View dialog = Host.dialogFragment(mMain, "download_audio_dialog").getView();
        assertEquals("Пендулум", Host.text(dialog, R.id.downloadDialog_artist));
        assertEquals("Тарантула", Host.text(dialog, R.id.downloadDialog_songTitle));
        // The dialog's default folder is "Oni Saver" in external storage.
        assertEquals(Environment.getExternalStorageDirectory() + "/Oni Saver",
                Host.text(dialog, R.id.downloadDialog_directory));
        dialog.findViewById(R.id.downloadDialog_changeDirectory).performClick();
        Host.idle(0);
        Host.chooseFolder(mMain, "Music");
        assertEquals(music.getPath(), Host.text(dialog, R.id.downloadDialog_directory));

        dialog.findViewById(R.id.downloadDialog_downloadButton).performClick();
        Host.idle(0);
        // The saved name is transliterated to "Pendulum - Tarantula.mp3", while the Downloads row
        // keeps the Cyrillic artist as its title.
        File file = new File(music, "Pendulum - Tarantula.mp3");
        ListView downloads = mMain.findViewById(R.id.history_filesList);
        assertEquals("Пендулум", Host.text(Host.row(downloads, 0), R.id.cellDownloaded_title));
        // A finished download means all 40000 bytes are on disk and the row's progress bar is
        // hidden.
        Host.await(() -> file.length() == 40000
                && Host.row(downloads, 0).findViewById(R.id.cellDownloaded_progressBar)
                        .getVisibility() == View.GONE);

        // A second download on the same tab starts in the folder chosen before.
        Host.row(mSongs, 1).findViewById(R.id.cell_audio_downloadSong).performClick();
        Host.idle(0);
        assertEquals(music.getPath(), Host.text(Host.dialogFragment(mMain, "download_audio_dialog")
                .getView(), R.id.downloadDialog_directory));
    }

    @Test
    public void audioScreenSearchesPendulumAndDownloadsRow() throws Exception {
        // The audio activity searches for "pendulum" as soon as it opens, with no input.
        Activity screen = Host.launch(AudioActivity_.class);
        assertEquals("[https://m.vk.com/audio?act=search&q=pendulum&offset=0]",
                Host.pendingUrls().toString());
        Host.serve("q=pendulum", Pages.page(songs()));
        ListView list = screen.findViewById(R.id.main_lvVideosList);
        Host.await(() -> list.getAdapter().getCount() == 2);

        // On this screen, tapping a row opens the video download dialog, not the audio one.
        list.performItemClick(Host.row(list, 0), 0, 0);
        Host.idle(0);
        Host.dialogFragment(screen, "download_video_dialog").getView()
                .findViewById(R.id.downloadDialog_downloadButton).performClick();
        // This download keeps the Cyrillic name and is expected in the "VK Audio" folder with an
        // .mp4 extension.
        File file = new File(Environment.getExternalStorageDirectory(), "VK Audio/Пендулум - Тарантула.mp4");
        NotificationManager notifications =
                (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first notification must report the download as finished, and its tap intent must
        // open the saved file.
        Host.await(() -> file.length() == 40000 && "Загрузка закончена".equals(shadowOf(notifications)
                .getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT)));
        PendingIntent open = shadowOf(notifications).getAllNotifications().get(0).contentIntent;
        assertEquals(Uri.fromFile(file), shadowOf(open).getSavedIntent().getData());
    }
}
