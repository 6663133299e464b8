/*
 * Drives the video search screen under Robolectric through the Host and Pages helpers: each test
 * checks which m.vk.com URLs are requested, feeds canned HTML back, and asserts on the list rows,
 * the search button, the connection dialog and the intent that a row click starts. The @Before
 * step opens a new main activity for every test, and its start already queues a video and an audio
 * request at offset 0, so each test begins with both unanswered. All pages are built from the
 * two-row ROWS fixture, so row counts grow in steps of two.
 */
package com.jalvetix.downloaderforvk;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.jalvetix.downloaderforvk.activities.DownloadActivity_;
import com.jalvetix.downloaderforvk.activities.VideoActivity_;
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
public class VideoSearchTest {

    /**
     * Two video entries, given as title, URL, length, views and likes, which the assertions on
     * rows 0 and 1 read back; the paging test appends them twice to get four rows.
     */
    static final String ROWS = Pages.video("Cats", "https://m.vk.com/video1_1", "3:20", "100", "5", "")
            + Pages.video("Dogs", "https://m.vk.com/video1_2", "1:05", "7", "1", "");

    Activity mMain;
    ListView mList;

    /**
     * Runs before every test, so no test sees rows, dialogs or answered requests left over from
     * another.
     */
    @Before
    public void open() {
        mMain = Host.main();
        mList = mMain.findViewById(R.id.video_videosList);
    }

    @Test
    public void emptyFieldLoadsVideoPageAndRowsOpenVideo() throws Exception {
        // Only the video request is answered below; the audio request stays pending, as the last
        // assertion of the paging test also shows.
        assertEquals("[https://m.vk.com/video?offset=0, https://m.vk.com/audio?offset=0]",
                Host.pendingUrls().toString());
        Host.serve("video?", Pages.page(ROWS));

        assertEquals(2, mList.getAdapter().getCount());
        View row = Host.row(mList, 0);
        assertEquals("Cats", Host.text(row, R.id.cell_video_title));
        assertEquals("3:20", Host.text(row, R.id.cell_video_length));
        assertEquals("100", Host.text(row, R.id.cell_video_views));
        assertEquals("5", Host.text(row, R.id.cell_video_likes));
        // The search button is shown again once a load has finished; the next test shows that it
        // is hidden while a load is in flight.
        assertEquals(View.VISIBLE, mMain.findViewById(R.id.video_searchButton).getVisibility());

        // Position 1 selects Dogs although the view passed is row 0, so the title and URL in the
        // intent come from the position, not from the view.
        mList.performItemClick(row, 1, 1);
        Intent intent = shadowOf(mMain).getNextStartedActivity();
        assertEquals(DownloadActivity_.class.getName(), intent.getComponent().getClassName());
        assertEquals("Dogs", intent.getStringExtra("title"));
        assertEquals("https://m.vk.com/video1_2", intent.getStringExtra("videoUrl"));
    }

    @Test
    public void searchButtonAndKeyboardLoadTheQuery() throws Exception {
        // Answers the startup video request first, so the query below starts from a finished load.
        Host.serve("video?", Pages.page(ROWS));
        EditText field = mMain.findViewById(R.id.video_searchField);
        field.setText("red cat");
        mMain.findViewById(R.id.video_searchButton).performClick();
        assertEquals(View.GONE, mMain.findViewById(R.id.video_searchButton).getVisibility());
        // The space in the query is sent as %20, and the search starts again at offset 0.
        Host.serve("video?act=search&q=red%20cat&offset=0", Pages.page(ROWS));
        assertEquals(2, mList.getAdapter().getCount());

        field.setText("dog");
        // The keyboard's search action queues the same request that the button does.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(Host.pendingUrls().contains("https://m.vk.com/video?act=search&q=dog&offset=0"));
    }

    @Test
    public void onlyErrorPageOrUnreadablePageShowsConnectionDialog() throws Exception {
        // An error page, and below it a cell without a link, both end in the same connection
        // dialog, which the test closes with its positive button.
        Host.serve("video?", Pages.ERROR_PAGE);
        assertEquals("Не удалось загрузить данные. Проверьте интернет соединение", Host.alert());
        Host.answer(android.content.DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, mMain.findViewById(R.id.video_searchButton).getVisibility());

        mMain.findViewById(R.id.video_searchButton).performClick();
        // A cell that has a title but no link counts as an unreadable page rather than an empty
        // list.
        Host.serve("video?", Pages.page("<div class=\"video_item\"><div class=\"vi_title\">no link</div></div>"));
        assertEquals("Не удалось загрузить данные. Проверьте интернет соединение", Host.alert());
        Host.answer(android.content.DialogInterface.BUTTON_POSITIVE);

        // a page without a heading is no error page
        mMain.findViewById(R.id.video_searchButton).performClick();
        Host.serve("video?", "<html><body>" + ROWS + "</body></html>");
        // No dialog appears and both rows load, so the wrapper from Pages.page is not needed to
        // read the cells.
        assertNull(Host.dialog());
        assertEquals(2, mList.getAdapter().getCount());
    }

    @Test
    public void scrollingToEndLoadsNextPageOnlyWhilePageHasMore() throws Exception {
        // A page that ends in Pages.SHOW_MORE lets a scroll to the end ask for the next page, at
        // offset 0 + 20 = 20.
        Host.serve("video?", Pages.page(ROWS, Pages.SHOW_MORE));
        Host.scrollToEnd(mList);
        assertTrue(Host.pendingUrls().contains("https://m.vk.com/video?offset=20"));
        // A pagination block also counts as more to come: the two new rows are appended to give 4,
        // and the next scroll asks for offset 40.
        Host.serve("video?", Pages.page(ROWS, "<div class=\"pagination\">2</div>"));
        assertEquals(4, mList.getAdapter().getCount());
        Host.scrollToEnd(mList);
        assertTrue(Host.pendingUrls().contains("https://m.vk.com/video?offset=40"));

        // A page with neither marker ends paging, so the scroll adds no video request and only the
        // startup audio request is left.
        Host.serve("video?", Pages.page(ROWS));
        Host.scrollToEnd(mList);
        assertEquals("[https://m.vk.com/audio?offset=0]", Host.pendingUrls().toString());
    }

    @Test
    public void videoScreenSearchesNatureAndRowsOpenVideo() throws Exception {
        // The separate video screen starts with a fixed search for nature and queues no audio
        // request.
        Activity screen = Host.launch(VideoActivity_.class);
        assertEquals("[https://m.vk.com/video?act=search&q=nature&offset=0]",
                Host.pendingUrls().toString());
        Host.serve("q=nature", Pages.page(ROWS));

        ListView list = screen.findViewById(R.id.main_lvVideosList);
        assertEquals("Dogs", Host.text(Host.row(list, 1), R.id.cell_video_title));
        // The progress layout is hidden once the rows have arrived.
        assertEquals(View.GONE, screen.findViewById(R.id.main_progressBarLayout).getVisibility());
        // Here position 0 must give Cats, and no dialog may appear.
        list.performItemClick(Host.row(list, 0), 0, 0);
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(DownloadActivity_.class.getName(), intent.getComponent().getClassName());
        assertEquals("Cats", intent.getStringExtra("title"));
        assertNull(Host.dialog());
    }
}
