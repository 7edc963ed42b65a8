// Stand-in for GSYVideoPlayer's GSYMediaPlayerListener: the events a video manager sends to the player view it plays for.
package com.shuyu.gsyvideoplayer.listener;

public interface GSYMediaPlayerListener {
    void onPrepared();

    /** Playback reached the end of the media by itself. */
    void onAutoCompletion();

    /** Playback is being stopped from outside (another player takes over, or a release). */
    void onCompletion();

    void onBufferingUpdate(int percent);

    void onSeekComplete();

    void onError(int what, int extra);

    void onInfo(int what, int extra);

    void onVideoSizeChanged();

    void onVideoPause();

    void onVideoResume();
}
