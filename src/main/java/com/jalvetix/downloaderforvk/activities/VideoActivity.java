/*
 * Searches a mobile video site by loading its search page in an on-screen WebView. Each finished
 * page is loaded again in a hidden second WebView, whose JavaScript bridge hands the whole page
 * HTML back for parsing with Jsoup. Parsed videos are appended to one shared list shown through
 * AdapterVideos, and scrolling to the last row requests the next page by raising the offset by 20.
 * A new search clears the list and resets the offset to zero. Tapping a row sends that video's
 * fields to the download screen and puts the visible WebView's client into WebClientCache.
 */
package com.jalvetix.downloaderforvk.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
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

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.jalvetix.downloaderforvk.adapters.AdapterVideos;
import com.jalvetix.downloaderforvk.model.Video;
import com.jalvetix.downloaderforvk.utils.WebClientCache;
import com.onillab.vkvideodownloader.R;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.EActivity;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

@EActivity
public class VideoActivity extends AppCompatActivity {

    private EditText mQueryView;
    private AdapterVideos mVideosAdapter;
    private List<Video> mVideosList;
    private View mMainProgressLayout;
    private ListView mVideosListView;

    private String mQuery;
    /**
     * Set from the most recently parsed page: it is true only when that HTML contains the
     * show-more block, and it gates scroll-triggered loading.
     */
    private boolean mCanLoadMore;
    /**
     * Result offset sent with the search URL; it is set to 0 for each new search and grows by 20
     * for each further page.
     */
    private int mOffset;

    private WebView mWebView;
    private WebViewClient mWebClient;

    /**
     * Starts true so scrolling requests nothing before the first page arrives; it is set true on
     * reaching the end to block repeat loads, and cleared only after a page has been appended.
     */
    private boolean isListEnded = true;
    private int visibleThreshold = 3;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        // This list instance is handed to AdapterVideos below and is appended to after each parse,
        // so the clear() calls in the search handlers empty the same list the adapter reads.
        mVideosList = new ArrayList<>();

        mMainProgressLayout = findViewById(R.id.main_progressBarLayout);

        mQueryView = (EditText) findViewById(R.id.main_query);
        mQueryView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the keyboard's search action starts a query; for other actions the handler
                // returns false so default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    mVideosList.clear();
                    mQuery = mQueryView.getText().toString();
                    mOffset = 0;
                    loadNewItems(mQuery, mOffset);
                    handled = true;
                }
                return handled;
            }
        });
        findViewById(R.id.main_searchButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mVideosList.clear();
                mQuery = mQueryView.getText().toString();
                mOffset = 0;
                loadNewItems(mQuery, mOffset);
            }
        });

        // The ImageLoader singleton has to be initialised here, before AdapterVideos calls
        // displayImage while rows are drawn.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).build();
        ImageLoader.getInstance().init(config);

        mVideosAdapter = new AdapterVideos(mVideosList);
        mVideosListView = (ListView) findViewById(R.id.main_lvVideosList);
        mVideosListView.setAdapter(mVideosAdapter);
        mVideosListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Video video = mVideosAdapter.getItem(position);
                Intent intent = new Intent(VideoActivity.this, DownloadActivity_.class);
                intent.putExtra("title", video.getTitle());
                intent.putExtra("previewPictureUrl", video.getPreviewPictureUrl());
                intent.putExtra("videoUrl", video.getVideoUrl());
                intent.putExtra("views", video.getViews());
                intent.putExtra("length", video.getLength());
                intent.putExtra("likes", video.getLikes());
                // The visible WebView's client is stored in the shared cache before the download
                // screen starts, so that screen can reach it.
                WebClientCache.getInstance().setWebViewClient(mWebClient);
                startActivity(intent);
            }
        });
        mVideosListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The last row is on screen when the visible count equals the rows left from the
                // first visible one; for example, 20 rows with first visible 14 and 6 visible
                // gives 6 == 20 - 14, so offset 20 is requested. Setting isListEnded first stops
                // repeated onScroll calls from sending duplicate loads before the page arrives.
                if (!isListEnded && (visibleItemCount == totalItemCount - firstVisibleItem)) {
                    isListEnded = true;
                    if (mCanLoadMore) {
                        mOffset += 20;
                        loadNewItems(mQuery, mOffset);
                    }
                    Log.i("Scroll", "Ended");
                }

            }
        });


        // The hidden WebView is built before the client, so the client's onPageFinished can
        // forward each loaded URL to it.
        final WebView customWebView = getCustomWebView();
        mWebView = (WebView) findViewById(R.id.main_webView);
        mWebClient = new WebViewClient() {
            // The same URL is loaded again in the hidden WebView, whose own client pulls out the
            // HTML; the visible view only drives navigation.
            public void onPageFinished(WebView view, String url) {
                Log.e("web view", "page loaded");
                customWebView.loadUrl(url);
            }

            // The visible WebView is hidden as soon as it requests any resource whose URL contains
            // the feed path.
            public void onLoadResource(WebView view, String url) {
                if (url.contains("://m.vk.com/feed"))
                    hideWebView();
            }
        };
        mWebView.setWebViewClient(mWebClient);
        // A fixed starting query is loaded so the list has content before the user searches.
        mQuery = "nature";
        mOffset = 0;
        loadNewItems(mQuery, mOffset);
    }

    /**
     * Shows the progress overlay and loads the search page with the URI-encoded query. Results
     * arrive later through the hidden WebView and the JavaScript bridge, not from this method.
     */
    private void loadNewItems(String query, int offset) {
        mMainProgressLayout.setVisibility(View.VISIBLE);
        mWebView.loadUrl("https://m.vk.com/video?act=search&q=" + Uri.encode(query) + "&offset=" + offset);
    }

    private void hideWebView() {
        mWebView.setVisibility(View.GONE);
    }

    /**
     * Builds a WebView that is not part of the layout, with JavaScript enabled and the interface
     * registered as HTMLOUT. After each page finishes, it runs a javascript: URL that wraps the
     * html element's innerHTML in html tags and passes it to processHTML.
     */
    @SuppressLint({"AddJavascriptInterface", "SetJavaScriptEnabled"})
    private WebView getCustomWebView() {
        final WebView webView = new WebView(this);
        webView.addJavascriptInterface(new MyJavaScriptInterface(), "HTMLOUT");
        webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                Log.e("web view", "page loaded");
                Log.e("web url", url);
                webView.loadUrl("javascript:window.HTMLOUT.processHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
        return webView;
    }

    /**
     * Page script reaches this as HTMLOUT. Its method runs on a WebView background thread rather
     * than the UI thread, so parsing happens there and the list is updated through runOnUiThread.
     */
    class MyJavaScriptInterface {

        @JavascriptInterface
        public void processHTML(String html) {
            parseSearchedPageData(html);
        }

    }

    /**
     * Sets the load-more flag and then selects the div elements whose class attribute is exactly
     * video_item. For each one it walks every descendant, and when a class name contains a marker
     * it fills the matching field from the first such element in that item. Each item yields a
     * Video even if no marker is found, in which case its fields stay unset.
     */
    private void parseSearchedPageData(String html) {
        mCanLoadMore = html.contains("<div class=\"show_more_wrap\">");

        List<Video> videos = new ArrayList<>();
        Document doc = Jsoup.parse(html);
        Elements videoElements = doc.select("div[class=video_item]");
        for (Element e : videoElements) {
            Video video = new Video();
            for (Element child : e.getAllElements()) {
                if (child.className().contains("vi_title")) {
                    Element titleElement = e.select("div[class=vi_title]").first();
                    String videoTitle = titleElement.select("a").first().text();
                    video.setTitle(videoTitle);

                    // The title comes from the item's first vi_title div, but the link comes from
                    // the descendant that matched.
                    Element videoLinkElement = child.select("a[href]").first();
                    String videoLink = videoLinkElement.attr("href");
                    video.setVideoUrl(videoLink);
                }
                if (child.className().contains("thumb_label")) {
                    Element lengthElement = e.select("span[class=thumb_label]").first();
                    String videoLength = lengthElement.text();
                    video.setLength(videoLength);
                }
                if (child.className().contains("th_img")) {
                    Element previewElement = e.select("img[class=th_img]").first();
                    String previewLink = previewElement.attr("src");
                    video.setPreviewPictureUrl(previewLink);
                }
                if (child.className().contains("item_views")) {
                    Element viewsElement = e.select("span[class=item_views]").first();
                    String videoViews = viewsElement.text();
                    video.setViews(videoViews);
                }
                if (child.className().contains("item_like")) {
                    Element likesElement = e.select("span[class=item_like]").first();
                    String videoLikes = likesElement.text();
                    video.setLikes(videoLikes);
                }
            }
            Log.e("video", video.toString());
            videos.add(video);
        }
        updateVideosInList(videos);
    }

    private void updateVideosInList(final List<Video> videos) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Appends this page, on the UI thread, to the list the adapter already holds, so
                // later pages extend earlier ones.
                mVideosList.addAll(videos);
                mMainProgressLayout.setVisibility(View.GONE);
                mWebView.setVisibility(View.GONE);
                // Re-arms scroll loading only now that this page's rows exist.
                isListEnded = false;
                // The adapter gets back the list it already holds, so this call mainly triggers
                // its redraw.
                mVideosAdapter.updateList(mVideosList);
            }
        });
    }
}
