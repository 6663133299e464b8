/*
 * Fragment on the same history layout as the downloaded-files screen; it only binds the file list
 * view, and its after-views hook does nothing, so the list stays empty.
 */
package com.jalvetix.downloaderforvk.fragments;

import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.onillab.vkvideodownloader.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_history)
public class HistoryFragment extends Fragment {

    @ViewById(R.id.history_filesList)
    ListView mFilesList;

    @AfterViews
    void initListOfDownloadedFiles() {


    }

}
