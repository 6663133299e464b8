/*
 * Builds intents for two local actions and sends them through LocalBroadcastManager on the
 * application context, so they reach only receivers registered in this process.
 */
package com.jalvetix.downloaderforvk.utils;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.jalvetix.downloaderforvk.App;

/**
 * Sends the app's local broadcasts: "download" reaches MainActivity's download receiver, "message"
 * reaches the Downloads list and the audio tab.
 */
public class NotificationCenter {

    public static void addDownload(String url, String path, long id) {
        Intent intent = new Intent("download");
        intent.putExtra("add_download", true);
        intent.putExtra("file_url", url);
        intent.putExtra("file_path", path);
        intent.putExtra("download_id", id);
        send(intent);
    }

    public static void cancelDownload(int downloadManagerId) {
        Intent intent = new Intent("download");
        intent.putExtra("cancel_download", true);
        // The "download_id" key carries a long when adding and an int when cancelling; a receiver
        // must check add_download or cancel_download first and then read the value with the
        // matching getter.
        intent.putExtra("download_id", downloadManagerId);
        send(intent);
    }

    public static void sendMessage(String message) {
        Intent intent = new Intent("message");
        intent.putExtra("message", message);
        send(intent);
    }

    /**
     * The chosen directory travels as a message; the audio tab hands it to its open dialog.
     */
    public static void changeDirectory(String directory) {
        // Every receiver of "message" therefore also gets the directory path as its message text.
        sendMessage(directory);
    }

    private static void send(Intent intent) {
        LocalBroadcastManager.getInstance(App.getContext()).sendBroadcast(intent);
    }
}
