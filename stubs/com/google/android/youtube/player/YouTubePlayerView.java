/*
 * Stand-in for com.google.android.youtube.player.YouTubePlayerView (YouTube's Android player SDK is not
 * served): a plain view that takes the video to play and names it; it streams nothing.
 */
package com.google.android.youtube.player;

import android.content.Context;
import android.widget.TextView;

/**
 * A TextView here, while the SDK's YouTubePlayerView is a ViewGroup hosting the player.
 */
public class YouTubePlayerView extends TextView {
    private String videoId;

    public YouTubePlayerView(Context context) {
        super(context);
    }

    /** Starts playing the YouTube video with this id. */
    public void loadVideo(String videoId) {
        this.videoId = videoId;
        setText("YouTube: " + videoId);
    }

    public String getVideoId() {
        return videoId;
    }
}
