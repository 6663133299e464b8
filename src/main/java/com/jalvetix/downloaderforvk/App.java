/*
 * Stores the application context in a static field during onCreate and sets up the global image
 * loader with default settings, before any activity of the app starts.
 */
package com.jalvetix.downloaderforvk;

import android.app.Application;
import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Keeps the application context for the parts that have none of their own, and sets up the image
 * loader once for every screen that shows pictures.
 */
public class App extends Application {

    private static Context sContext;

    @Override
    public void onCreate() {
        super.onCreate();
        // Until this line runs, getContext returns null, so static helpers such as
        // DownloadedItemsCache and NotificationCenter need onCreate to have run first.
        sContext = getApplicationContext();

        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    public static Context getContext() {
        return sContext;
    }
}
