// Stand-in for GSYVideoPlayer's GSYVideoViewBridge: what a player view asks of the manager that owns the media player.
package com.shuyu.gsyvideoplayer.video.base;

import android.view.Surface;

import com.shuyu.gsyvideoplayer.listener.GSYMediaPlayerListener;

import java.util.Map;

public interface GSYVideoViewBridge {
    /** The player view that currently receives this manager's events, or null. */
    GSYMediaPlayerListener listener();

    void setListener(GSYMediaPlayerListener listener);

    String getPlayTag();

    void setPlayTag(String playTag);

    int getPlayPosition();

    void setPlayPosition(int playPosition);

    /** Drops any previous media player and prepares a new one for {@code url} (asynchronously). */
    void prepare(String url, Map<String, String> header, boolean looping);

    void releaseMediaPlayer();

    /** The surface the video is drawn on; null detaches it. */
    void setDisplay(Surface surface);

    /** Detaches {@code surface} if it is the one in use. */
    void releaseSurface(Surface surface);

    void start();

    void pause();

    void seekTo(long time);

    long getCurrentPosition();

    long getDuration();

    boolean isPlaying();

    int getCurrentVideoWidth();

    int getCurrentVideoHeight();
}
