/*
 * Every call reads the whole list from one preference string, changes it and writes it all back,
 * so there is no in-memory copy to keep in step. The methods are static synchronized on one class
 * lock, so a read-modify-write on one thread can't interleave with another's.
 */
package com.jalvetix.downloaderforvk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalvetix.downloaderforvk.App;
import com.jalvetix.downloaderforvk.model.DownloadedItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The list of downloaded files, kept as JSON in the app's preferences so that it outlives a
 * restart. Items are matched by id.
 */
public class DownloadedItemsCache {

    private static final String PREFERENCES_NAME = "downloaded_items";
    private static final String ITEMS = "items";

    public static synchronized List<DownloadedItem> getAllDownloadedItems() {
        String json = getPreferences().getString(ITEMS, null);
        // With nothing saved yet, the result is a new empty list, never null.
        if (json == null) {
            return new ArrayList<>();
        }
        return new Gson().fromJson(json, new TypeToken<List<DownloadedItem>>() {}.getType());
    }

    /**
     * Returns a freshly deserialized copy; changes made to it stay unsaved until it is passed to
     * updateDownloadedItem.
     */
    public static synchronized DownloadedItem getDownloadedItem(long id) {
        for (DownloadedItem item : getAllDownloadedItems()) {
            if (item.getId() == id) {
                return item;
            }
        }
        return null;
    }

    public static synchronized void saveNewDownloadedItem(DownloadedItem item) {
        List<DownloadedItem> items = getAllDownloadedItems();
        items.add(item);
        saveAll(items);
    }

    /**
     * Every entry with the same id is replaced; an unknown id leaves the list unchanged, but the
     * list is still rewritten.
     */
    public static synchronized void updateDownloadedItem(DownloadedItem item) {
        List<DownloadedItem> items = getAllDownloadedItems();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getId() == item.getId()) {
                items.set(i, item);
            }
        }
        saveAll(items);
    }

    public static synchronized void deleteDownloadedItem(DownloadedItem item) {
        List<DownloadedItem> items = getAllDownloadedItems();
        // Walking backwards stops a removal from shifting entries that haven't been checked yet,
        // so every duplicate of the id is removed.
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.get(i).getId() == item.getId()) {
                items.remove(i);
            }
        }
        saveAll(items);
    }

    private static void saveAll(List<DownloadedItem> items) {
        // apply updates the in-memory preferences at once and writes to disk later, so the next
        // getAllDownloadedItems already sees this list.
        getPreferences().edit().putString(ITEMS, new Gson().toJson(items)).apply();
    }

    private static SharedPreferences getPreferences() {
        return App.getContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
