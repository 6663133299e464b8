/*
 * Tests the video screen: details from the list row, details and links read from the served video
 * page, the preview player, the timeout dialog, and downloading a chosen quality into a chosen
 * folder. Before each test the main screen is launched, its video tab is served a one-video page,
 * and clicking that row starts the video screen through Host.start. The video page's sources point
 * at files on a local Server, so sizes and downloads are real. Results are then checked in the
 * main screen's downloads list.
 */
package com.jalvetix.downloaderforvk;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.VideoView;

import com.jalvetix.downloaderforvk.activities.VideoPreviewActivity_;
import com.onillab.vkvideodownloader.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoDownloadTest {

    Server mServer;
    Activity mMain;
    Activity mVideo;

    /** The main screen's video list, and the video screen that its row opens. */
    @Before
    public void openVideo() throws Exception {
        mServer = new Server();
        mMain = Host.main();
        // Matches the video tab's pending load by the question mark in its URL; the empty preview
        // string leaves the row's image without a source.
        Host.serve("video?", Pages.page(Pages.video("Кот Cat", "https://m.vk.com/video1_1",
                "3:20", "100", "5", "")));
        ListView list = mMain.findViewById(R.id.video_videosList);
        // Clicking row 0 makes the main screen start the video screen, and Host.start then builds
        // it from that intent.
        list.performItemClick(Host.row(list, 0), 0, 0);
        mVideo = Host.start(shadowOf(mMain).getNextStartedActivity());
    }

    @After
    public void stop() {
        mServer.stop();
    }

    private void serveVideoPage() throws Exception {
        // The page lists a 1048576-byte file for 480p and a 524288-byte file for 240p, which the
        // quality labels later show as 1.00 and 0.50 megabytes.
        Host.serve("video1_1", Pages.videoPage("12 мая", "Про кота", mServer.url("/poster.jpg"),
                mServer.put("/v.480.mp4", new byte[1048576]), mServer.put("/v.240.mp4", new byte[524288])));
    }

    @Test
    public void videoPageGivesDetailsAndLinks() throws Exception {
        assertEquals("Кот Cat", Host.text(mVideo, R.id.download_title));
        assertEquals("100", Host.text(mVideo, R.id.download_views));
        assertEquals("5", Host.text(mVideo, R.id.download_likes));
        // Title, views and likes come from the list row before any page arrives, and the download
        // button stays inactive until the page is read.
        assertFalse(mVideo.findViewById(R.id.download_downloadButton).isClickable());

        serveVideoPage();
        assertEquals("12 мая", Host.text(mVideo, R.id.download_added));
        assertEquals("Про кота", Host.text(mVideo, R.id.download_description));
        assertEquals(View.GONE, mVideo.findViewById(R.id.download_splashLayout).getVisibility());
        assertTrue(mVideo.findViewById(R.id.download_downloadButton).isClickable());
    }

    @Test
    public void noPageInFiveSecondsOffersRetry() throws Exception {
        // No page is served, so the wait runs until the screen gives up and shows the connection
        // dialog.
        Host.await(() -> Host.dialog() != null);
        assertEquals("Проблема с вашим интернет соединением", Host.alert());
        // Cleared so that the retry's reload is the only pending URL.
        HostWebView.sLoading.clear();
        Host.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("[https://m.vk.com/video1_1]", Host.pendingUrls().toString());
    }

    @Test
    public void unreadablePageShowsYoutubeDialogThatClosesScreen() throws Exception {
        // A page with a vv_body but no video element leads to this dialog.
        Host.serve("video1_1", Pages.page("<div class=\"vv_body\">youtube frame</div>"));
        assertTrue(Host.alert().startsWith("Данное видео взято с youtube.com"));
        Host.answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(mVideo.isFinishing());
    }

    @Test
    public void previewPlaysTheLinkAndClosesAtTheEnd() throws Exception {
        serveVideoPage();
        mVideo.findViewById(R.id.download_preview).performClick();
        Activity preview = Host.start(shadowOf(mVideo).getNextStartedActivity());
        assertTrue(preview instanceof VideoPreviewActivity_);
        VideoView player = preview.findViewById(R.id.videoPreview_videoView);
        ShadowVideoView shadow = shadowOf(player);
        // The preview plays the 240p source, the second one the page lists.
        assertEquals(mServer.url("/v.240.mp4"), shadow.getVideoURIString());

        // Plays the player's part: prepared hides the wheel and starts playback, and completion
        // closes the preview screen.
        shadow.getOnPreparedListener().onPrepared(null);
        assertEquals(View.GONE, preview.findViewById(R.id.videoPreview_progressWheel).getVisibility());
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
        shadow.getOnCompletionListener().onCompletion(null);
        assertTrue(preview.isFinishing());
    }

    private View dialogView() {
        return Host.dialogFragment(mVideo, "download_video_dialog").getView();
    }

    @Test
    public void downloadDialogSavesChosenQualityIntoChosenFolder() throws Exception {
        serveVideoPage();
        File movies = new File(Environment.getExternalStorageDirectory(), "Movies");
        // The folder must exist for the chooser to list it.
        movies.mkdirs();
        mVideo.findViewById(R.id.download_downloadButton).performClick();
        Host.idle(0);
        EditText name = dialogView().findViewById(R.id.downloadDialog_filename);
        // The suggested name is the title in Latin letters, e.g. Кот Cat becomes Kot Cat.
        assertEquals("Kot Cat", name.getText().toString());
        assertEquals(Environment.getExternalStorageDirectory() + "/Oni Saver",
                Host.text(dialogView(), R.id.downloadDialog_directory));
        RadioGroup qualities = dialogView().findViewById(R.id.downloadDialog_radioGroup);
        // The page has no 360 file, so the button at index 1, which the failing test uses for
        // 360p, is hidden.
        assertEquals(View.GONE, qualities.getChildAt(1).getVisibility());
        // Sizes arrive from background requests, so the wait ends when the 240p label shows its
        // 524288 bytes as 0.50.
        Host.await(() -> ((RadioButton) qualities.getChildAt(2)).getText().toString()
                .equals("240p      (0.50мб)"));
        assertEquals("480p      (1.00мб)", ((RadioButton) qualities.getChildAt(0)).getText().toString());

        // no quality chosen: nothing happens
        dialogView().findViewById(R.id.downloadDialog_downloadButton).performClick();
        assertTrue(Host.dialogFragment(mVideo, "download_video_dialog").isVisible());

        dialogView().findViewById(R.id.downloadDialog_changeDirectory).performClick();
        Host.idle(0);
        Host.chooseFolder(mVideo, "Movies");
        assertEquals(movies.getPath(), Host.text(dialogView(), R.id.downloadDialog_directory));

        // an empty name falls back to the given one
        name.setText("");
        // Index 2 is the 240p choice.
        qualities.check(qualities.getChildAt(2).getId());
        dialogView().findViewById(R.id.downloadDialog_downloadButton).performClick();
        Host.idle(0);
        // The fragment is removed once the download starts, so the lookup by its tag gives null.
        assertNull(Host.dialogFragment(mVideo, "download_video_dialog"));

        ListView downloads = mMain.findViewById(R.id.history_filesList);
        // The new download is row 0 of the main screen's downloads list, labelled with its
        // quality.
        assertEquals("240p", Host.text(Host.row(downloads, 0), R.id.cellDownloaded_subtitle));
        File file = new File(movies, "Kot Cat.mp4");
        // The typed name was emptied, so the file takes the suggested name plus .mp4. The wait
        // ends once all 524288 bytes are written and the row has hidden its progress bar.
        Host.await(() -> file.length() == 524288
                && Host.row(downloads, 0).findViewById(R.id.cellDownloaded_progressBar)
                        .getVisibility() == View.GONE);
        // The first posted notification is the completion one, carrying the video's original title
        // rather than the file name.
        Notification done = shadowOf((NotificationManager) mMain
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("Загрузка закончена", done.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Кот Cat", done.extras.getString(Notification.EXTRA_TEXT));

        downloads.performItemClick(Host.row(downloads, 0), 0, 0);
        // Tapping the finished row asks to open the file through a file URI with the video/mp4
        // type.
        Intent open = shadowOf(mMain).getNextStartedActivity();
        assertEquals("video/mp4", open.getType());
        assertEquals(Uri.fromFile(file), open.getData());

        // the chosen folder is remembered
        mVideo.findViewById(R.id.download_downloadButton).performClick();
        Host.idle(0);
        assertEquals(movies.getPath(), Host.text(dialogView(), R.id.downloadDialog_directory));
    }

    @Test
    public void failedDownloadShowsErrorAndRedBar() throws Exception {
        // The only source is a 360 file that is not on the server, so its request gets a 404.
        Host.serve("video1_1", Pages.videoPage("", "", "", mServer.url("/gone.360.mp4")));
        mVideo.findViewById(R.id.download_downloadButton).performClick();
        Host.idle(0);
        RadioGroup qualities = dialogView().findViewById(R.id.downloadDialog_radioGroup);
        // Index 1 is the 360p button, the only quality the page offers.
        qualities.check(qualities.getChildAt(1).getId());
        dialogView().findViewById(R.id.downloadDialog_downloadButton).performClick();

        // The download fails in the background, and the wait ends when the error alert shows.
        Host.await(() -> Host.dialog() != null);
        assertEquals("Не удалось скачать файл Кот Cat", Host.alert());
        ListView downloads = mMain.findViewById(R.id.history_filesList);
        ProgressBar bar = Host.row(downloads, 0).findViewById(R.id.cellDownloaded_progressBar);
        // The failed row's bar is drawn with the red progress drawable.
        assertEquals(R.drawable.bg_red_progress,
                shadowOf(bar.getProgressDrawable()).getCreatedFromResId());
    }
}
