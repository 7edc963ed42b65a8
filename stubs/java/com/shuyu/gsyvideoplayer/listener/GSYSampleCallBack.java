// Stand-in for GSYVideoPlayer's GSYSampleCallBack: an all-events callback whose methods do nothing, to override as needed.
package com.shuyu.gsyvideoplayer.listener;

public class GSYSampleCallBack implements GSYVideoAllCallBack {
    @Override
    public void onStartPrepared(String url, Object... objects) {
    }

    @Override
    public void onPrepared(String url, Object... objects) {
    }

    @Override
    public void onAutoComplete(String url, Object... objects) {
    }

    @Override
    public void onComplete(String url, Object... objects) {
    }

    @Override
    public void onPlayError(String url, Object... objects) {
    }
}
