package com.bralezo.ecommerce.affiliates;

import android.content.Context;
import android.net.Uri;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.VideoView;

/**
 * Plays a lesson video in place of its poster. It stays hidden until ShowVideo, then shows a
 * VideoView (LAYOUT_VIDEO_PLAYER) on the video's URL, made from its id under the media base of the
 * lesson images.
 */
public class VideoPlayer extends FrameLayout {

    private static final String VIDEO_URL = "http://media.example/videos/";

    private View poster;
    private VideoView videoView = null;

    public VideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(View.GONE);
    }

    /**
     * The poster whose place the video takes: ShowVideo gives this view the poster's size and
     * hides the poster.
     */
    public void SetBounds(View view) {
        poster = view;
    }

    /**
     * The VideoView plays inside this view, so it needs no fragment of the caller's.
     */
    public void SetFragmentManager(FragmentManager fm) {
    }

    public void ShowVideo(String id) {
        if (videoView == null) {
            LayoutInflater.from(getContext()).inflate(Constants.LAYOUT_VIDEO_PLAYER, this, true);
            videoView = (VideoView) findViewById(R.id.video_view);
        }

        String url = VIDEO_URL + id + ".mp4";
        Log.Debug("ShowVideo: " + url);

        // Before its first layout the poster has no size yet, and the layout's own size stays.
        if (poster.getWidth() > 0 && poster.getHeight() > 0) {
            ViewGroup.LayoutParams params = getLayoutParams();
            params.width = poster.getWidth();
            params.height = poster.getHeight();
            setLayoutParams(params);
        }
        // Hidden but still laid out, so the screen keeps its place for the video.
        poster.setVisibility(View.INVISIBLE);
        setVisibility(View.VISIBLE);
        videoView.setVideoURI(Uri.parse(url));
        videoView.start();
    }
}
