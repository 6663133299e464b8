/*
 * Shows Audio rows with artist, title and duration, and passes taps on each row's play and
 * download buttons to listeners set by the caller. The tapped button view is tagged with its row's
 * Audio, so one shared listener can tell which item was hit. Item IDs are list positions, and
 * updateList swaps the backing list and redraws.
 */
package com.jalvetix.downloaderforvk.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalvetix.downloaderforvk.model.Audio;
import com.onillab.vkvideodownloader.R;

import java.util.List;

public class AdapterAudios  extends BaseAdapter {

    private List<Audio> mItemList;
    private View.OnClickListener mPlaySongListener;
    private View.OnClickListener mDownloadSongListener;

    public AdapterAudios(List<Audio> itemList) {
        mItemList = itemList;
    }

    public void setPlaySongListener(View.OnClickListener playSongListener) {
        this.mPlaySongListener = playSongListener;
    }

    public void setDownloadSongListener(View.OnClickListener downloadSongListener) {
        this.mDownloadSongListener = downloadSongListener;
    }

    @Override
    public int getCount() {
        return mItemList.size();
    }

    @Override
    public Audio getItem(int position) {
        return mItemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.cell_audio_item, viewGroup, false);
        }
        final Audio audio = getItem(position);
        TextView artistView = (TextView) view.findViewById(R.id.cell_audio_artist);
        artistView.setText(audio.getArtist());
        TextView compositionView = (TextView) view.findViewById(R.id.cell_audio_title);
        compositionView.setText(audio.getTitle());
        TextView durationsView = (TextView) view.findViewById(R.id.cell_audio_duration);
        durationsView.setText(audio.getDuration());
        view.findViewById(R.id.cell_audio_playSong).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is set at click time, just before forwarding; if no listener has been
                // set, the tap does nothing further.
                v.setTag(audio);
                if (mPlaySongListener != null)
                    mPlaySongListener.onClick(v);
            }
        });
        view.findViewById(R.id.cell_audio_downloadSong).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setTag(audio);
                if (mDownloadSongListener != null)
                    mDownloadSongListener.onClick(v);
            }
        });
        return view;
    }

    /**
     * Stores the reference it is given rather than a copy, so later changes to that list show on
     * the next redraw.
     */
    public void updateList(List<Audio> audios) {
        mItemList = audios;
        notifyDataSetChanged();
    }
}
