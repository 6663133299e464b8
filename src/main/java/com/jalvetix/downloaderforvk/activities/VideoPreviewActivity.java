/*
 * Plays a video from the "video_url" intent extra in a VideoView with media controls. The progress
 * wheel is hidden and playback starts once the player is prepared, and the activity finishes when
 * playback completes. AndroidAnnotations runs the @AfterInject method before the @AfterViews one,
 * so the URL is set before it is parsed.
 */
package com.jalvetix.downloaderforvk.activities;

import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import com.onillab.vkvideodownloader.R;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_video_preview)
public class VideoPreviewActivity extends AppCompatActivity {

    @ViewById(R.id.videoPreview_videoView)
    VideoView mVideoPreviewView;
    @ViewById(R.id.videoPreview_progressWheel)
    View mProgressWheel;
    String mVideoUrl;

    @AfterInject
    void getUrlFromIntent() {
        mVideoUrl = getIntent().getStringExtra("video_url");
    }

    @AfterViews
    void showVideo() {
        // An exception while setting up the controller or the URI, such as a missing extra, is
        // printed and swallowed; the listeners below are still attached.
        try {
            MediaController mediaController = new MediaController(this);
            mediaController.setAnchorView(mVideoPreviewView);
            Uri video = Uri.parse(mVideoUrl);
            mVideoPreviewView.setMediaController(mediaController);
            mVideoPreviewView.setVideoURI(video);
        } catch (Exception e) {
            e.printStackTrace();
        }

        mVideoPreviewView.requestFocus();
        mVideoPreviewView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mProgressWheel.setVisibility(View.GONE);
                mVideoPreviewView.start();
            }
        });

        mVideoPreviewView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                // Hides the wheel if playback ended before it was cleared, then closes the screen.
                if (mProgressWheel.getVisibility() == View.VISIBLE) {
                    mProgressWheel.setVisibility(View.GONE);
                }
                finish();
            }
        });
    }

}
