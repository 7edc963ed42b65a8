// Stand-in for GSYVideoPlayer's all-events callback: the playback events the stand-in player reports to the app.
// Each gets the original url and then (title, player view).
package com.shuyu.gsyvideoplayer.listener;

/**
 * Only these five events are declared; the library's interface has many more, such as click and
 * fullscreen events.
 */
public interface GSYVideoAllCallBack {
    void onStartPrepared(String url, Object... objects);

    void onPrepared(String url, Object... objects);

    void onAutoComplete(String url, Object... objects);

    /** Playback was stopped from outside (another player took over, or a release). */
    void onComplete(String url, Object... objects);

    void onPlayError(String url, Object... objects);
}
