/*
 * Shows a dialog for downloading a video: the user edits a file name, sees the directory and picks
 * one of three qualities, 480p, 360p and 240p, held by radio buttons at child index 0, 1 and 2.
 * newInstance keeps the name, directory and video in static fields shared by all instances. When
 * the view is built, buttons for qualities without a link are hidden, and one background request
 * per quality fetches its Content-Length. setSizes then records each size on the video and
 * relabels its button on the UI thread. The download button reports quality, name, directory and
 * the stored size to the listener.
 */
package com.jalvetix.downloaderforvk.dialogs;

import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.jalvetix.downloaderforvk.model.Video;
import com.jalvetix.downloaderforvk.utils.HttpClientFactory;
import com.onillab.vkvideodownloader.R;
import com.turhanoz.android.reactivedirectorychooser.ui.DirectoryChooserFragment;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

@EFragment
public class DialogDownloadFile extends DialogFragment {
    private static String mFilename;
    private static String mDirectory;
    private static Video mVideo;
    private OnItemSelectedListener mListener;
    private EditText mFilenameView;
    private EditText mDirectoryView;
    private RadioGroup mRadioGroup;

    public static DialogDownloadFile newInstance(String fileName, String directory, Video video) {
        mFilename = fileName;
        mDirectory = directory;
        mVideo = video;

        // Returning the underscore subclass is what lets the @Background and @UiThread methods
        // switch threads.
        return new DialogDownloadFile_();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_download_video, container, false);

        mFilenameView = (EditText) view.findViewById(R.id.downloadDialog_filename);
        mFilenameView.setText(mFilename);
        mDirectoryView = (EditText) view.findViewById(R.id.downloadDialog_directory);
        mDirectoryView.setText(mDirectory);
        mRadioGroup = (RadioGroup) view.findViewById(R.id.downloadDialog_radioGroup);
        updateRadioButtons();

        view.findViewById(R.id.downloadDialog_downloadButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    String videoFilename = mFilenameView.getText().toString();

                    // An emptied name field falls back to the name given to newInstance.
                    if (videoFilename.isEmpty()) {
                        videoFilename = mFilename;
                    }

                    String quality = getQualityFromRadioButton();

                    // With no button checked the index is -1, so quality stays empty and nothing
                    // is reported.
                    if (!quality.isEmpty()) {
                        mListener.onItemSelected(quality, videoFilename, mDirectory, getVideoSize());
                    }
                }
            }
        });

        view.findViewById(R.id.downloadDialog_changeDirectory).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeDirectory();
            }
        });

        return view;
    }

    private void changeDirectory() {
        DirectoryChooserFragment dialog =
                DirectoryChooserFragment.newInstance(Environment.getExternalStorageDirectory());

        // The chooser is rooted at external storage and shown under the tag "RDC". Nothing in this
        // class reads its result; mDirectory changes only through changeFileDirectory.
        FragmentTransaction transaction = this.getFragmentManager().beginTransaction();

        dialog.show(transaction, "RDC");
    }

    @UiThread
    public void updateRadioButtons() {
        // Child order in the layout must match the quality order used by
        // getQualityFromRadioButton, getVideoSize and setSizes. A hidden button still keeps its
        // index.
        if (!mVideo.getVideoLinks().containsKey("480p")) {
            mRadioGroup.getChildAt(0).setVisibility(View.GONE);
        }
        if (!mVideo.getVideoLinks().containsKey("360p")) {
            mRadioGroup.getChildAt(1).setVisibility(View.GONE);
        }
        if (!mVideo.getVideoLinks().containsKey("240p")) {
            mRadioGroup.getChildAt(2).setVisibility(View.GONE);
        }

        updateVideoSizes();
    }

    public String formatVideoSize(String quality, String size) {
        return quality + "p      (" + size + "мб)";
    }

    public String getQualityFromRadioButton() {
        int radioButtonID = mRadioGroup.getCheckedRadioButtonId();
        View radioButton = mRadioGroup.findViewById(radioButtonID);
        // indexOfChild turns the checked id into a position, so the quality mapping depends on
        // layout order, not on button ids.
        int idx = mRadioGroup.indexOfChild(radioButton);
        String quality = "";

        switch (idx) {
            case 0:
                quality = "480p";
                break;
            case 1:
                quality = "360p";
                break;
            case 2:
                quality = "240p";
                break;
        }

        return quality;
    }

    public long getVideoSize() {
        int radioButtonID = mRadioGroup.getCheckedRadioButtonId();
        View radioButton = mRadioGroup.findViewById(radioButtonID);
        int idx = mRadioGroup.indexOfChild(radioButton);
        long videoSize = 0;

        switch (idx) {
            case 0:
                if (mVideo.getVideoSizes().containsKey("480p")) {
                    // The size is 0 until setSizes has stored it for that quality, for example
                    // while its request is still running or when the response gave no length.
                    videoSize = mVideo.getVideoSizes().get("480p");
                }
                break;
            case 1:
                if (mVideo.getVideoSizes().containsKey("360p")) {
                    videoSize = mVideo.getVideoSizes().get("360p");
                }
                break;
            case 2:
                if (mVideo.getVideoSizes().containsKey("240p")) {
                    videoSize = mVideo.getVideoSizes().get("240p");
                }
                break;
        }

        return videoSize;
    }

    public void updateVideoSizes() {
        // Each call runs as its own background task, so results can arrive in any order. For a
        // quality without a link the URL is null, and whatever the request throws is caught and
        // printed in getSizeFromLink.
        getSizeFromLink("480p", mVideo.getVideoLinks().get("480p"));
        getSizeFromLink("360p", mVideo.getVideoLinks().get("360p"));
        getSizeFromLink("240p", mVideo.getVideoLinks().get("240p"));
    }

    @Background
    public void getSizeFromLink(String quality, String fileUrl) {
        HttpClient client = HttpClientFactory.getThreadSafeClient();

        try {
            HttpGet httpGet = new HttpGet(fileUrl);
            HttpResponse httpResponse = client.execute(httpGet);
            HttpEntity httpEntity = httpResponse.getEntity();

            long videoSize = httpEntity.getContentLength();
            // Aborting right after the headers avoids downloading the video body; only the
            // Content-Length is wanted.
            httpGet.abort();
            setSizes(quality, videoSize);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @UiThread
    public void setSizes(String quality, long videoSize) {
        // -1 means the response had no length, so neither the video nor the label is updated. A
        // 480p size of 10,485,760 bytes is stored on the video and labels the first button "480p
        // (10.00" followed by the unit.
        if (videoSize != -1) {
            switch (quality) {
                case "480p":
                    mVideo.addVideoSize("480p", videoSize);
                    ((RadioButton) mRadioGroup.getChildAt(0)).setText(formatVideoSize("480", formatSize(videoSize)));
                    break;
                case "360p":
                    mVideo.addVideoSize("360p", videoSize);
                    ((RadioButton) mRadioGroup.getChildAt(1)).setText(formatVideoSize("360", formatSize(videoSize)));
                    break;
                case "240p":
                    mVideo.addVideoSize("240p", videoSize);
                    ((RadioButton) mRadioGroup.getChildAt(2)).setText(formatVideoSize("240", formatSize(videoSize)));
                    break;
            }

        }
    }

    public void changeFileDirectory(String directory) {
        // Needs the view to exist, since it writes to mDirectoryView. The download click uses this
        // field, not the text typed into the directory box.
        mDirectory = directory;
        mDirectoryView.setText(mDirectory);
    }

    public String formatSize(long size) {
        String hrSize;

        // Zero or negative sizes print as "0"; otherwise bytes are divided twice by 1024 and shown
        // with two decimals in the default locale.
        if (size <= 0) {
            hrSize = "0";
        } else {
            double m = ((size / 1024.0) / 1024.0);

            hrSize = String.format("%.2f", m);
        }

        return hrSize;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        mListener = listener;
    }

    public interface OnItemSelectedListener {
        public void onItemSelected(String quality, String filename, String directory, long size);
    }
}
