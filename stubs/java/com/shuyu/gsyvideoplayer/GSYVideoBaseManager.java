// Stand-in for GSYVideoPlayer's GSYVideoBaseManager: owns one android.media.MediaPlayer and forwards its events to
// the current player view (GSYMediaPlayerListener). Everything runs on the main looper. No proxy cache: urls are
// handed to MediaPlayer as they are. Subclass it for a manager per tag (e.g. muted grid previews).
package com.shuyu.gsyvideoplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.shuyu.gsyvideoplayer.listener.GSYMediaPlayerListener;
import com.shuyu.gsyvideoplayer.video.base.GSYVideoViewBridge;

import java.util.Map;

public class GSYVideoBaseManager implements GSYVideoViewBridge {

    protected Context context;
    protected MediaPlayer mediaPlayer;
    protected boolean prepared;
    protected boolean needMute;
    protected Surface surface;
    protected GSYMediaPlayerListener listener;
    protected String playTag = "";
    protected int playPosition = -22;
    protected int currentVideoWidth;
    protected int currentVideoHeight;

    public GSYVideoBaseManager() {
    }

    public void initContext(Context context) {
        if (context != null) {
            this.context = context.getApplicationContext();
        }
    }

    public void setNeedMute(boolean needMute) {
        this.needMute = needMute;
        if (mediaPlayer != null && prepared) {
            float v = needMute ? 0f : 1f;
            mediaPlayer.setVolume(v, v);
        }
    }

    public boolean isNeedMute() {
        return needMute;
    }

    /** The media player in use, or null. */
    public MediaPlayer getPlayer() {
        return mediaPlayer;
    }

    @Override
    public GSYMediaPlayerListener listener() {
        return listener;
    }

    @Override
    public void setListener(GSYMediaPlayerListener listener) {
        this.listener = listener;
    }

    @Override
    public String getPlayTag() {
        return playTag;
    }

    @Override
    public void setPlayTag(String playTag) {
        this.playTag = playTag;
    }

    @Override
    public int getPlayPosition() {
        return playPosition;
    }

    @Override
    public void setPlayPosition(int playPosition) {
        this.playPosition = playPosition;
    }

    /**
     * Runs on the calling thread and calls prepareAsync directly, while the library's manager
     * hands prepare to its own handler thread and player kernel, IJK by default.
     */
    @Override
    public void prepare(String url, Map<String, String> header, boolean looping) {
        releaseMediaPlayer();
        final MediaPlayer mp = new MediaPlayer();
        mediaPlayer = mp;
        mp.setOnPreparedListener(p -> {
            if (p != mediaPlayer) return;
            prepared = true;
            if (needMute) p.setVolume(0f, 0f);
            if (listener != null) listener.onPrepared();
        });
        mp.setOnCompletionListener(p -> {
            if (p == mediaPlayer && listener != null) listener.onAutoCompletion();
        });
        mp.setOnErrorListener((p, what, extra) -> {
            if (p == mediaPlayer && listener != null) listener.onError(what, extra);
            return true;
        });
        mp.setOnInfoListener((p, what, extra) -> {
            if (p == mediaPlayer && listener != null) listener.onInfo(what, extra);
            return false;
        });
        mp.setOnBufferingUpdateListener((p, percent) -> {
            if (p == mediaPlayer && listener != null) listener.onBufferingUpdate(percent);
        });
        mp.setOnSeekCompleteListener(p -> {
            if (p == mediaPlayer && listener != null) listener.onSeekComplete();
        });
        mp.setOnVideoSizeChangedListener((p, width, height) -> {
            if (p != mediaPlayer) return;
            currentVideoWidth = width;
            currentVideoHeight = height;
            if (listener != null) listener.onVideoSizeChanged();
        });
        try {
            boolean needsContext = url != null && (url.startsWith("content:") || url.startsWith("android.resource:")
                    || (header != null && !header.isEmpty()));
            if (needsContext && context != null) {
                mp.setDataSource(context, Uri.parse(url), header);
            } else if (url != null && url.startsWith("file:")) {
                // A file url plays the file at the path after "file:", as a file system opens it.
                mp.setDataSource(new java.io.File(url.substring(5)).getPath());
            } else {
                mp.setDataSource(url);
            }
            mp.setLooping(looping);
            if (surface != null) mp.setSurface(surface);
            mp.prepareAsync();
        } catch (Exception e) {
            // Reported like a player error, after the caller has finished starting.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (mp == mediaPlayer && listener != null) {
                    listener.onError(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
                }
            });
        }
    }

    @Override
    public void releaseMediaPlayer() {
        MediaPlayer mp = mediaPlayer;
        mediaPlayer = null;
        prepared = false;
        currentVideoWidth = 0;
        currentVideoHeight = 0;
        if (mp != null) {
            try {
                mp.release();
            } catch (RuntimeException ignored) {
            }
        }
    }

    @Override
    public void setDisplay(Surface surface) {
        this.surface = surface;
        if (mediaPlayer != null) {
            try {
                mediaPlayer.setSurface(surface);
            } catch (RuntimeException ignored) {
            }
        }
    }

    @Override
    public void releaseSurface(Surface surface) {
        if (surface != null && this.surface == surface) {
            setDisplay(null);
        }
    }

    @Override
    public void start() {
        if (mediaPlayer != null && prepared) mediaPlayer.start();
    }

    @Override
    public void pause() {
        if (mediaPlayer != null && prepared && mediaPlayer.isPlaying()) mediaPlayer.pause();
    }

    @Override
    public void seekTo(long time) {
        if (mediaPlayer != null && prepared) mediaPlayer.seekTo((int) time);
    }

    @Override
    public long getCurrentPosition() {
        return mediaPlayer != null && prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public long getDuration() {
        return mediaPlayer != null && prepared ? mediaPlayer.getDuration() : 0;
    }

    @Override
    public boolean isPlaying() {
        return mediaPlayer != null && prepared && mediaPlayer.isPlaying();
    }

    @Override
    public int getCurrentVideoWidth() {
        return currentVideoWidth;
    }

    @Override
    public int getCurrentVideoHeight() {
        return currentVideoHeight;
    }
}
