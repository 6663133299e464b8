/*
 * Searches for audio, lists the results page by page and starts downloads of the chosen songs.
 * loadNewItems builds a URL into mLastUrl and loads it in a plain WebView; when that page
 * finishes, a second, script-enabled WebView loads the same URL and injects script that hands the
 * whole HTML to processHTML. processHTML uses mLastUrl to pick one of two parsers, and both pass
 * their Audio lists to updateAudiosInList on the UI thread. Paging is driven by the scroll
 * listener through the shared fields mQuery, mOffset, mCanLoadMore, mPagesCount, mCurrentPage and
 * isListEnded. Downloads go from the adapter's button through showDownloadDialog to downloadItem,
 * and a directory picked elsewhere arrives through the local "message" broadcast.
 */
package com.jalvetix.downloaderforvk.fragments;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.NotificationCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.jalvetix.downloaderforvk.adapters.AdapterAudios;
import com.jalvetix.downloaderforvk.dialogs.DialogDownloadAudio;
import com.jalvetix.downloaderforvk.model.Audio;
import com.jalvetix.downloaderforvk.model.DownloadedItem;
import com.jalvetix.downloaderforvk.utils.DownloadedItemsCache;
import com.jalvetix.downloaderforvk.utils.NotificationCenter;
import com.jalvetix.downloaderforvk.utils.Transliterator;
import com.onillab.vkvideodownloader.R;
import com.turhanoz.android.reactivedirectorychooser.ui.DirectoryChooserFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

@EFragment(R.layout.fragment_audio)
public class AudioFragment extends Fragment{

    @ViewById(R.id.audio_adView)
    AdView mAdView;

    @ViewById(R.id.audio_searchField)
    EditText mSearchView;

    @ViewById(R.id.audio_progressWheel)
    View mProgressWheelView;

    @ViewById(R.id.audio_searchButton)
    View mSearchButtonView;

    @ViewById(R.id.audio_videosList)
    ListView mAudioListView;

    /**
     * Wraps mAudiosList and is handed the same list again after each append.
     */
    AdapterAudios mAudiosAdapter;

    /**
     * Has JavaScript off and only fetches the page; mWebClient forwards each finished URL to the
     * script-enabled view.
     */
    WebView mWebView;
    WebViewClient mWebClient;

    /**
     * Together with the next marker, these strings bound the JSON object that is embedded in the
     * own-music page's script.
     */
    private final String MY_MUSIC_PAGE_FIRST_ELEMENT = "extend(";
    private final String MY_MUSIC_PAGE_LAST_ELEMENT = ", {\ntpl:";
    /**
     * Step added to mOffset for each further page, so requests go to offsets 0, 50, 100 and so on.
     */
    static final int NEXT_OFFSET = 50;

    /**
     * Set before each load and read back in processHTML on the bridge thread to choose a parser.
     */
    String mLastUrl;
    /**
     * An empty query means the own-music page; anything else is a search.
     */
    String mQuery;

    NotificationManager mNotifyManager;
    NotificationCompat.Builder mBuilder;

    int mNotificationId;

    DialogDownloadAudio mDownloadAudioDialog;
    /**
     * The one list behind the adapter. A new search clears it, and each parsed page is appended to
     * it.
     */
    List<Audio> mAudiosList = new ArrayList<>();

    int mCurrentPage;
    int mPagesCount;
    int mOffset;
    boolean mCanLoadMore;
    /**
     * Starts true so that scrolling does nothing before the first results arrive. The scroll
     * listener sets it to true when the end is reached, and updateAudiosInList sets it back to
     * false, so only one page request can be pending at a time.
     */
    boolean isListEnded = true;
    Audio mSelectedAudio;
    int lastClickedPosition = -1;

    @AfterViews
    void initViews(){

        // The keyboard's search action runs the same reset-and-load steps as the search button.
        mSearchView.setOnEditorActionListener(getSearchButtonListener());

        mAudiosAdapter = new AdapterAudios(mAudiosList);
        // Both buttons read the Audio from the clicked view's tag and cast it, so the adapter must
        // store an Audio there.
        mAudiosAdapter.setDownloadSongListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Audio audio = (Audio) v.getTag();
                showDownloadDialog(audio);
            }
        });

        mAudiosAdapter.setPlaySongListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Audio audio = (Audio) v.getTag();
                playSong(audio);
            }
        });

        mAudioListView.setAdapter(mAudiosAdapter);
        mAudioListView.setOnScrollListener(getOnListScrollListener());

        // Created first because mWebClient's callback captures it.
        final WebView customWebView = getCustomWebView();

        // The plain web view loads the page first; the script-enabled one then reloads it to extract the HTML
        mWebView = new WebView(getActivity());
        mWebView.getSettings().setJavaScriptEnabled(false);

        mWebClient = new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.e("web view", "page loaded");
                // As a result, every page is fetched twice, once by each view.
                customWebView.loadUrl(url);
            }
        };

        mWebView.setWebViewClient(mWebClient);

        // Loads at start with whatever the field holds; an empty field opens the own-music page at
        // offset 0.
        mQuery = mSearchView.getText().toString();
        mOffset = 0;
        loadNewItems(mQuery, mOffset);

        // Listens for the "message" action until onDestroyView removes the receiver.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mDirectoryReceiver, new IntentFilter("message"));

        AdRequest adRequest= new AdRequest.Builder()
                .build();

        mAdView.loadAd(adRequest);

    }

    @Override
    public void onDestroyView() {
        // The receiver goes with the views that it was registered with.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mDirectoryReceiver);
        super.onDestroyView();
    }

    private void playSong(Audio audio) {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // Hands the remote URL to another app as audio/mp3. When no app can take it,
            // startActivity throws and the catch shows the no-player dialog instead.
            intent.setDataAndType(Uri.parse(audio.getDownloadUrl()), "audio/mp3");
            startActivity(intent);
        } catch (Exception e){
            showNotPlayerDialog();
        }
    }

    private void showNotPlayerDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("У вас нет плеера для воспроизведения данного фала");
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.show();
    }

    class MyJavaScriptInterface {

        @JavascriptInterface
        public void processHTML(String html) {
            try{
                if (!isErrorPage(html)) {

                    // Runs on the WebView's JavaScript bridge thread, not the UI thread.
                    // isErrorPage returns true for the browser's error page, so only a real page
                    // is parsed. Any exception from either parser, including a missing marker in
                    // the text, ends in the connection error dialog.
                    if (mLastUrl.contains("https://m.vk.com/audio?offset=")) {
                        // Search URLs contain audio?act=search, so only an empty-query URL takes
                        // this branch.
                        parseSearchedPageDataFromMyPage(html);
                    } else {
                        parseSearchedPageData(html);
                    }
                } else {
                    showConnectionErrorDialog();
                }
            } catch (Exception e){
                showConnectionErrorDialog();
            }
        }
    }

    @Click(R.id.audio_searchButton)
    void searchButtonWasClicked(){
        // Clears old results and resets the offset, so the new search starts from its first page.
        mAudiosList.clear();
        mQuery = mSearchView.getText().toString();
        mOffset = 0;
        loadNewItems(mQuery, mOffset);
    }

    void loadNewItems(String query, int offset){
        // The button stays hidden and the wheel stays shown until updateAudiosInList runs or the
        // Ok button of the error dialog is pressed.
        mSearchButtonView.setVisibility(View.GONE);
        mProgressWheelView.setVisibility(View.VISIBLE);
        lastClickedPosition = -1;
        if (query.isEmpty()){
            // mCurrentPage goes back to 0 only on a fresh own-music load, not while paging.
            if (offset == 0) mCurrentPage = 0;
            mLastUrl = "https://m.vk.com/audio?offset=" + offset;
        } else {
            // Uri.encode escapes the query, so for example "rock" at offset 50 gives
            // ...audio?act=search&q=rock&offset=50.
            mLastUrl = "https://m.vk.com/audio?act=search&q=" + Uri.encode(query) + "&offset=" + offset;
        }

        mWebView.loadUrl(mLastUrl);
    }

    @SuppressLint({"AddJavascriptInterface", "SetJavaScriptEnabled"})
    WebView getCustomWebView(){

        final WebView webView = new WebView(getActivity());

        // The name HTMLOUT must match the window.HTMLOUT call in the injected script.
        webView.addJavascriptInterface(new MyJavaScriptInterface(), "HTMLOUT");
        webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                Log.e("web view", "page loaded");
                Log.e("web url", url);
                // Wraps the innerHTML of the html element in html tags again and passes the whole
                // string across the bridge to processHTML.
                webView.loadUrl("javascript:window.HTMLOUT.processHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
            }
        });
        // The javascript: URL above runs only because scripting is on.
        webView.getSettings().setJavaScriptEnabled(true);
        return webView;
    }

    boolean isErrorPage(String html){
        // Compares the first h2 with the browser's error-page title in English and Russian. A page
        // with no h2 is no error page.
        Element errorElement = Jsoup.parse(html).select("h2").first();

        return errorElement != null && (errorElement.text().equals("Webpage not available") || errorElement.text().equals("Веб-страница недоступна"));
    }

    private void parseSearchedPageDataFromMyPage(String html){

        List<Audio> audios = new ArrayList<>();

        // Takes the text between the end of the first "extend(" and the first ", {\ntpl:". For
        // example, ...extend({"_cache":{...}}, {\ntpl:... yields {"_cache":{...}}.
        String pageJson = html.substring(html.indexOf(MY_MUSIC_PAGE_FIRST_ELEMENT) + MY_MUSIC_PAGE_FIRST_ELEMENT.length(), html.indexOf(MY_MUSIC_PAGE_LAST_ELEMENT));
        try {
            JSONObject jsonObject = new JSONObject(pageJson);
            if (jsonObject.has("_cache")){
                JSONObject cacheJson = jsonObject.getJSONObject("_cache");

                JSONArray cacheJsonNamesArray = cacheJson.names();
                Log.e("parse searched page", cacheJsonNamesArray.toString());
                for (int i = 0; i < cacheJsonNamesArray.length(); i++) {

                    String itemIndex = cacheJsonNamesArray.getString(i);

                    // Each _cache value is an array. Positions 2 to 5 are read as download URL,
                    // artist, title and an integer duration.
                    JSONArray elementJson = cacheJson.getJSONArray(itemIndex);

                    Log.e("parse searched page", elementJson.toString());

                    Audio audio = new Audio();
                    audio.setDownloadUrl(elementJson.getString(2));
                    audio.setArtist(elementJson.getString(3));
                    audio.setTitle(elementJson.getString(4));
                    audio.setDuration(elementJson.getInt(5));

                    audios.add(audio);

                }
            }

            // Results from the own-music page never enable further paging. Without _cache the
            // page has no songs.
            mCanLoadMore = false;
            updateAudiosInList(audios);
        } catch (JSONException exception){
            exception.printStackTrace();
            Log.e("parse searched page", exception.toString());
            showConnectionErrorDialog();
        }
    }

    /**
     * Runs off the UI thread, inside processHTML's try; results reach the list through the
     * UI-thread updateAudiosInList.
     */
    void parseSearchedPageData(String html){
        Document doc = Jsoup.parse(html);
        // The escaped-quote pattern matches markup that sits inside script strings, while
        // show_more_wrap matches plain markup. Either one allows more pages.
        mCanLoadMore = html.contains("<div class=\"show_more_wrap\">") || html.contains("<div class=\\\"pagination\\\">");
        // Counts the escaped pagination links. Three links give mPagesCount 3, for example.
        mPagesCount = containsCount(html, "<a class=\\\"pg_link");
        List<Audio> audios = new ArrayList<>();

        // Matches only items whose class attribute is exactly this two-class string.
        Elements audioElements = doc.select("div[class=audio_item ai_has_btn]");
        for (Element element : audioElements) {
            Audio audio = new Audio();
            // getAllElements also returns the item itself. Each descendant with ai_label in its
            // class rereads the same four fields from the whole item, so a repeated label writes
            // the same values again. An item with no label is still added, with its fields unset.
            for (Element childElement : element.getAllElements()) {
                if (childElement.className().contains("ai_label")) {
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
                    String downloadUrl = downloadUrlElement.attr("value");
                    audio.setDownloadUrl(downloadUrl);
                }
            }
            Log.e("audio", audio.toString());
            audios.add(audio);
        }

        updateAudiosInList(audios);
    }

    /**
     * Counts matches that do not overlap, because the search resumes after each match. For
     * example, "aaaa" with "aa" gives 2, and a string with no match gives 0.
     */
    int containsCount(String str, String substr){
        int count = 0;
        int index = 0;
        while(index != -1){
            index = str.indexOf(substr, index);

            if(index != -1){
                count ++;
                index += substr.length();
            }
        }

        return(count);
    }

    /**
     * Stops a second error dialog while one is open. Only the dialog's Ok button clears it.
     */
    boolean connectionDialogShowed = false;
    @UiThread
    void showConnectionErrorDialog(){

        // Does nothing once the fragment is detached or being removed, since the builder needs the
        // activity.
        if (!connectionDialogShowed && isFragmentUIActive()) {
            connectionDialogShowed = true;

            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
            dialog.setTitle("Ошибка соединения");
            dialog.setMessage("Не удалось загрузить данные. Проверьте интернет соединение");
            dialog.setPositiveButton("Ок", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    connectionDialogShowed = false;
                    mSearchButtonView.setVisibility(View.VISIBLE);
                    mProgressWheelView.setVisibility(View.GONE);
                }
            });

            // Not cancelable, so Ok is the only way out, and Ok is what restores the search
            // button.
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    @UiThread
    void updateAudiosInList(List<Audio> audios){
        // Appended on the UI thread, which the adapter reads from.
        mAudiosList.addAll(audios);
        mSearchButtonView.setVisibility(View.VISIBLE);
        mProgressWheelView.setVisibility(View.GONE);
        // Re-arms the scroll listener for the next page.
        isListEnded = false;
        mAudiosAdapter.updateList(mAudiosList);
    }

    void downloadItem(Audio audio, String directory, String fileName){
        String path = makeFilePath(directory, fileName);
        DownloadedItem downloadedItem = new DownloadedItem();
        // The random id is stored in the cache record first, and the same id is then passed to
        // addDownload, which ties the record to the download.
        downloadedItem.setId(new Random().nextLong());
        downloadedItem.setFilePath(path);
        downloadedItem.setFileType("audio_file");
        // Artist becomes the item's title and the song title becomes its subtitle.
        downloadedItem.setTitle(audio.getArtist());
        downloadedItem.setSubtitle(audio.getTitle());
        downloadedItem.setDuration(audio.getDuration());
        downloadedItem.setStatus("download_in_progress");
        downloadedItem.setProgress(0);
        DownloadedItemsCache.saveNewDownloadedItem(downloadedItem);

        NotificationCenter.addDownload(audio.getDownloadUrl(), path, downloadedItem.getId());

        NotificationCenter.sendMessage("message");
    }

    /**
     * Creates missing directories and appends .mp3. For example, "/sdcard/Music" and "song" give
     * "/sdcard/Music/song.mp3".
     */
    String makeFilePath(String directory, String fileName){
        File dir = new File(directory);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(dir, fileName + ".mp3");
        return file.getAbsolutePath();
    }

    @UiThread
    void showNotification(){
        // Must run before either update method, because both use mBuilder, mNotifyManager and this
        // id. The id is picked from 0 to 19999.
        mNotificationId = new Random().nextInt(20000);
        mNotifyManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(getActivity());
        mBuilder.setContentTitle("VK downloader")
                .setContentText("Идет загрузка видео")
                .setSmallIcon(R.mipmap.ic_launcher);
    }

    @UiThread
    void updateNotification(int size, int progress){
        mBuilder.setProgress(size, progress, false);
        mBuilder.setOngoing(true);
        // Needs mSelectedAudio to be non-null.
        mBuilder.setContentText(mSelectedAudio.getArtist());
        mNotifyManager.notify(mNotificationId, mBuilder.build());
    }

    @UiThread
    void updateNotificationDownloaded(String newAudioPath){
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        File file = new File(newAudioPath);
        intent.setDataAndType(Uri.fromFile(file), "audio/*");

        PendingIntent contentIntent = PendingIntent.getActivity(getActivity(), 0, intent, 0);
        mBuilder.setContentText("Загрузка закончена")
                .setOngoing(false).setProgress(0, 0, false)
                .setContentIntent(contentIntent);
        mNotifyManager.notify(mNotificationId, mBuilder.build());
    }

    @NonNull
    TextView.OnEditorActionListener getSearchButtonListener() {
        return new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Other editor actions return false, so their default handling continues.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                    mAudiosList.clear();
                    mQuery = mSearchView.getText().toString();
                    mOffset = 0;
                    loadNewItems(mQuery, mOffset);
                    handled = true;
                }
                return handled;
            }
        };
    }

    @NonNull
    AbsListView.OnScrollListener getOnListScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // True when the last row is visible. For example, 50 rows with the first visible
                // at 42 and 8 visible gives 8 == 50 - 42. The flag is set before loading so that
                // later scroll events do not send the same request again.
                if (!isListEnded && visibleItemCount == (totalItemCount - firstVisibleItem)) {
                    isListEnded = true;
                    if (mCanLoadMore){
                        if (!mQuery.isEmpty()){
                            // Search pages are advanced by offset alone, with no page bound.
                            mOffset += NEXT_OFFSET;
                            loadNewItems(mQuery, mOffset);
                        } else {
                            // Own-music paging stops at the last counted page. With mPagesCount 3,
                            // pages 1 and 2 are loaded, and then mCurrentPage stays at 2.
                            if (mPagesCount > 0){
                                if (mCurrentPage < mPagesCount - 1){
                                    mCurrentPage++;
                                    mOffset += NEXT_OFFSET;
                                    loadNewItems(mQuery, mOffset);
                                }

                            }
                        }

                    }
                    Log.i("Scroll", "Ended");
                }

            }
        };
    }

    @UiThread
    void showDownloadDialog(final Audio audio){

        final String url = audio.getDownloadUrl();

        // The dialog opens in the last directory used, or in the default folder.
        String directory = restoreLastDirectory();

        mDownloadAudioDialog = DialogDownloadAudio.newInstance(audio, url, directory);
        mDownloadAudioDialog.setOnItemSelectedListener(new DialogDownloadAudio.OnItemSelectedListener() {
            @Override
            public void onItemSelected(String filename, String directory, long size) {
                mDownloadAudioDialog.dismiss();
                // The file name is transliterated before the path is built, and the chosen
                // directory is stored for the next download.
                String transliteratedName = Transliterator.transliterate(filename);
                saveLastDirectory(directory);
                downloadItem(audio, directory, transliteratedName);
            }
        });
        mDownloadAudioDialog.setChangeDirectoryListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The chooser opens at the root of external storage.
                final DialogFragment directoryChooserFragment =
                        DirectoryChooserFragment.newInstance(Environment.getExternalStorageDirectory());
                FragmentTransaction transaction = getFragmentManager().beginTransaction();

                directoryChooserFragment.show(transaction, "RDC");
            }
        });
        // The field keeps this dialog after it is dismissed, so the receiver may still update it.
        mDownloadAudioDialog.show(getFragmentManager(), "download_audio_dialog");
    }

    void saveLastDirectory(String value){
        SharedPreferences preferences = getActivity().getPreferences(Context.MODE_PRIVATE);
        // Uses the activity's private preferences under the same key that restoreLastDirectory
        // reads.
        preferences.edit().putString("last_video_directory", value).apply();
    }

    String restoreLastDirectory(){
        SharedPreferences preferences = getActivity().getPreferences(Context.MODE_PRIVATE);
        String result = preferences.getString("last_video_directory", null);

        if (result == null){
            // On first use this falls back to a fixed folder under external storage.
            result = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Oni Saver";
        }

        return result;
    }

    public BroadcastReceiver mDirectoryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("Download Receiver", "onReceive");

            if (intent.hasExtra("message")){
                String fileDirectory = intent.getStringExtra("message");

                if (mDownloadAudioDialog != null){
                    mDownloadAudioDialog.changeFileDirectory(fileDirectory);
                }
            }
        }
    };

    public boolean isFragmentUIActive() {
        // True only while the fragment is attached and not being removed.
        return isAdded() && !isDetached() && !isRemoving();
    }
}
