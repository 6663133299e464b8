// Stand-in for Google Analytics' EasyTracker (v3): analytics are not rebuilt here. Events are only
// written to the log.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Map;

public class EasyTracker {

    private static final String TAG = "EasyTracker";
    private static EasyTracker sInstance;

    /**
     * The context is ignored; the real EasyTracker reads its configuration through it.
     */
    public static synchronized EasyTracker getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new EasyTracker();
        }
        return sInstance;
    }

    public void activityStart(Activity activity) {
        Log.i(TAG, "activityStart " + activity.getClass().getSimpleName());
    }

    public void send(Map<String, String> params) {
        Log.i(TAG, "send " + params);
    }
}
