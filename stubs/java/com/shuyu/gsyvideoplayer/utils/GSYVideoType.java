// Stand-in for GSYVideoPlayer's GSYVideoType: process-wide render kind and show (scale) type settings.
// The stand-in renders TEXTURE (TextureView) or SURFACE (SurfaceView); the show type is kept but not applied.
package com.shuyu.gsyvideoplayer.utils;

public class GSYVideoType {
    public static final int TEXTURE = 0;
    public static final int SURFACE = 1;

    private static int sRenderType = TEXTURE;
    private static int sShowType = 0;

    public static int getRenderType() {
        return sRenderType;
    }

    public static void setRenderType(int renderType) {
        sRenderType = renderType;
    }

    public static int getShowType() {
        return sShowType;
    }

    public static void setShowType(int showType) {
        sShowType = showType;
    }
}
