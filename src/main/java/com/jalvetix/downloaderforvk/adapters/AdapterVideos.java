/*
 * Shows Video rows with a preview image loaded through the shared ImageLoader, plus title, length,
 * view count and like count. It keeps a reference to the list it is given, and updateList swaps
 * that reference and redraws. ImageLoader must already be initialised, which VideoActivity does
 * before creating this adapter.
 */
package com.jalvetix.downloaderforvk.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalvetix.downloaderforvk.model.Video;
import com.onillab.vkvideodownloader.R;

import java.util.List;

public class AdapterVideos extends BaseAdapter {

    private List<Video> mItemList;
    private DisplayImageOptions mImageLoaderOptions;

    public AdapterVideos(List<Video> itemList) {
        mItemList = itemList;
        // The display options are built once here and reused for every row's image request.
        initImageLoaderOptions();
    }

    @Override
    public int getCount() {
        return mItemList.size();
    }

    @Override
    public Video getItem(int position) {
        return mItemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.cell_video_item, viewGroup, false);
        }
        final Video video = getItem(position);
        // A null entry leaves the view unbound, so a recycled row keeps its previous contents.
        if (video != null) {
            ImageView previewImageView = (ImageView) view.findViewById(R.id.cell_video_preview);
            ImageLoader.getInstance().displayImage(video.getPreviewPictureUrl(), previewImageView, mImageLoaderOptions);
            TextView titleView = (TextView) view.findViewById(R.id.cell_video_title);
            titleView.setText(video.getTitle());
            TextView lengthView = (TextView) view.findViewById(R.id.cell_video_length);
            lengthView.setText(video.getLength());
            TextView viewsNumberView = (TextView) view.findViewById(R.id.cell_video_views);
            viewsNumberView.setText(video.getViews());
            TextView likedNumberView = (TextView) view.findViewById(R.id.cell_video_likes);
            likedNumberView.setText(video.getLikes());
        }
        return view;
    }

    public void updateList(List<Video> videos) {
        this.mItemList = videos;
        notifyDataSetChanged();
    }

    /**
     * A placeholder image is shown while loading and when the URL is empty. Images are cached in
     * memory and on disk, and EXIF orientation is applied.
     */
    private void initImageLoaderOptions() {
        mImageLoaderOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.img_empty_video)
                .showImageOnLoading(R.drawable.img_empty_video)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
    }
}
