/*
 * Shows one video passed in through intent extras and lets the user download it in a chosen
 * quality. The video's page is loaded in an off-screen WebView, whose rendered HTML comes back
 * through a JavaScript bridge and is parsed with Jsoup for the added date, poster, description and
 * quality-tagged source links. After that the UI is refreshed and the download button is enabled.
 * A delayed background timer offers a retry dialog if parsing has not finished in time. The
 * download button opens DialogDownloadFile; a confirmed choice stores the directory, caches a
 * DownloadedItem record and queues the download through NotificationCenter.
 */
package com.jalvetix.downloaderforvk.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalvetix.downloaderforvk.dialogs.DialogDownloadFile;
import com.jalvetix.downloaderforvk.model.DownloadedItem;
import com.jalvetix.downloaderforvk.model.Video;
import com.jalvetix.downloaderforvk.utils.DownloadedItemsCache;
import com.jalvetix.downloaderforvk.utils.NotificationCenter;
import com.jalvetix.downloaderforvk.utils.Transliterator;
import com.onillab.vkvideodownloader.R;
import com.turhanoz.android.reactivedirectorychooser.event.OnDirectoryCancelEvent;
import com.turhanoz.android.reactivedirectorychooser.event.OnDirectoryChosenEvent;
import com.turhanoz.android.reactivedirectorychooser.ui.OnDirectoryChooserFragmentInteraction;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

@EActivity
public class DownloadActivity extends AppCompatActivity implements OnDirectoryChooserFragmentInteraction {

    private Video mVideo;
    private View mLoadingLayout;
    private View mDownloadButton;
    private ImageView mVideoPreviewView;
    private TextView mVideoTitleView;
    private TextView mViewsView;
    private TextView mLikesView;
    private TextView mAddedView;
    private TextView mDescriptionView;

    private WebView mWebView;
    /**
     * Stays true until reloadUiData runs after a successful parse; the delayed timer reads it to
     * decide whether to offer a retry, and a retry sets it back to true.
     */
    boolean requestTimeout = true;
    /**
     * Shared guard for both dialogs, so only one is shown at a time; it is cleared when that
     * dialog's button is pressed.
     */
    boolean isDialogShowed = false;
    /**
     * Set in onResume and cleared in onPause; dialogs are built only while this is true, so a
     * timeout that fires while the activity is paused shows nothing.
     */
    private boolean isInFront;

    private DisplayImageOptions mImageLoaderOptions;

    /**
     * Kept so directory chooser events in onEvent can reach the dialog while it is open; it stays
     * null until the download button is first clicked.
     */
    private DialogDownloadFile mDownloadVideoDialog;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_download);

        mVideo = getVideoFromIntent();

        mLoadingLayout = findViewById(R.id.download_splashLayout);
        mDownloadButton = findViewById(R.id.download_downloadButton);

        mVideoPreviewView = (ImageView) findViewById(R.id.download_preview);
        mVideoPreviewView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DownloadActivity.this, VideoPreviewActivity_.class);
                // The preview plays the 240p entry of the links map that parseVideoUrl fills in.
                intent.putExtra("video_url", mVideo.getVideoLinks().get("240p"));
                startActivity(intent);
            }
        });

        mVideoTitleView = (TextView) findViewById(R.id.download_title);
        mViewsView = (TextView) findViewById(R.id.download_views);
        mLikesView = (TextView) findViewById(R.id.download_likes);
        mAddedView = (TextView) findViewById(R.id.download_added);
        mDescriptionView = (TextView) findViewById(R.id.download_description);

        mDownloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The transliterated title becomes the default file name, and the starting
                // directory is the last one saved, or the default from restoreLastDirectory.
                String filename = Transliterator.transliterate(mVideo.getTitle());
                String directory = restoreLastDirectory();

                mDownloadVideoDialog = DialogDownloadFile.newInstance(filename,
                        directory, mVideo);
                mDownloadVideoDialog.setOnItemSelectedListener(new DialogDownloadFile.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(String quality, String filename, String directory, long length) {
                        // The directory is persisted before the download starts so the next dialog
                        // opens there; quality is the key used to look up the link in the video's
                        // links map.
                        mDownloadVideoDialog.dismiss();
                        //save last download directory
                        saveLastDirectory(directory);
                        downloadItem( mVideo, quality, directory, filename);
                    }
                });
                mDownloadVideoDialog.show(getSupportFragmentManager(), "download_video_dialog");
            }
        });
        // The button stays unclickable until reloadUiData runs, because the quality links exist
        // only after the page has been parsed.
        mDownloadButton.setClickable(false);

        // The image options must exist before setNewUiData displays the preview. The intent data
        // is shown at once, and parseVideoPage fills in the rest later.
        initImageLoaderOptions();
        setNewUiData();
        parseVideoPage();
    }

    @Override
    public void onResume() {
        super.onResume();
        isInFront = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        isInFront = false;
    }

    /**
     * Builds a cache record with a random id, an in-progress status and zero progress, and saves
     * it before queueing. The same id is passed to NotificationCenter so the queued download can
     * be matched to its record. The link is read from mVideo, which is the object this activity
     * passes in.
     */
    void downloadItem(Video video, String quality, String directory, String fileName) {
        String path = makeFilePath(directory, fileName);

        DownloadedItem downloadedItem = new DownloadedItem();
        downloadedItem.setId(new Random().nextLong());
        downloadedItem.setFilePath(path);
        downloadedItem.setFileType("video_file");
        downloadedItem.setTitle(video.getTitle());
        downloadedItem.setSubtitle(quality);
        downloadedItem.setDuration(video.getLength());
        downloadedItem.setStatus("download_in_progress");
        downloadedItem.setProgress(0);

        DownloadedItemsCache.saveNewDownloadedItem(downloadedItem);

        //start downloading
        NotificationCenter.addDownload(mVideo.getVideoLinks().get(quality), path, downloadedItem.getId());
        NotificationCenter.sendMessage("message");
    }

    /**
     * Creates the directory if it does not exist and appends ".mp4"; for example, directory
     * "/sdcard/Movies" and name "klip" give "/sdcard/Movies/klip.mp4".
     */
    String makeFilePath(String directory, String fileName) {
        File dir = new File(directory);
        if (!dir.exists())
            dir.mkdirs();
        File file = new File(dir, fileName + ".mp4");
        return file.getAbsolutePath();
    }

    private void saveLastDirectory(String value) {
        // getPreferences is private to this activity, so the saved directory is seen only here.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        preferences.edit().putString("last_video_directory", value).apply();
    }
    private String restoreLastDirectory() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        String result = preferences.getString("last_video_directory", null);
        // With nothing saved yet, the default is a subfolder of external storage.
        if (result == null)
            result = Environment.getExternalStorageDirectory().getAbsolutePath()+"/Oni Saver";
        return result;
    }

    /**
     * Only title, preview, page URL, views, length and likes come from the intent; the added date,
     * description, poster and links are filled in by parsing the page.
     */
    private Video getVideoFromIntent() {
        Video video = new Video();
        video.setTitle(getIntent().getStringExtra("title"));
        video.setPreviewPictureUrl(getIntent().getStringExtra("previewPictureUrl"));
        video.setVideoUrl(getIntent().getStringExtra("videoUrl"));
        video.setViews(getIntent().getStringExtra("views"));
        video.setLength(getIntent().getStringExtra("length"));
        video.setLikes(getIntent().getStringExtra("likes"));
        return video;
    }

    private void setNewUiData() {
        ImageLoader.getInstance().displayImage(mVideo.getPreviewPictureUrl(), mVideoPreviewView, mImageLoaderOptions);
        mVideoTitleView.setText(mVideo.getTitle());
        mViewsView.setText(mVideo.getViews());
        mLikesView.setText(mVideo.getLikes());

        mAddedView.setText(mVideo.getAdded());
        mDescriptionView.setText(mVideo.getDescription());
    }

    /**
     * Runs on the UI thread because it is called from the JavaScript bridge. Clearing
     * requestTimeout keeps the pending timer from offering a retry, and the poster replaces the
     * preview picture from the intent.
     */
    @UiThread
    public void reloadUiData() {
        ImageLoader.getInstance().displayImage(mVideo.getPosterUrl(), mVideoPreviewView, mImageLoaderOptions);
        requestTimeout = false;
        mLoadingLayout.setVisibility(View.GONE);
        mDownloadButton.setClickable(true);
        mAddedView.setText(mVideo.getAdded());
        mDescriptionView.setText(mVideo.getDescription());
    }

    private void parseVideoPage() {
        // The timer starts before the load so that it covers the whole page fetch and parse.
        runTimeoutTimer();

        mWebView = getCustomWebView();
        mWebView.loadUrl(mVideo.getVideoUrl());
    }


    /**
     * Runs five seconds after each call, off the UI thread; the dialog method posts itself back to
     * the UI thread.
     */
    @Background(delay = 5000)
    public void runTimeoutTimer() {
        if (requestTimeout) showTryAgainDialog();
    }

    @UiThread
    public void showTryAgainDialog() {
        if (!isDialogShowed && isInFront) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle("Ошибка соединения");
            dialog.setMessage("Проблема с вашим интернет соединением");
            dialog.setPositiveButton("Повторить", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // A retry clears the guard, re-arms the flag and timer, and reloads the same
                    // URL in the existing WebView.
                    dialog.dismiss();
                    isDialogShowed = false;
                    requestTimeout = true;
                    runTimeoutTimer();
                    mWebView.loadUrl(mVideo.getVideoUrl());
                }
            });
            dialog.show();
            isDialogShowed = true;
        }
    }

    /**
     * The WebView is never attached to a layout. JavaScript is enabled and this interface is
     * registered as HTMLOUT; after every page finishes, an injected script sends the whole html
     * element's markup to processHTML.
     */
    @SuppressLint({"AddJavascriptInterface", "SetJavaScriptEnabled"})
    private WebView getCustomWebView() {
        final WebView webView = new WebView(this);
        webView.addJavascriptInterface(new MyJavaScriptInterface(), "HTMLOUT");
        webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                Log.e("web view", "page loaded");
                webView.loadUrl("javascript:window.HTMLOUT.processHTML('<html>'+" +
                        "document.getElementsByTagName('html')[0].innerHTML+'</html>');");
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
        return webView;
    }

    /**
     * The WebView calls processHTML on its own background thread. Any exception from parsing, such
     * as a missing element making first() return null, shows the dialog whose button ends the
     * activity.
     */
    class MyJavaScriptInterface {
        @JavascriptInterface
        public void processHTML(String html) {
            try {
                parseVideoData(html);
            } catch (Exception e) {
                showYoutubeVideoDialog();
            }
        }
    }

    @UiThread
    void showYoutubeVideoDialog() {
        if (!isDialogShowed && isInFront) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle("Ошибка");
            dialog.setMessage("Данное видео взято с youtube.com\n" +
                    "В данный момент скачивание с youtube.com недоступно");
            dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    isDialogShowed = false;
                    finish();
                }
            });
            dialog.show();
            isDialogShowed = true;
        }
    }

    /**
     * For every element, each descendant (the element itself included) is checked for the marker
     * class substrings; on a match, the exact-class target is selected within the outer element.
     * Values are assigned again for each match, so the last one in document order wins. A
     * selection that finds nothing throws, and processHTML handles that.
     */
    private void parseVideoData(String response) {
        Document doc = Jsoup.parse(response);

        for (Element element : doc.getAllElements()) {
            for (Element childElement : element.getAllElements()) {
                if (childElement.className().contains("vi_values")) {
                    Element addedElement = element.select("span[class=item_date]").first();
                    String videoAdded = addedElement.text();
                    mVideo.setAdded(videoAdded);
                }
                if (childElement.className().contains("vv_body")) {
                    String posterLink = element.select("video[class=vv_inline_video]").first().attr("poster");
                    mVideo.setPosterUrl(posterLink);
                }
                if (childElement.className().contains("mv_description")) {
                    Element descriptionElement = element.select("div[class=mv_description]").first();
                    String description = descriptionElement.text();
                    mVideo.setDescription(description);
                }
            }
        }

        // The links are parsed before reloadUiData so that the download button is enabled only
        // once the map exists.
        parseVideoUrl(response);
        reloadUiData();
    }

    /**
     * Each source src is tagged by its quality marker, checked in the order 480, 360, 240; for
     * example, ".../clip.360.mp4" is stored under "360p". A link with no marker is ignored, a
     * later link with the same quality overwrites the earlier one, and the new map replaces any
     * previous one.
     */
    private void parseVideoUrl(String html) {
        Document doc = Jsoup.parse(html);
        Elements elements = doc.select("source[src]");
        Map<String, String> videoLinks = new HashMap<>();
        for (Element element : elements) {
            String linkHref = element.attr("src");
            Log.d("link", linkHref);
            //links of one file, but different code rate
            if( linkHref.contains(".480.")) {
                videoLinks.put("480p", linkHref);
                continue;
            }
            if(linkHref.contains(".360.")) {
                videoLinks.put("360p", linkHref);
                continue;
            }
            if(linkHref.contains(".240.")) {
                videoLinks.put("240p", linkHref);
            }
        }
        mVideo.setVideoLinks(videoLinks);
    }

    private void initImageLoaderOptions() {
        // Images are cached in memory and on disk, and EXIF orientation is applied.
        mImageLoaderOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
    }

    @Override
    public void onEvent(OnDirectoryChosenEvent onDirectoryChosenEvent) {
        File directoryChosenByUser = onDirectoryChosenEvent.getFile();
        if (mDownloadVideoDialog != null) {
            mDownloadVideoDialog.changeFileDirectory(directoryChosenByUser.getAbsolutePath());
        }
    }

    @Override
    public void onEvent(OnDirectoryCancelEvent onDirectoryCancelEvent) {

    }
}
