// Stand-in for GSYVideoPlayer's GSYRenderView: puts the video's drawing view (a TextureView, or a SurfaceView when
// GSYVideoType.getRenderType() is SURFACE) into the player's container and reports its Surface to the player.
// The GL effect filter, matrix and renderer are only carried along (kept in fields); the stand-in does no GL rendering.
package com.shuyu.gsyvideoplayer.render;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.shuyu.gsyvideoplayer.render.view.listener.IGSYSurfaceListener;
import com.shuyu.gsyvideoplayer.utils.GSYVideoType;
import com.shuyu.gsyvideoplayer.utils.MeasureHelper;

public class GSYRenderView {

    protected View mShowView;
    protected IGSYSurfaceListener mSurfaceListener;
    protected MeasureHelper.MeasureFormVideoParamsListener mVideoParamsListener;
    protected Object mEffectFilter;
    protected float[] mMatrixGL;
    protected Object mRenderer;
    protected int mMode;

    /** Creates the drawing view and adds it to {@code textureViewContainer}. */
    public void addView(Context context, ViewGroup textureViewContainer, int rotate,
                        IGSYSurfaceListener surfaceListener,
                        MeasureHelper.MeasureFormVideoParamsListener videoParamsListener,
                        Object effectFilter, float[] transform, Object customRender, int renderMode) {
        mSurfaceListener = surfaceListener;
        // Only stored: the plain views here are not measured to the video's aspect ratio, while
        // the library's render views size themselves through MeasureHelper and the show type.
        mVideoParamsListener = videoParamsListener;
        mEffectFilter = effectFilter;
        mMatrixGL = transform;
        mRenderer = customRender;
        mMode = renderMode;
        // Any other render type, including the library's GL surface type, falls back to a plain
        // TextureView here.
        if (GSYVideoType.getRenderType() == GSYVideoType.SURFACE) {
            mShowView = createSurfaceView(context);
        } else {
            mShowView = createTextureView(context);
        }
        mShowView.setRotation(rotate);
        textureViewContainer.addView(mShowView);
    }

    public View getShowView() {
        return mShowView;
    }

    public void requestLayout() {
        if (mShowView != null) {
            mShowView.requestLayout();
        }
    }

    protected View createTextureView(Context context) {
        TextureView textureView = new TextureView(context);
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            private Surface surface;

            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture st, int width, int height) {
                surface = new Surface(st);
                if (mSurfaceListener != null) {
                    mSurfaceListener.onSurfaceAvailable(surface);
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture st, int width, int height) {
                if (mSurfaceListener != null) {
                    mSurfaceListener.onSurfaceSizeChanged(surface, width, height);
                }
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
                Surface old = surface;
                surface = null;
                if (mSurfaceListener != null) {
                    mSurfaceListener.onSurfaceDestroyed(old);
                }
                if (old != null) {
                    old.release();
                }
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture st) {
                if (mSurfaceListener != null && surface != null) {
                    mSurfaceListener.onSurfaceUpdated(surface);
                }
            }
        });
        return textureView;
    }

    protected View createSurfaceView(Context context) {
        SurfaceView surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                if (mSurfaceListener != null) {
                    mSurfaceListener.onSurfaceAvailable(holder.getSurface());
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                if (mSurfaceListener != null) {
                    mSurfaceListener.onSurfaceSizeChanged(holder.getSurface(), width, height);
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                if (mSurfaceListener != null) {
                    mSurfaceListener.onSurfaceDestroyed(holder.getSurface());
                }
            }
        });
        return surfaceView;
    }
}
