/*
 * Opens the site's mobile video page in a visible WebView and moves on to MainActivity_ when a
 * page finishes on a video URL. It also moves on when a page finishes on the main or feed URL, but
 * only after some other page has already been shown to the user. Every page start arms a
 * five-second UI timer: the first timeout reloads the start page once, and later timeouts stop
 * loading and show a retry dialog. Load errors show the same dialog. The WebView callbacks, the
 * timer and the dialog share the mTimeout, mLoadingError and mErrorDialogShowed flags.
 */
package com.jalvetix.downloaderforvk.activities;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.onillab.vkvideodownloader.R;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;

@EActivity
public class SplashActivity extends AppCompatActivity {

    private WebView mWebView;
    private View mLoadingLayout;
    boolean mTimeout;
    boolean mLoadingError;
    boolean mErrorDialogShowed;
    /**
     * Becomes true once a page that leads nowhere has been shown with the overlay hidden; only
     * after that do the main and feed URLs lead on.
     */
    private boolean mPageReloaded;
    private boolean isInFront;

    final private String VIDEO_URL = "m.vk.com/video";
    final private String MAIN_URL = "http://m.vk.com/";
    final private String MAIN_S_URL = "https://m.vk.com/";
    final private String FEED_URL = "http://m.vk.com/feed";
    final private String FEED_S_URL = "https://m.vk.com/feed";

    /**
     * Never reset, so the activity reloads the page automatically at most once.
     */
    boolean isPageTriedToAutoRefresh = false;
    String mLastUrl;

    public SplashActivity() {
        mTimeout = true;
        mLoadingError = false;
        mErrorDialogShowed = false;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        mLoadingLayout = findViewById(R.id.splash_waitLayout);

        mWebView = (WebView) findViewById(R.id.splash_wbSignIn);
        mWebView.setWebViewClient(new WebViewClient() {
            // Each page start clears the error flag and arms another timer; a timer acts on
            // mTimeout as it stands when it fires.
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                mTimeout = true;
                mLoadingError = false;
                timeoutTask();
            }

            public void onPageFinished(WebView view, String url) {
                Log.d("webView_1", "page loaded " + url);
                // processResponse runs 500 ms later and reads mLastUrl rather than its argument,
                // so a page that finishes within that delay decides the outcome.
                mTimeout = false;
                mLastUrl = url;
                processResponse(url);
            }

            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                mLoadingError = true;
                showErrorDialog();
            }
        });
        mWebView.loadUrl("http://m.vk.com/video");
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
     * Does nothing after a load error or while the dialog is up. For example, the main URL
     * finishing first hides the overlay and sets mPageReloaded; the main URL finishing again then
     * opens MainActivity_.
     */
    @UiThread(delay = 500)
    public void processResponse(String url) {
        if (!mLoadingError) {
            if (!mErrorDialogShowed) {
                if ((mLastUrl.equals(MAIN_URL) || mLastUrl.equals(MAIN_S_URL)
                        || mLastUrl.equals(FEED_URL) || mLastUrl.equals(FEED_S_URL)) && mPageReloaded) {
                    if (!mErrorDialogShowed) {
                        startActivity(new Intent(this, MainActivity_.class));
                        finish();
                    }
                } else if (mLastUrl.contains(VIDEO_URL)) {
                    startActivity(new Intent(this, MainActivity_.class));
                    finish();
                } else {
                    mPageReloaded = true;
                    mLoadingLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * If the page is still loading after the delay, the first timeout reloads the start page and
     * any later one stops loading and shows the dialog.
     */
    @UiThread(delay = 5000)
    public void timeoutTask() {
        if (mTimeout && !isPageTriedToAutoRefresh) {
            mWebView.stopLoading();
            mWebView.loadUrl("http://m.vk.com/video");
            isPageTriedToAutoRefresh = true;
        } else if (mTimeout) {
            mWebView.stopLoading();
            showErrorDialog();
        }
    }

    @UiThread
    public void showErrorDialog() {
        if (!mErrorDialogShowed && isInFront) {
            mErrorDialogShowed = true;
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle("Ошибка соединения");
            dialog.setMessage("Проблема с вашим интернет соединением");
            dialog.setPositiveButton("Повторить", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    mErrorDialogShowed = false;
                    mWebView.loadUrl("http://m.vk.com/video");
                }
            });
            dialog.setCancelable(false);
            dialog.show();
        }
    }
}
