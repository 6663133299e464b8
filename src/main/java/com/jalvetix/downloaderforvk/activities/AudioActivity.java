/*
 * Searches VK's mobile audio pages, shows the results in a paged list and saves a chosen track to
 * a folder while a notification shows progress. A search URL is loaded into the visible WebView,
 * whose client reloads the same URL in a hidden WebView. That hidden view injects JavaScript that
 * hands the page HTML back to processHTML. The HTML is parsed with Jsoup into Audio objects and
 * appended to the shared list on the UI thread. Scrolling to the end requests the next page at an
 * offset 50 higher. Picking a row opens a download dialog whose callback saves the folder and runs
 * downloadFromUrl.
 */
package com.jalvetix.downloaderforvk.activities;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.NotificationCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvetix.downloaderforvk.adapters.AdapterAudios;
import com.jalvetix.downloaderforvk.dialogs.DialogDownloadAudio;
import com.jalvetix.downloaderforvk.model.Audio;
import com.jalvetix.downloaderforvk.utils.WebClientCache;
import com.onillab.vkvideodownloader.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.apache.http.util.ByteArrayBuffer;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

@EActivity
public class AudioActivity extends AppCompatActivity {
    /**
     * Step added to the offset for each further result page, so page n starts at offset 50 * n.
     */
    public static final int NEXT_OFFSET = 50;
    /**
     * Search URL most recently built by loadNewItems.
     */
    private String mLastUrl;
    private WebView mWebView;


    private EditText mQueryView;
    private ListView mAudioListView;
    /**
     * Results of every page of the current query, in load order. The search listeners clear it,
     * and updateAudiosInList appends to it.
     */
    private List<Audio> mAudiosList;
    private AdapterAudios mAudiosAdapter;
    private String mQuery;
    private int mOffset;
    /**
     * Blocks repeated page requests. The scroll listener sets it true when the end is reached, and
     * updateAudiosInList sets it false once a page arrives, so only one request is pending at a
     * time. It starts true so nothing is requested before the first page lands.
     */
    private boolean isListEnded = true;
    /**
     * Whether the last parsed page had a "show more" block, meaning a further offset may hold
     * results.
     */
    private boolean mCanLoadMore;
    /**
     * Client of the visible WebView. It is also handed to WebClientCache when a row is clicked.
     */
    private WebViewClient mWebClient;
    private NotificationManager mNotifyManager;
    private NotificationCompat.Builder mBuilder;
    /**
     * Id of the current download notification, so progress and completion updates replace the same
     * entry.
     */
    private int mNotificationId;
    /**
     * Row last clicked. The dialog and the notification text read from it, so it must be set
     * before downloadFromUrl runs.
     */
    private Audio mSelectedAudio;
    private DialogDownloadAudio mDownloadAudioDialog;
    private View mWaitLayout;


    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        mAudiosList = new ArrayList<>();
        mAudiosAdapter = new AdapterAudios(mAudiosList);
        mWaitLayout = findViewById(R.id.main_progressBarLayout);
        mAudioListView = (ListView) findViewById(R.id.main_lvVideosList);
        mWebView = (WebView) findViewById(R.id.main_webView);
        findViewById(R.id.main_searchButton).setOnClickListener(getOnSearchButtonClickListener());
        mQueryView = (EditText) findViewById(R.id.main_query);
        mQueryView.setOnEditorActionListener(getSearchButtonListener());
        mAudioListView.setAdapter(mAudiosAdapter);
        mAudioListView.setOnItemClickListener(getOnAudioClickListener());
        mAudioListView.setOnScrollListener(getOnListScrollListener());
        // The hidden WebView does the HTML extraction. The visible one only triggers it once its
        // own load finishes.
        final WebView customWebView = getCustomWebView();
        mWebClient = new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                Log.e("web view", "page loaded");
                // Loads the same URL again in the hidden WebView, whose client then pulls the page
                // HTML out through JavaScript.
                customWebView.loadUrl(url);
            }
        };
        mWebView.setWebViewClient(mWebClient);
        // A fixed starting query fills the list before the user types anything.
        mQuery = "pendulum";
        mOffset = 0;
        loadNewItems(mQuery, mOffset);
    }

    private void loadNewItems(String query, int offset) {
        // The wait layout stays visible until updateAudiosInList hides it after a page is parsed.
        mWaitLayout.setVisibility(View.VISIBLE);
        mLastUrl = "https://m.vk.com/audio?act=search&q=" + Uri.encode(query) + "&offset=" + offset;
        mWebView.loadUrl(mLastUrl);
    }

    @NonNull
    @SuppressLint({"AddJavascriptInterface", "SetJavaScriptEnabled"})
    private WebView getCustomWebView() {
        final WebView webView = new WebView(this);
        // Registers the bridge under the name HTMLOUT, which the injected script below calls as
        // window.HTMLOUT.processHTML.
        webView.addJavascriptInterface(new MyJavaScriptInterface(), "HTMLOUT");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                Log.e("web view", "page loaded");
                Log.e("web url", url);
                // Wraps the html element's innerHTML back in html tags and passes it to
                // processHTML. This runs after each finished page load in this view.
                webView.loadUrl("javascript:window.HTMLOUT.processHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
            }
        });
        // JavaScript must be on or the injected javascript: URL does nothing and no HTML comes
        // back.
        webView.getSettings().setJavaScriptEnabled(true);
        return webView;
    }

    /**
     * Target object of the JavaScript bridge. Its processHTML calls arrive on a WebView background
     * thread rather than the UI thread.
     */
    class MyJavaScriptInterface {

        @JavascriptInterface
        public void processHTML(String html) {
            parseSearchedPageData(html);
        }
    }

    /**
     * Turns one result page into Audio objects and passes them to updateAudiosInList. The list is
     * appended to, never replaced, so later pages extend earlier ones. An empty match still calls
     * updateAudiosInList, which hides the progress view and re-arms paging.
     */
    private void parseSearchedPageData(String html) {
        // Plain substring check on the raw HTML, so any change in the block's markup makes paging
        // stop.
        mCanLoadMore = html.contains("<div class=\"show_more_wrap\">");
        final List<Audio> audios = new ArrayList<>();
        Document document = Jsoup.parse(html);
        // Matches only divs whose class attribute is exactly this string, not any div that merely
        // carries both classes.
        Elements audioElements = document.select("div[class=audio_item ai_has_btn]");
        for (Element element : audioElements) {
            Audio audio = new Audio();
            Elements elements = element.getAllElements();
            // Walks every descendant of the item. Fields are filled only when some descendant's
            // class contains ai_label. With none, the Audio is still added with its fields unset.
            for (Element childElement : elements) {
                if (childElement.className().contains("ai_label")) {

                    // The lookups search the whole item, not childElement, so several ai_label
                    // descendants just write the same values again. first() gives null when
                    // nothing matches, so the artist span, title span, duration div and hidden
                    // input must all be present.
                    Element artistElement = element.select("span[class=ai_artist]").first();
                    String artist = artistElement.text();
                    audio.setArtist(artist);

                    Element titleElement = element.select("span[class=ai_title]").first();
                    String audioTitle = titleElement.text();
                    audio.setTitle(audioTitle);

                    Element durationElement = element.select("div[class=ai_dur]").first();
                    String audioDuration = durationElement.text();
                    audio.setDuration(audioDuration);

                    Element downloadUrlElement = element.select("input[type=hidden]").first();
                    // The hidden input's value attribute is kept as the track's download URL.
                    String downloadUrl = downloadUrlElement.attr("value");
                    audio.setDownloadUrl(downloadUrl);
                }
            }
            Log.e("audio", audio.toString());
            audios.add(audio);
        }
        updateAudiosInList(audios);
    }

    @UiThread
    public void updateAudiosInList(final List<Audio> audios) {
        // runOnUiThread keeps the list and view changes on the UI thread even when this is reached
        // from the JavaScript bridge thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAudiosList.addAll(audios);
                mWaitLayout.setVisibility(View.GONE);
                mWebView.setVisibility(View.GONE);
                // Re-arms the scroll listener so the next time the end is reached it can ask for
                // another page.
                isListEnded = false;
                // The adapter receives the whole accumulated list, not just the new page.
                mAudiosAdapter.updateList(mAudiosList);

            }
        });
    }

    @Background
    public void downloadFromUrl(String downloadUrl, String fileName, String directory, long size) {
        showNotification();
        // A zero maximum with zero progress puts up the notification before the first byte
        // arrives.
        updateNotification(0, 0);
        try {

            // mkdirs creates any missing parent folders. Its result is not checked, so a failure
            // only shows later when the file is opened.
            File dir = new File(directory);
            if (!dir.exists()) {
                dir.mkdirs();
            }

            URL url = new URL(downloadUrl);
            File file = new File(dir, fileName + ".mp4");

            long startTime = System.currentTimeMillis();
            Log.d("DownloadManager", "download beginning");
            Log.d("DownloadManager", "download url: " + url);
            Log.d("DownloadManager", "downloaded file name: " + fileName);

            /* Open a connection to that URL. */
            URLConnection ucon = url.openConnection();

			/*
             * Define InputStreams to read from the URLConnection.
			 */
            InputStream is = ucon.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(is);

			/*
             * Read bytes to the Buffer until there is nothing more to read(-1).
			 */
            ByteArrayBuffer baf = new ByteArrayBuffer(5000);

            long current;
            long downloadedData = 0;
            int lastPartNumber = 0;

            // Reads one byte per call. The BufferedInputStream keeps this from becoming one read
            // on the connection per byte.
            while ((current = bis.read()) != -1) {
                baf.append((byte) current);

                downloadedData++;

                int downloadedPartNumber = getDownloadedPercent(size, downloadedData);

                // The notification is refreshed only when the whole-number percent rises, at most
                // about 100 times per download, not once per byte.
                if (lastPartNumber < downloadedPartNumber) {
                    lastPartNumber = downloadedPartNumber;

                    Log.d("downloaded size", "" + size);
                    Log.e("downloaded data", "" + downloadedData);
                    Log.w("downloaded part", "" + downloadedPartNumber);

                    updateNotification(100, downloadedPartNumber);
                }


            }

            // Any IOException up to here skips writing, so no file is created and the notification
            // stays in its progress state.
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(baf.toByteArray());
            fos.flush();
            fos.close();
            Log.d("DownloadManager", "download ready in "
                    + ((System.currentTimeMillis() - startTime) / 1000)
                    + " sec");
            updateNotificationDownloaded(file.getAbsolutePath());

        } catch (IOException e) {
            Log.d("DownloadManager", "Error: " + e);
        }
    }

    /**
     * Maps bytes received to a whole percent of size, truncated toward zero. For example, size
     * 2,000,000 after 20,000 bytes gives (100 / 2,000,000) * 20,000 = 1, and after 19,999 bytes it
     * gives 0.
     */
    private int getDownloadedPercent(long size, long downloadedData) {
        return (int) ((100 / (double) size) * downloadedData);
    }

    private void showNotification() {
        // Random id from 0 to 19,999, so downloads started one after another usually get separate
        // notifications.
        mNotificationId = new Random().nextInt(20000);
        mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setContentTitle("VK downloader")
                .setContentText("Идет загрузка видео")
                .setSmallIcon(R.mipmap.ic_launcher);
    }

    private void updateNotification(int size, int progress) {
        mBuilder.setProgress(size, progress, false);
        mBuilder.setOngoing(true);
        // Replaces the text set in showNotification with the artist, so mSelectedAudio must not be
        // null here.
        mBuilder.setContentText(mSelectedAudio.getArtist());
        mNotifyManager.notify(mNotificationId, mBuilder.build());
    }

    private void updateNotificationDownloaded(String newAudioPath) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(newAudioPath)));
        intent.setDataAndType(Uri.fromFile(new File(newAudioPath)), "audio/*");
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
        mBuilder.setContentText("Загрузка закончена")
                .setOngoing(false)
                .setProgress(0, 0, false)
                .setContentIntent(contentIntent);

        mNotifyManager.notify(mNotificationId, mBuilder.build());
    }

    @NonNull
    private TextView.OnEditorActionListener getSearchButtonListener() {
        return new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the keyboard's search action starts a search. Other actions return false so
                // the system handles them.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // Cleared before the new query is loaded. The adapter sees the change only
                    // when the first new page arrives.
                    mAudiosList.clear();
                    mQuery = mQueryView.getText().toString();
                    mOffset = 0;
                    loadNewItems(mQuery, mOffset);
                    handled = true;
                }
                return handled;
            }
        };
    }

    @NonNull
    private View.OnClickListener getOnSearchButtonClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAudiosList.clear();
                mQuery = mQueryView.getText().toString();
                mOffset = 0;
                loadNewItems(mQuery, mOffset);
            }
        };
    }

    @NonNull
    private AbsListView.OnScrollListener getOnListScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (!isListEnded) {
                    // True once the last row is visible. For example, 50 rows with the first
                    // visible at 44 and 6 visible gives 50 - 44 = 6, so the page at offset 50 is
                    // requested.
                    if (visibleItemCount == totalItemCount - firstVisibleItem) {
                        isListEnded = true;
                        // Without a show-more block, isListEnded stays true and no further pages
                        // are asked for until a new search.
                        if (mCanLoadMore) {
                            mOffset += NEXT_OFFSET;
                            loadNewItems(mQuery, mOffset);
                        }
                        Log.i("Scroll", "Ended");
                    }
                }
            }
        };
    }

    @NonNull
    private AdapterView.OnItemClickListener getOnAudioClickListener() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mSelectedAudio = mAudiosAdapter.getItem(position);
                // Hands this activity's WebView client to a shared cache, where other code can
                // reach it after the dialog opens.
                WebClientCache.getInstance().setWebViewClient(mWebClient);
                showDownloadDialog();
            }
        };
    }

    private void showDownloadDialog() {
        String url = mSelectedAudio.getDownloadUrl();
        String directory = restoreLastDirectory();
        // The dialog is seeded with the last folder used, or the default from
        // restoreLastDirectory.
        mDownloadAudioDialog = DialogDownloadAudio.newInstance(mSelectedAudio, url, directory);
        mDownloadAudioDialog.setOnItemSelectedListener(new DialogDownloadAudio.OnItemSelectedListener() {
            @Override
            public void onItemSelected(String filename, String directory, long size) {
                mDownloadAudioDialog.dismiss();
                // The chosen folder is stored before the download starts, so the next dialog
                // offers it even if the download fails.
                saveLastDirectory(directory);
                downloadFromUrl(mSelectedAudio.getDownloadUrl(), filename, directory, size);
            }
        });
        mDownloadAudioDialog.show(getSupportFragmentManager(), "download_video_dialog");
    }

    private void saveLastDirectory(String value) {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        preferences.edit().putString("last_video_directory", value).apply();
    }

    /**
     * Returns the saved folder or, when none is saved yet, a "VK Audio" folder under external
     * storage. The preferences belong to this activity alone.
     */
    private String restoreLastDirectory() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        String result = preferences.getString("last_video_directory", null);
        if (result == null) {
            result = Environment.getExternalStorageDirectory().getAbsolutePath() + "/VK Audio";
        }
        return result;
    }
}
