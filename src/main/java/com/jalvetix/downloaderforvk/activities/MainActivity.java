/*
 * Main screen activity that hosts a three-page tab pager (video list, audio list, downloaded
 * files) and runs the app's file downloads. Other components send local "download" broadcasts, and
 * the receiver turns them into ThinDownloadManager requests or cancellations. Each request's
 * listener writes status and progress back into the cached DownloadedItem, refreshes the
 * downloaded-files fragment and posts a completion notification. On creation a background task
 * fetches a version JSON, offers an update dialog, downloads the APK with a progress dialog and
 * opens the installer only when its signatures match the installed app. A rate-us popup is offered
 * after every fourth completed download until answered. The isInFront flag, kept by
 * onResume/onPause, keeps the error, rate and update dialogs from opening in the background.
 */
package com.jalvetix.downloaderforvk.activities;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.gson.Gson;
import com.jalvetix.downloaderforvk.fragments.AudioFragment_;
import com.jalvetix.downloaderforvk.fragments.DownloadedFilesFragment_;
import com.jalvetix.downloaderforvk.fragments.VideoFragment_;
import com.jalvetix.downloaderforvk.model.AppVersion;
import com.jalvetix.downloaderforvk.model.DownloadedItem;
import com.jalvetix.downloaderforvk.ui.CustomTabs;
import com.jalvetix.downloaderforvk.ui.CustomViewPager;
import com.jalvetix.downloaderforvk.utils.DownloadedItemsCache;
import com.jalvetix.downloaderforvk.utils.NotificationCenter;
import com.onillab.vkvideodownloader.R;
import com.thin.downloadmanager.DownloadRequest;
import com.thin.downloadmanager.DownloadStatusListener;
import com.thin.downloadmanager.ThinDownloadManager;
import com.turhanoz.android.reactivedirectorychooser.event.OnDirectoryCancelEvent;
import com.turhanoz.android.reactivedirectorychooser.event.OnDirectoryChosenEvent;
import com.turhanoz.android.reactivedirectorychooser.ui.OnDirectoryChooserFragmentInteraction;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;

@EActivity(R.layout.main)
public class MainActivity extends AppCompatActivity implements OnDirectoryChooserFragmentInteraction {

    /**
     * Read once per onCreate by checkNewVersion; the body is expected to be JSON that Gson maps
     * onto AppVersion.
     */
    static final String VERSION_URL = "https://updates.example/last_version.json";
    /**
     * Preference file and key that hold whether the rate popup was answered; likeUsPopupShowed
     * writes them and isPopupAnswered reads them.
     */
    private static final String POPUP_PREFERENCES_NAME = "popup_preferences";
    private static final String POPUP_SHOWED = "popup_showed";

    public CustomTabs mTabsContainer;
    public ViewPager mViewPager;

    /**
     * Filled by the TabsPagerAdapter constructor; its length sets the page count, and the page
     * listener indexes it as 0 video, 1 audio, 2 downloads.
     */
    public View[] tabIconViews;                                     //array of views for tabIcons
    public ThinDownloadManager downloadManager;
    /**
     * Single instance created by the adapter and returned for page 2; every download callback
     * calls updateItems on it, so downloads depend on the adapter having been built.
     */
    public DownloadedFilesFragment_ downloadedFilesFragment;        //fragment to show downloaded files

    public NotificationManager mNotifyManager;
    public NotificationCompat.Builder mBuilder;

    /**
     * Created by showProgressDialog and then changed only through updateProgressDialog and
     * dismissProgressDialog during an app update.
     */
    ProgressDialog mProgressDialog;

    /**
     * Set once the rate popup has been shown and never reset, so this activity instance shows it
     * at most once even after "later"; the persisted answer is tracked separately.
     */
    boolean isPopupShowed = false;
    /**
     * Completed downloads of this session; the 4th, 8th… brings a like popup check.
     */
    public int downloadedFilesPerSession = 0;

    private boolean isInFront;      //flag to check, is app currently in front. to prevent showing dialog in background

    /**
     * Handles intents with action "download" sent through LocalBroadcastManager; the extras pick
     * the operation, and both checks run independently of each other.
     */
    public BroadcastReceiver mDownloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("Download Receiver", "onReceive");

            if (intent.hasExtra("add_download")) {
                String fileUrl = intent.getStringExtra("file_url");
                String filePath = intent.getStringExtra("file_path");
                // Defaults to -1 when the extra is missing; if the cache has no item for the id,
                // the download still runs but no status, progress or notification is recorded.
                long itemId = intent.getLongExtra("download_id", -1);

                addDownloadRequest(fileUrl, filePath, itemId);
            }

            if (intent.hasExtra("cancel_download")) {
                // This must be the int request id that ThinDownloadManager returned from add and
                // that addDownloadRequest stores on the item, not the cached item id.
                int downloadId = intent.getIntExtra("download_id",0);
                cancelDownloadRequest(downloadId);
            }
        }
    };

    /**
     * Runs before the views are bound, so the manager exists before initViews or any download
     * request needs it.
     */
    @AfterInject
    void initDownloadManager(){
        downloadManager = new ThinDownloadManager();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept for updateNotificationDownloaded, which posts the completion notice.
        mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Registered here and unregistered in onDestroy, so download broadcasts are taken only
        // while this activity exists.
        LocalBroadcastManager.getInstance(this).registerReceiver(mDownloadReceiver,
                new IntentFilter("download"));

        EasyTracker.getInstance(this).activityStart(this);

        // checkNewVersion is a @Background method, so this returns at once and the network read
        // happens off the main thread.
        checkNewVersion();
    }

    @Override
    public void onDestroy() {
        // A closed screen no longer takes the app's downloads.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mDownloadReceiver);
        super.onDestroy();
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

    @AfterViews
    void initViews(){

        mViewPager = (CustomViewPager) findViewById(R.id.main_viewPager);

        // With only three pages a limit of 4 keeps every page alive, so the downloaded-files
        // fragment stays attached while the user swipes between tabs.
        mViewPager.setOffscreenPageLimit(4);
        // The adapter constructor also fills tabIconViews and creates downloadedFilesFragment, so
        // it has to exist before the tabs and the page listener use them.
        mViewPager.setAdapter(new TabsPagerAdapter(getSupportFragmentManager()));

        mTabsContainer = (CustomTabs) findViewById(R.id.main_tabs);
        mTabsContainer.setViewPager(mViewPager);
        mTabsContainer.setOnPageChangeListener(getPageSelectedListener());
    }

    /**
     * starts download for url, by using DownloadManager
     * @param url - url of file to download
     * @param filePath - destination path of file
     * @param id - id of downloading item. needed to user to track download progress
     */
    public void addDownloadRequest(String url, String filePath, long id) {

        Log.e("addDownloadRequest", "start download");

        // The item is looked up once; the listener below keeps this same object, mutates it on
        // each callback and writes it back to the cache.
        final DownloadedItem item = DownloadedItemsCache.getDownloadedItem(id);
        Uri downloadUri = Uri.parse(url);
        Uri destinationUri = Uri.parse(filePath);
        DownloadRequest downloadRequest = new DownloadRequest(downloadUri)
                .setDestinationURI(destinationUri).setPriority(DownloadRequest.Priority.NORMAL)
                .setDownloadListener(new DownloadStatusListener() {
                    // One counter per request; starting at -1 lets the first report, even 0
                    // percent, through.
                    int lastProgress = -1;

                    @Override
                    public void onDownloadComplete(int id) {
                        Log.e("onDownloadComplete",""+id);
                        // With no cached item the completion is not counted toward the rate popup
                        // and nothing is updated.
                        if (item != null){
                            //increase downloadedFilesPerSession for showing LikeUs Popup
                            downloadedFilesPerSession++;
                            // The counter is raised before the check, so for example the 4th
                            // completion passes 4 to it and 4 % 4 == 0 can show the popup.
                            checkIsNeedToShowLikePopup(downloadedFilesPerSession);

                            item.setStatus("download_complete");
                            DownloadedItemsCache.updateDownloadedItem(item);
                            downloadedFilesFragment.updateItems(item);
                            updateNotificationDownloaded(item);
                        }
                    }

                    @Override
                    public void onDownloadFailed(int id, int errorCode, String errorMessage) {
                        Log.e("onDownloadFailed",errorMessage);
                        if (item != null){
                            item.setStatus("download_fail");
                            DownloadedItemsCache.updateDownloadedItem(item);
                            downloadedFilesFragment.updateItems(item);
                            // showErrorDialog is a @UiThread method, so the dialog is built on the
                            // main thread whatever thread calls this.
                            showErrorDialog(item.getTitle());
                        }

                    }

                    @Override
                    public void onProgress(int id, long totalBytes, int progress) {
                        Log.e("onProgress",""+progress);

                        // Only strictly rising values pass: reports of 37, 37, 36, 40 refresh the
                        // list for 37 and 40 only, which cuts redundant list updates.
                        if (item != null && lastProgress < progress){
                            Log.w("onProgress",""+progress);
                            lastProgress = progress;
                            item.setStatus("download_in_progress");
                            item.setProgress(progress);
                            downloadedFilesFragment.updateItems(item);
                        }
                    }
                });
        // add returns the int request id; it is what cancelDownloadRequest later has to receive.
        int downloadManagerId = downloadManager.add(downloadRequest);
        // Kept on the cached item, so that deleting it from the list can cancel this download.
        if (item != null) {
            item.setDownloadManagerId(downloadManagerId);
            DownloadedItemsCache.updateDownloadedItem(item);
        }
        // One analytics event is sent per request added, whether or not a cached item was found.
        EasyTracker easyTracker = EasyTracker.getInstance(this);
        easyTracker.send(MapBuilder
                .createEvent("download_action", "add_new_request", "start_download",
                             null)
                .build());
    }

    /**
     * checks, is app needs to show LikeUs Popup. If popup wasn't answered yet and the count of
     * downloaded files in this session is a multiple of 4 - show popup.
     * @param downloadedFilesPerSession downloaded files in this session
     */
    private void checkIsNeedToShowLikePopup(int downloadedFilesPerSession) {
        Log.i("show Like Popup", ""+downloadedFilesPerSession);

        // The popup shows only while it is unanswered. This fires on the 4th, 8th, 12th…
        // completed download.
        if (!isPopupAnswered() && downloadedFilesPerSession%4 == 0){
            Log.d("show Like Popup", "show");
            // showLikeUsPopup may still do nothing when the app is in the background or the popup
            // was already shown here, so a 4th download finishing in the background means the next
            // chance is the 8th.
            showLikeUsPopup();
        }
    }

    /**
     * shows popup about whether user likes app. Send actions to analytics
     */
    private void showLikeUsPopup() {

        // Both guards make this return silently; the completion counter is not rewound, so the
        // chance is simply skipped.
        if (!isInFront || isPopupShowed){return;}

        final EasyTracker easyTracker = EasyTracker.getInstance(this);
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("Скачать с VK");
        dialog.setMessage("Вам нравиться наше приложение? Помогите нам сделать его лучше и оставьте" +
                " отзыв");
        dialog.setPositiveButton("Нравится", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                easyTracker.send(MapBuilder.createEvent("rate_popup", "popup_showed", "like_pressed",
                        null).build());

                // The market: scheme is tried first; if no activity handles it,
                // ActivityNotFoundException leads to the web store page instead.
                String appPackageName = getPackageName();
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + appPackageName)));

                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="
                                    + appPackageName)));
                }
                // Persists the answer, so isPopupAnswered returns true from now on and the popup
                // never shows again.
                likeUsPopupShowed();
            }
        });
        dialog.setNegativeButton("Не нравится", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Disliking counts as an answer too, so the popup is also stopped for good.
                likeUsPopupShowed();
                //send to analytics value, that user dismissed popup
                easyTracker.send(MapBuilder.createEvent("rate_popup", "popup_showed", "dismiss_pressed",
                        null).build());
            }
        });
        // "Later" saves nothing, so a later activity instance can show the popup again at the next
        // multiple of four; in this instance isPopupShowed already blocks it.
        dialog.setNeutralButton("Позже", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                //send to analytics which value, that user dissmissed popup, but we can show again
                easyTracker.send(MapBuilder.createEvent("rate_popup", "popup_showed", "later_pressed",
                        null).build());
            }
        });
        // Not cancelable, so the dialog closes only through one of its three buttons.
        dialog.setCancelable(false);
        dialog.show();
        isPopupShowed = true;
    }

    /**
     * check, did user already answer the popup. Uses for showing once
     * @return boolean value
     */
    private boolean isPopupAnswered() {
        SharedPreferences sharedPreferences = getSharedPreferences(POPUP_PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Defaults to false when the key was never written, meaning unanswered.
        return sharedPreferences.getBoolean(POPUP_SHOWED, false);
    }

    /**
     * marks that user alreay marked our app (or uses doesn't want to mark)
     */
    private void likeUsPopupShowed() {
        SharedPreferences sharedPreferences = getSharedPreferences(POPUP_PREFERENCES_NAME, Context.MODE_PRIVATE);
        // apply writes to disk asynchronously, but the in-memory preferences update at once, so a
        // following isPopupAnswered already sees true.
        sharedPreferences.edit().putBoolean(POPUP_SHOWED, true).apply();
    }

    @UiThread
    public void showErrorDialog(String name){

        // In the background the dialog is skipped, though the item has already been marked
        // download_fail in the cache.
        if (!isInFront){return;}
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("Ошибка соединения");
        dialog.setMessage("Не удалось скачать файл " + name);
        dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.setCancelable(false);
        dialog.show();

    }

    /**
     * cancels download of file by given request id
     * @param downloadId - id of request
     */
    public void cancelDownloadRequest(int downloadId){
        // Takes the ThinDownloadManager request id returned by add in addDownloadRequest.
        downloadManager.cancel(downloadId);
    }

    /* update notification text, when file finishes downloading*/
    @UiThread
    public void updateNotificationDownloaded(DownloadedItem downloadedItem){

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The file type picks the MIME type; for any other type the intent has no data, but the
        // notification is still posted.
        if (downloadedItem.getFileType().equals("audio_file")){
            intent.setDataAndType(Uri.fromFile(new File(downloadedItem.getFilePath())) , "audio/*");
        }else if (downloadedItem.getFileType().equals("video_file")){
            intent.setDataAndType(Uri.fromFile(new File(downloadedItem.getFilePath())) , "video/mp4");
        }
        // Request code 0 is shared by all completion notifications.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                intent, 0);

        mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setContentTitle("Загрузка закончена")
                .setContentText(downloadedItem.getTitle())
                .setSmallIcon(R.mipmap.ic_launcher)
                .setOngoing(false)
                .setContentIntent(contentIntent);
        // The item id, cast to int, is the notification id, so a later completion for the same
        // item replaces its earlier notice.
        mNotifyManager.notify((int) downloadedItem.getId(), mBuilder.build());
    }

    @NonNull
    public ViewPager.OnPageChangeListener getPageSelectedListener() {
        return new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                // Each of the three icons shows its active image only when its own page is
                // selected; every other position shows all three as normal.
                ImageView firstTabIconView = (ImageView) tabIconViews[0].findViewById(R.id.tabLayer_icon);
                if (position == 0){
                    firstTabIconView.setImageResource(R.drawable.img_ic_video_active);
                }else{
                    firstTabIconView.setImageResource(R.drawable.img_ic_video_normal);
                }

                ImageView secondTabIconView = (ImageView) tabIconViews[1].findViewById(R.id.tabLayer_icon);
                if (position == 1){
                    secondTabIconView.setImageResource(R.drawable.img_ic_audio_active);
                }else{
                    secondTabIconView.setImageResource(R.drawable.img_ic_audio_normal);
                }

                ImageView thirdTabIconView = (ImageView)tabIconViews[2].findViewById(R.id.tabLayer_icon);
                if (position == 2){
                    thirdTabIconView.setImageResource(R.drawable.img_ic_downloads_active);
                }else{
                    thirdTabIconView.setImageResource(R.drawable.img_ic_downloads_normal);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        };
    }

    @Override
    public void onEvent(OnDirectoryChosenEvent onDirectoryChosenEvent) {
        File directoryChosenByUser = onDirectoryChosenEvent.getFile();
        // The chosen directory's absolute path is handed to NotificationCenter.changeDirectory;
        // cancelling the chooser does nothing.
        NotificationCenter.changeDirectory(directoryChosenByUser.getAbsolutePath());
    }

    @Override
    public void onEvent(OnDirectoryCancelEvent onDirectoryCancelEvent) {

    }

    public class TabsPagerAdapter extends FragmentStatePagerAdapter implements CustomTabs.ViewTabProvider{

        public TabsPagerAdapter(FragmentManager fm) {
            super(fm);

            // Creating an adapter rebuilds the icon views and replaces downloadedFilesFragment,
            // which the download callbacks then use.
            tabIconViews = new View[3];
            tabIconViews[0] = getLayoutInflater().inflate(R.layout.tab_icon_video_layout, null);
            tabIconViews[1] = getLayoutInflater().inflate(R.layout.tab_icon_audio_layout, null);
            tabIconViews[2] = getLayoutInflater().inflate(R.layout.tab_icon_dowloads_layout, null);

            downloadedFilesFragment = new DownloadedFilesFragment_();
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;

            // Pages 0 and 1 get a new fragment each time the state adapter asks, while page 2 and
            // any other position return the one shared downloads fragment.
            switch (position) {

                case 0:
                    fragment = new VideoFragment_();                //video list fragment

                    break;
                case 1:
                    fragment = new AudioFragment_();                //audio list fragment

                    break;
                case 2:
                    fragment = downloadedFilesFragment;                //downloaded files fragment

                    break;
                default:
                    fragment = downloadedFilesFragment;
                    break;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return tabIconViews.length; // one page per tab icon
        }

        @Override
        public View getPageView(int position) {
            // Valid for positions 0 to 2 only, matching getCount.
            return tabIconViews[position];
        }
    }

    /**
     * Runs on a background thread; any failure is only printed, so the app goes on without an
     * update check.
     */
    @Background
    public void checkNewVersion(){

        // The reader is closed however the reading ends.
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(new URL(VERSION_URL).openStream()))) {
            StringBuilder sb = new StringBuilder();
            String line;

            // readLine drops line breaks and the lines are joined with no separator, which leaves
            // a JSON body intact.
            while ((line = in.readLine()) != null) {
                sb.append(line);
            }
            String versionJson = sb.toString();
            // Parsing and the version compare run on this same background thread; only the dialog
            // is moved to the UI thread.
            checkIsNeedDownloadNewVersion(versionJson);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void checkIsNeedDownloadNewVersion(String versionJson){
        Log.e("version", versionJson);
        //parse json
        String versionName;

        try {
            // The installed versionName is parsed as a double, for example "1.5" becomes 1.5; a
            // name that does not parse throws and lands in the generic catch, so no dialog is
            // shown.
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            final AppVersion appVersion = new Gson().fromJson(versionJson, AppVersion.class);
            double actualVersion = Double.parseDouble(versionName);
            // Only a strictly higher remote version opens the dialog, for example remote 1.6
            // against installed 1.5.
            if (appVersion.getVersion() > actualVersion){

                //show dialog for update
                showUpdateDialog(appVersion, actualVersion);
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @UiThread
    public void showUpdateDialog(final AppVersion appVersion, final double actualVersion){

        // In the background the offer is dropped and comes again only on the next check in
        // onCreate.
        if (!isInFront) {
            return;
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("Новая версия");
        dialog.setMessage("Вышла новая версия приложения (" + appVersion.getVersion() +
                                  ")! Хотите обновить?");
        dialog.setPositiveButton("Обновить", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // updateApp is a @Background method, so the download leaves the UI thread free for
                // its progress dialog.
                updateApp(appVersion.getUrlForUpdate());
            }
        });
        dialog.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                //close app if current version is below the lowest allowed one
                if (appVersion.getLastAllow() > actualVersion){
                    finish();
                }
            }
        });
        dialog.setCancelable(false);
        dialog.show();

    }

    @Background
    public void updateApp(String urlForUpdate){

        // Posted to the UI thread before the loop posts any progress, so the dialog exists when
        // the first update runs.
        showProgressDialog();
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        // The same file name is used for every update, so each download overwrites the previous
        // APK.
        String filePath = makeFilePath();
        boolean downloaded = false;
        try {
            URL url = new URL(urlForUpdate);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();

            // Returning here still runs the finally block: streams are closed, the dialog is
            // dismissed, and downloaded stays false so nothing is installed.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return;
            }

            // might be -1: server did not report the length
            int fileLength = connection.getContentLength();

            // download the file
            input = connection.getInputStream();
            output = new FileOutputStream(filePath);

            byte data[] = new byte[4096];
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                // publishing the progress....
                total += count;
                if (fileLength > 0) { // only if total length is known
                    // total is a long so total * 100 does not overflow; for example 2,048,000 of
                    // 4,096,000 bytes gives 50.
                    updateProgressDialog((int) (total * 100 / fileLength));
                }
                output.write(data, 0, count);
            }
            // Reached only when the read loop ends without an exception, so a partial file is
            // never offered for install.
            downloaded = true;
        } catch (Exception e) {
            e.printStackTrace();
            dismissProgressDialog();
        } finally {
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (IOException ignored) {
            }

            if (connection != null)
                connection.disconnect();
            dismissProgressDialog();
            // Install is offered only for a fully downloaded APK whose signatures match the
            // installed app's.
            if (downloaded && hasSameSignatures(filePath)) {
                updateAppIntent(filePath);
            }
        }
    }

    private boolean hasSameSignatures(String apkPath) {
        try {
            PackageManager pm = getPackageManager();
            // getPackageArchiveInfo returns null when the file cannot be parsed as a package,
            // which the check below turns into false.
            PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
            PackageInfo installedInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            // A missing or empty signature list fails; otherwise the arrays must match element by
            // element in order.
            return archiveInfo != null && archiveInfo.signatures != null
                    && archiveInfo.signatures.length > 0
                    && Arrays.equals(archiveInfo.signatures, installedInfo.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    String makeFilePath(){
        // Create a new folder in SD Card
        File dir = new File(Environment.getExternalStorageDirectory()
                                    .getAbsolutePath() + "/app/");

        // Create folder, If it doesn't exist
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The path is returned even if mkdirs failed; FileOutputStream in updateApp then throws
        // and its catch handles it.
        return new File(dir, "vk_new_app.apk").getAbsolutePath();
    }

    @UiThread
    public void showProgressDialog(){
        mProgressDialog = new ProgressDialog(this);
        // It stays indeterminate until the first progress update with a known length switches it
        // to 0 to 100.
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    @UiThread
    public void updateProgressDialog(int progress){

        // Updates that arrive after the dialog was dismissed are ignored.
        if (mProgressDialog.isShowing()){
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setMax(100);
            mProgressDialog.setProgress(progress);
        }
    }

    @UiThread
    public void dismissProgressDialog(){
        mProgressDialog.dismiss();
    }

    @UiThread
    public void updateAppIntent(String filePath){
        // The first attempt uses the bare path as the Uri; if no activity takes it, a file Uri
        // with the extension-derived type is tried, and finally a toast tells the user where the
        // file lies.
        Intent promptInstall = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.parse(filePath),
                                "application/vnd.android.package-archive");

        try {
            startActivity(promptInstall);
        } catch (ActivityNotFoundException ex) {

            File apkFile = new File( filePath );

            String msg;

            Intent promptInstallNew = new Intent() ;
            promptInstallNew.setAction( Intent.ACTION_VIEW );
            promptInstallNew.setDataAndType( Uri.fromFile( apkFile  ), getMimeType( apkFile.getAbsolutePath() ) );

            // fall back to opening the file by its mime type; if nothing can open it, tell user where it is
            try
            {
                startActivity( promptInstallNew );
            }
            catch ( ActivityNotFoundException ex2 )
            {
                msg = "Невозможно открыть файл. Вы можете установить его вручную из каталога " + filePath ;

                Toast.makeText( this, msg,Toast.LENGTH_LONG).show();
            }

        }
    }

    private String getMimeType( String url )
    {
        // For "/storage/app/vk_new_app.apk" the last dot part is "apk", which MimeTypeMap maps to
        // a type; the result is null when the map knows no type for the extension.
        String parts[]=url.split("\\.");
        String extension=parts[parts.length-1];
        String type = null;

        if (extension != null)
        {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }
        return type;
    }

}
