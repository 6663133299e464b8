/*
 * Shows a dialog where the user edits an audio track's artist, title and target directory before
 * download, and reports the choice to a listener. newInstance stores the track, URL and directory
 * in static fields, so every instance shares them and the latest call decides what the next view
 * shows. onCreateView fills the fields and starts getSizeFromLink in the background. That result
 * lands in mFileSize, which the download button passes on with the composed file name and
 * mDirectory. Both listeners must be set before the view is created, because the buttons pick them
 * up there.
 */
package com.jalvetix.downloaderforvk.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.jalvetix.downloaderforvk.model.Audio;
import com.jalvetix.downloaderforvk.utils.HttpClientFactory;
import com.onillab.vkvideodownloader.R;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EFragment;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

@EFragment
public class DialogDownloadAudio extends DialogFragment {
    private static Audio mAudio;
    private static String mUrl;
    private static String mDirectory;
    private OnItemSelectedListener mListener;
    private EditText mArtistView;
    private EditText mSongTitleView;
    private EditText mDirectoryView;
    private long mFileSize;
    private View.OnClickListener mChooseDirectoryListener;

    public static DialogDownloadAudio newInstance(Audio audio, String url, String directory) {
        mAudio = audio;
        mUrl = url;
        mDirectory = directory;

        // The underscore subclass is the one through which @Background methods actually run off
        // the UI thread, so callers need it rather than a plain DialogDownloadAudio.
        return new DialogDownloadAudio_();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_download_audio, container, false);

        mArtistView = (EditText) view.findViewById(R.id.downloadDialog_artist);
        mArtistView.setText(mAudio.getArtist());
        mSongTitleView = (EditText) view.findViewById(R.id.downloadDialog_songTitle);
        mSongTitleView.setText(mAudio.getTitle());
        mDirectoryView = (EditText) view.findViewById(R.id.downloadDialog_directory);
        mDirectoryView.setText(mDirectory);

        view.findViewById(R.id.downloadDialog_downloadButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // mFileSize is still 0 if the background size request has not finished or got
                    // no length. The directory comes from mDirectory, not from text typed into the
                    // directory field.
                    mListener.onItemSelected(getFileName(), mDirectory, mFileSize);
                }
            }
        });
        view.findViewById(R.id.downloadDialog_changeDirectory).setOnClickListener(mChooseDirectoryListener);

        getSizeFromLink(mUrl);

        return view;
    }

    /**
     * Adds the separator only when the artist is non-empty: artist "A" and title "T" give "A - T",
     * and an empty artist gives just "T".
     */
    public String getFileName() {
        String fileName = mArtistView.getText().toString();
        if (!fileName.isEmpty()) {
            fileName += " - ";
        }
        fileName += mSongTitleView.getText().toString();

        return fileName;
    }

    public String formatAudioSize(String size) {
        return size + " мб";
    }

    @Background
    public void getSizeFromLink(String fileUrl) {
        HttpClient client = HttpClientFactory.getThreadSafeClient();

        try {
            HttpGet httpGet = new HttpGet(fileUrl);
            HttpResponse httpResponse = client.execute(httpGet);
            HttpEntity httpEntity = httpResponse.getEntity();

            long audioSize = httpEntity.getContentLength();
            // Aborting after the headers releases the connection without downloading the body. A
            // length of -1 means the server sent none, so the previous size stays.
            httpGet.abort();
            if (audioSize != -1) {
                mFileSize = audioSize;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void changeFileDirectory(String directory) {
        mDirectory = directory;
        mDirectoryView.setText(mDirectory);
    }

    public String formatSize(long size) {
        String hrSize;

        if (size <= 0) {
            hrSize = "0";
        } else {
            // Divides twice by 1024: 5,242,880 bytes gives 5.0, printed as "5.00" with the default
            // locale's decimal mark; zero or negative sizes print as "0".
            double m = ((size / 1024.0) / 1024.0);

            hrSize = String.format("%.2f", m);
        }

        return hrSize;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        mListener = listener;
    }

    public void setChangeDirectoryListener(View.OnClickListener listener) {
        mChooseDirectoryListener = listener;
    }

    public interface OnItemSelectedListener {
        public void onItemSelected(String fileName, String directory, long size);
    }
}
