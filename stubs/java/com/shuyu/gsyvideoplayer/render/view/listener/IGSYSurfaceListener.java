// Stand-in for GSYVideoPlayer's IGSYSurfaceListener: a render view tells the player about its drawing surface.
package com.shuyu.gsyvideoplayer.render.view.listener;

import android.view.Surface;

public interface IGSYSurfaceListener {
    void onSurfaceAvailable(Surface surface);

    void onSurfaceSizeChanged(Surface surface, int width, int height);

    /** @return true when the surface may be released now */
    boolean onSurfaceDestroyed(Surface surface);

    /** A new frame was drawn on the surface. */
    void onSurfaceUpdated(Surface surface);
}
