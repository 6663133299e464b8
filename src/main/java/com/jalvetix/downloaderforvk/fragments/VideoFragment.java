/*
 * Browses and searches videos by loading m.vk.com video pages in a WebView, then loading the
 * finished URL again in a second, JavaScript-enabled WebView. That WebView hands the page HTML
 * back through the "HTMLOUT" bridge, where Jsoup parses the video items and appends them to the
 * list. A search from the button or the keyboard clears the list and resets the offset to 0.
 * Scrolling to the end raises the offset by 20 and loads the next page if the last parsed page
 * showed a more-results marker. mQuery, mOffset, mCanLoadMore and isListEnded carry this paging
 * state between the steps.
 */
package com.jalvetix.downloaderforvk.fragments;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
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

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.jalvetix.downloaderforvk.activities.DownloadActivity_;
import com.jalvetix.downloaderforvk.adapters.AdapterVideos;
import com.jalvetix.downloaderforvk.model.Video;
import com.jalvetix.downloaderforvk.utils.WebClientCache;
import com.onillab.vkvideodownloader.R;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

@EFragment(R.layout.fragment_video)
public class VideoFragment extends Fragment {

    @ViewById(R.id.video_adView)
    AdView mAdView;
    @ViewById(R.id.video_videosList)
    ListView mVideosListView;
    @ViewById(R.id.video_searchField)
    EditText mSearchView;
    @ViewById(R.id.video_searchButton)
    View mSearchButtonView;
    @ViewById(R.id.video_progressWheel)
    View mProgressWheelView;

    AdapterVideos mVideosAdapter;
    List<Video> mVideosList = new ArrayList<>();
    WebView mWebView;
    WebViewClient mWebClient;
    /**
     * True until the first results arrive, so the scroll listener asks for no page before any list
     * exists; it is set true again at the list end and false after each append.
     */
    boolean isListEnded = true;
    String mLastUrl;
    String mQuery;
    /**
     * Set by each parse from the page markup; the scroll listener loads the next page only while
     * it is true.
     */
    boolean mCanLoadMore;
    /**
     * Page offset put into the URL; reset to 0 by each new search and raised by 20 for each
     * further page.
     */
    int mOffset;

    @SuppressLint("SetJavaScriptEnabled")
    @AfterViews
    void initViews() {
        mSearchView.setOnEditorActionListener(getOnKeyboardSearchButtonClickListener());

        mAdView.loadAd(new AdRequest.Builder().build());

        mVideosAdapter = new AdapterVideos(mVideosList);
        mVideosListView.setAdapter(mVideosAdapter);
        mVideosListView.setOnItemClickListener(getOnVideoClickListener());
        mVideosListView.setOnScrollListener(getOnListScrollListener());

        // mWebView only loads the URL; when it finishes, the same URL is loaded again in
        // customWebView, whose page-finished hook extracts the HTML, so each page is fetched
        // twice.
        final WebView customWebView = getCustomWebView();

        mWebView = new WebView(getActivity());
        mWebClient = new WebViewClient() {

            public void onPageFinished(WebView view, final String url) {
                Log.e("web view", "page loaded");
                customWebView.loadUrl(url);
            }
        };
        mWebView.setWebViewClient(mWebClient);

        // The first load uses whatever the search field holds; an empty field gives the general
        // video listing.
        mQuery = mSearchView.getText().toString();
        mOffset = 0;
        loadNewItems(mQuery, mOffset);

    }

    @Click(R.id.video_searchButton)
    void searchButtonWasClicked() {
        mVideosList.clear();
        mQuery = mSearchView.getText().toString();
        mOffset = 0;
        loadNewItems(mQuery, mOffset);
    }

    void loadNewItems(String query, int offset) {
        mSearchButtonView.setVisibility(View.GONE);
        mProgressWheelView.setVisibility(View.VISIBLE);
        if (query.isEmpty()) {
            mLastUrl = "https://m.vk.com/video?offset=" + offset;
        } else {
            mLastUrl = "https://m.vk.com/video?act=search&q=" + Uri.encode(query) + "&offset=" +
                    offset;
        }
        mWebView.loadUrl(mLastUrl);
    }

    @SuppressLint({"AddJavascriptInterface", "SetJavaScriptEnabled"})
    WebView getCustomWebView() {
        final WebView webView = new WebView(getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new MyJavaScriptInterface(), "HTMLOUT");

        webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                Log.e("web view", "page loaded");
                Log.e("web url", url);

                // Runs script in the loaded page that wraps the html element's innerHTML in html
                // tags and passes the string to processHTML through the "HTMLOUT" interface.
                webView.loadUrl("javascript:window.HTMLOUT.processHTML('<html>'" +
                        "+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
            }
        });
        return webView;
    }

    // custom JavaScriptInterface class
    public class MyJavaScriptInterface {

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void processHTML(String html) {
            try {
                if (!isErrorPage(html)) {
                    updateVideosInList(parseSearchedPageData(html));
                } else {
                    showConnectionErrorDialog();
                }
            } catch (Exception e) {
                showConnectionErrorDialog();
            }
        }
    }

    /**
     * Stops dialogs from stacking when several pages fail; it is cleared when the user presses OK.
     */
    boolean connectionDialogShowed = false;

    @UiThread
    public void showConnectionErrorDialog() {
        // Skips the dialog when the fragment is not added, is detached or is being removed,
        // because the builder needs getActivity().
        if (!connectionDialogShowed && isFragmentUIActive()) {
            connectionDialogShowed = true;
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
            dialog.setTitle("Ошибка соединения");
            dialog.setMessage("Не удалось загрузить данные. Проверьте интернет соединение");
            dialog.setPositiveButton("Ок", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    dialogInterface.dismiss();
                    connectionDialogShowed = false;
                    mSearchButtonView.setVisibility(View.VISIBLE);
                    mProgressWheelView.setVisibility(View.GONE);
                }
            });
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    /**
     * Treats a page as failed only when its first h2 reads the not-available title in English or
     * Russian.
     */
    boolean isErrorPage(String html) {
        // A page with no h2 is no error page.
        Element errorElement = Jsoup.parse(html).select("h2").first();
        return errorElement != null && (errorElement.text().equals("Webpage not available") ||
                errorElement.text().equals("Веб-страница недоступна"));
    }

    List<Video> parseSearchedPageData(String html) {
        // The more-results flag comes from a plain text search for either marker div with exactly
        // that class attribute.
        mCanLoadMore = html.contains("<div class=\"show_more_wrap\">")
                || html.contains("<div class=\"pagination\">");
        List<Video> videos = new ArrayList<>();
        Document doc = Jsoup.parse(html);
        // Attribute selectors such as div[class=video_item] match the whole class value exactly,
        // so an element with extra classes is skipped.
        Elements videoElements = doc.select("div[class=video_item]");
        for (Element el : videoElements) {
            Video video = new Video();
            // Walks every element under the item and fills a field when an element's class
            // contains a marker. The value is read from the first exact-class match in the whole
            // item, not from that element, except the link, which is the element's own first
            // a[href]. Fields without a marker keep the Video defaults.
            for (Element element : el.getAllElements()) {
                if (element.className().contains("vi_title")) {
                    Element titleElement = el.select("div[class=vi_title]").first();
                    String videoTitle = titleElement.select("a").first().text();
                    video.setTitle(videoTitle);
                    Element videoLinkElement = element.select("a[href]").first();
                    String videoLink = videoLinkElement.attr("href");
                    video.setVideoUrl(videoLink);
                }
                if (element.className().contains("thumb_label")) {
                    Element lengthElement = el.select("span[class=thumb_label]").first();
                    String videoLength = lengthElement.text();
                    video.setLength(videoLength);
                }
                if (element.className().contains("th_img")) {
                    Element previewElement = el.select("img[class=th_img]").first();
                    String previewLink = previewElement.attr("src");
                    video.setPreviewPictureUrl(previewLink);
                }
                if (element.className().contains("item_views")) {
                    Element viewsElement = el.select("span[class=item_views]").first();
                    String videoViews = viewsElement.text();
                    video.setViews(videoViews);
                }
                if (element.className().contains("item_like")) {
                    Element likesElement = el.select("span[class=item_like]").first();
                    String videoLikes = likesElement.text();
                    video.setLikes(videoLikes);
                }
            }
            Log.e("video", video.toString());
            // Every item is added, even one where no field was found.
            videos.add(video);
        }
        return videos;
    }

    @UiThread
    void updateVideosInList(List<Video> videos) {
        // Appends on the UI thread, which the adapter reads from, so a paged load extends earlier
        // results.
        mVideosList.addAll(videos);
        mSearchButtonView.setVisibility(View.VISIBLE);
        mProgressWheelView.setVisibility(View.GONE);
        mWebView.setVisibility(View.GONE);
        // Re-arms the scroll listener so the next time the end is reached it can ask for another
        // page.
        isListEnded = false;
        mVideosListView.setVisibility(View.VISIBLE);
        mVideosAdapter.updateList(mVideosList);
    }

    @NonNull
    AbsListView.OnScrollListener getOnListScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {

                if (!isListEnded) {
                    // The end is reached when the visible rows run to the last row: with 20 items,
                    // first visible 15 and 5 visible, 5 == 20 − 15. Setting the flag stops
                    // repeated loads while one is running. If mCanLoadMore is false, nothing loads
                    // and the flag stays set until new results are appended.
                    if ((visibleItemCount) == (totalItemCount - firstVisibleItem)) {
                        isListEnded = true;
                        if (mCanLoadMore) {
                            mOffset += 20;
                            loadNewItems(mQuery, mOffset);
                        }
                        Log.i("Scroll", "Ended");
                    }
                }
            }
        };
    }

    @NonNull
    AdapterView.OnItemClickListener getOnVideoClickListener() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // open video screen
                Video video = mVideosAdapter.getItem(position);

                // Passes the parsed fields as string extras, and mWebClient is stored in the
                // WebClientCache singleton before the activity starts.
                Intent intent = new Intent(getActivity(), DownloadActivity_.class);
                intent.putExtra("title", video.getTitle());
                intent.putExtra("previewPictureUrl", video.getPreviewPictureUrl());
                intent.putExtra("videoUrl", video.getVideoUrl());
                intent.putExtra("views", video.getViews());
                intent.putExtra("length", video.getLength());
                intent.putExtra("likes", video.getLikes());
                WebClientCache.getInstance().setWebViewClient(mWebClient);
                startActivity(intent);
            }
        };
    }

    @NonNull
    TextView.OnEditorActionListener getOnKeyboardSearchButtonClickListener() {
        return new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the keyboard search action starts a new search, with the same steps as the
                // search button; returning true consumes it, and other actions are not handled.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    mVideosList.clear();
                    mQuery = mSearchView.getText().toString();
                    mOffset = 0;
                    loadNewItems(mQuery, mOffset);
                    handled = true;
                }
                return handled;
            }
        };
    }

    public boolean isFragmentUIActive() {

        return isAdded() && !isDetached() && !isRemoving();
    }
}
