/*
 * Shows downloaded and downloading items, each with a type icon chosen from its file-type string,
 * a title, subtitle and duration, and a progress bar styled by status. Delete taps are passed on
 * with the item set as the button's tag. updateList either replaces the whole list or patches
 * status and progress into the entries with a matching id.
 */
package com.jalvetix.downloaderforvk.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalvetix.downloaderforvk.App;
import com.jalvetix.downloaderforvk.model.DownloadedItem;
import com.onillab.vkvideodownloader.R;

import java.util.List;

public class AdapterDownloadedItems extends BaseAdapter {

    private List<DownloadedItem> mItemList;
    private View.OnClickListener mOnDeleteClickListener;
    private Context mContext;

    public AdapterDownloadedItems(List<DownloadedItem> itemList) {
        mItemList = itemList;
        // The application context is taken from App and is used only to load the progress
        // drawables.
        mContext = App.getContext();
    }

    public void setListener(View.OnClickListener onDeleteClickListener) {
        this.mOnDeleteClickListener = onDeleteClickListener;
    }

    @Override
    public int getCount() {
        return mItemList.size();
    }

    @Override
    public DownloadedItem getItem(int position) {
        return mItemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.cell_downloaded_item, viewGroup, false);
        }
        final DownloadedItem downloadedItem = getItem(position);


        ImageView fileTypeView = (ImageView) view.findViewById(R.id.cellDownloaded_imgType);
        // Any other file-type string sets no icon, so the view keeps whatever image it already
        // shows.
        if (downloadedItem.getFileType().equals("audio_file")) {
            fileTypeView.setImageResource(R.drawable.img_ic_music);
        } else if (downloadedItem.getFileType().equals("video_file")) {
            fileTypeView.setImageResource(R.drawable.img_ic_video);
        }

        TextView titleView = (TextView) view.findViewById(R.id.cellDownloaded_title);
        titleView.setText(downloadedItem.getTitle());
        TextView subtitleView = (TextView) view.findViewById(R.id.cellDownloaded_subtitle);
        subtitleView.setText(downloadedItem.getSubtitle());
        TextView durationsView = (TextView) view.findViewById(R.id.cellDownloaded_duration);
        durationsView.setText(downloadedItem.getDuration());
        ProgressBar progressView = (ProgressBar) view.findViewById(R.id.cellDownloaded_progressBar);
        // The bar is shown with the stored progress for in-progress items (white drawable) and
        // failed items (red drawable); any other status hides it.
        if (downloadedItem.getStatus().equals("download_in_progress")) {
            progressView.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.bg_white_progress));
            progressView.setVisibility(View.VISIBLE);
            progressView.setProgress(downloadedItem.getProgress());
        } else if (downloadedItem.getStatus().equals("download_fail")) {
            progressView.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.bg_red_progress));
            progressView.setVisibility(View.VISIBLE);
            progressView.setProgress(downloadedItem.getProgress());
        } else {
            progressView.setVisibility(View.GONE);
        }

        view.findViewById(R.id.cellDownloaded_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The item is attached as the tag so the shared delete listener can identify the
                // row.
                v.setTag(downloadedItem);
                if (mOnDeleteClickListener != null)
                    mOnDeleteClickListener.onClick(v);
            }
        });
        return view;
    }

    public void updateList(List<DownloadedItem> items) {
        mItemList = items;
        notifyDataSetChanged();
    }

    /**
     * Copies only status and progress onto every entry whose id matches, leaving other fields as
     * they are. If nothing matches, the list is unchanged but it is still redrawn.
     */
    public void updateList(DownloadedItem item) {
        for (DownloadedItem tempItem : mItemList){
            if (tempItem.getId() == item.getId()){
                tempItem.setStatus(item.getStatus());
                tempItem.setProgress(item.getProgress());
            }
        }
        notifyDataSetChanged();
    }
}
