/*
 * Lists the downloaded items held in DownloadedItemsCache, filtered by the text in the search
 * field. Tapping a row opens its file in an external audio or video player, and the adapter's
 * click listener asks before deleting a file. filterList is the one refresh path: it rebuilds the
 * visible list from the cache and runs after view setup, after a deletion, on search field clicks
 * and from two local broadcast receivers. It uses mListViewAdapter, so it works only once
 * initViews has created the adapter. The receivers are registered after the views are bound and
 * unregistered in onDestroyView.
 */
package com.jalvetix.downloaderforvk.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.jalvetix.downloaderforvk.adapters.AdapterDownloadedItems;
import com.jalvetix.downloaderforvk.model.DownloadedItem;
import com.jalvetix.downloaderforvk.utils.DownloadedItemsCache;
import com.jalvetix.downloaderforvk.utils.NotificationCenter;
import com.onillab.vkvideodownloader.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_history)
public class DownloadedFilesFragment extends Fragment {

    @ViewById(R.id.history_adView)
    AdView mAdView;

    @ViewById(R.id.history_filesList)
    ListView mFilesList;

    @ViewById(R.id.history_searchField)
    EditText mSearchView;

    AdapterDownloadedItems mListViewAdapter;

    /**
     * Refreshes the list only when a local broadcast carries a "message" extra equal to "message";
     * any other value is ignored.
     */
    public BroadcastReceiver mTabReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");
            if (message.equals("message")){
                filterList();
            }
        }
    };

    /**
     * Refreshes on any "download" broadcast that has an "update_download_progress" extra, whatever
     * its value, so the list is rebuilt from the cache as downloads advance.
     */
    public BroadcastReceiver mDownloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("update_download_progress")) {
                filterList();
            }
        }
    };

    /**
     * Registers both receivers once the views are bound; onDestroyView removes them, so each
     * created view has one registration matched by one unregistration.
     */
    @AfterViews
    public void addRefreshItemsListener() {
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mTabReceiver,
                new IntentFilter("message"));

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mDownloadReceiver,
                new IntentFilter("download"));
    }

    @Override
    public void onDestroyView() {
        // The receivers go with the views that they were registered with.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mTabReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mDownloadReceiver);
        super.onDestroyView();
    }

    @AfterViews
    public void initViews() {
        // The adapter starts empty; the filterList call at the end of this method fills it from
        // the cache.
        mListViewAdapter = new AdapterDownloadedItems(new ArrayList<DownloadedItem>());
        // The listener is handed to the adapter, and the clicked view's tag must hold a
        // DownloadedItem, since it is cast and used for the confirmation dialog.
        mListViewAdapter.setListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // delete file dialog
                final DownloadedItem downloadedItem = (DownloadedItem) view.getTag();

                AlertDialog.Builder alertDialogBuilder= new AlertDialog.Builder(getActivity());
                alertDialogBuilder.setMessage("Удалить файл " + downloadedItem.getTitle() + "?");
                alertDialogBuilder.setPositiveButton("Удалить",
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                        // delete selected file
                        DownloadedItemsCache.deleteDownloadedItem(downloadedItem);

                        // The cache entry is removed before the file is deleted, so the item
                        // leaves the list even when the file is already gone; a false result from
                        // delete only changes the toast text.
                        File fileForDeleting = new File(downloadedItem.getFilePath());
                        boolean deleted = fileForDeleting.delete();
                        if (deleted) {
                            Toast.makeText(getActivity(), "Файл " + downloadedItem.getTitle() +
                                    " удален", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getActivity(), "Файл " + downloadedItem.getTitle() +
                                    " не найден", Toast.LENGTH_SHORT).show();
                        }
                        // delete downloading file notification
                        filterList();
                        // An item that is still downloading also has its download manager job
                        // cancelled by id; this runs after filterList, so the list already lacks
                        // the item.
                        if (downloadedItem.getStatus().equals("download_in_progress")) {
                            NotificationCenter.cancelDownload(downloadedItem.getDownloadManagerId());
                        }

                    }

                });

                alertDialogBuilder.setNegativeButton("Нет",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                // Not cancelable, so the dialog closes only through one of its two buttons.
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.show();


            }
        });

        mFilesList.setAdapter(mListViewAdapter);
        // The position indexes the adapter's current filtered list, not the full cache.
        mFilesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // open file
                DownloadedItem downloadedItem = mListViewAdapter.getItem(position);
                openFile(downloadedItem);
            }
        });

        mAdView.loadAd(new AdRequest.Builder().build());

        // Initial fill; with an empty search field every cached item is shown.
        filterList();
    }

    /**
     * Bound as a click handler on the search field as well as called directly. Matching is
     * case-insensitive on title or subtitle, and an empty query keeps every item; for example, the
     * query "Rock" matches the title "my rock song".
     */
    @Click(R.id.history_searchField)
    public void filterList() {
        String searchQuery = mSearchView.getText().toString();
        List<DownloadedItem> filteredList = new ArrayList<>();
        for (DownloadedItem item : DownloadedItemsCache.getAllDownloadedItems()) {
            if (searchQuery.isEmpty() || item.getTitle().toLowerCase()
                    .contains(searchQuery.toLowerCase()) ||
                    item.getSubtitle().toLowerCase().contains(searchQuery.toLowerCase())) {
                filteredList.add(item);
            }
        }
        mListViewAdapter.updateList(filteredList);
    }

    /**
     * Passes a single item to the adapter; any exception, for example when initViews has not yet
     * created the adapter, is printed and dropped.
     */
    public void updateItems(DownloadedItem item) {
        try {
            mListViewAdapter.updateList(item);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void openFile(DownloadedItem selectedItem) {
        try {
            if (selectedItem.getFileType().equals("audio_file")) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                File file = new File(selectedItem.getFilePath());
                intent.setDataAndType(Uri.fromFile(file), "audio/*");
                startActivity(intent);

            } else if (selectedItem.getFileType().equals("video_file")) {
                File file = new File(selectedItem.getFilePath());
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
                intent.setDataAndType(Uri.fromFile(file), "video/mp4");
                startActivity(intent);
            }
        } catch (Exception e) {
            showNotPlayerDialog();
        }

    }

    private void showNotPlayerDialog() {
        AlertDialog.Builder alertDialogBuilder= new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setMessage("У вас нет плеера для воспроизведения данного фала");
        alertDialogBuilder.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialogBuilder.show();
    }

}
