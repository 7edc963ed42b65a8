/*
 * A FrameLayout that stacks a TextureView for videos under an ImageView for pictures and shows one
 * media per interval. startPlay turns the cut points into interval bounds; show loads media index
 * % size, then posts a Runnable that moves to the next interval when this one's length has passed.
 * pausePlay records how much of the interval is left and resumePlay schedules just that remainder.
 * The first-frame callback fires once per startPlay. Media players are released when the next
 * media comes up and in release.
 */
package com.cytelix.piaoquanvideoplus.videocreate.media

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.os.SystemClock
import android.util.AttributeSet
import android.view.Gravity
import android.view.Surface
import android.view.TextureView
import android.widget.FrameLayout
import android.widget.ImageView
import com.cytelix.piaoquanvideoplus.videocreate.bean.AlbumMediaItem

/**
 * Previews the clip as it will be cut: material i (in turn) shows for the i-th interval between
 * the start, the cut points and the clip's end (ms) - a picture held, a video played (muted) from
 * its start - then it starts over. Tells the first shown frame and taps.
 */
class CardPointPreviewPlayer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs), TextureView.SurfaceTextureListener {

    interface OnPlayerListener {
        fun onFirstFramePrepared()
        fun onContainerClicked()
    }

    /**
     * Receives the first-frame and tap callbacks on the main thread.
     */
    var onPlayerListener: OnPlayerListener? = null

    private val textureView = TextureView(context)
    private val imageView = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
    private var mediaPlayer: MediaPlayer? = null
    private var surface: Surface? = null
    /**
     * Interval edges in ms: interval i runs from bounds[i] to bounds[i + 1].
     */
    private var bounds = listOf<Long>()
    private var medias = listOf<AlbumMediaItem>()
    private var index = 0
    private var firstFrameTold = false
    private var paused = false
    /**
     * Uptime at which the current interval ends; pausePlay uses it to work out what is left.
     */
    private var nextAt = 0L
    private var remaining = 0L
    /**
     * One shared Runnable, so removeCallbacks can always find and drop the pending step.
     */
    private val next = Runnable { show(index + 1) }

    init {
        addView(textureView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(imageView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        textureView.surfaceTextureListener = this
        // A tap anywhere on the player reaches the listener.
        setOnClickListener { onPlayerListener?.onContainerClicked() }
    }

    /** The largest size of ratio (width / height) that fits width x height, centred. */
    fun adjustPlayerSize(width: Int, height: Int, ratio: Float) {
        // Width-limited when that height fits, else height-limited. In a 1080 x 1000 box with
        // ratio 0.5625, 1080 / 0.5625 = 1920 > 1000, so the width is 562 and the height 562 /
        // 0.5625 = 999.
        val fitWidth = if (width / ratio <= height) width else (height * ratio).toInt()
        layoutParams = layoutParams.apply {
            this.width = fitWidth
            this.height = (fitWidth / ratio).toInt()
            (this as? LayoutParams)?.gravity = Gravity.CENTER
        }
    }

    fun startPlay(pointTimes: List<Long>, medias: List<AlbumMediaItem>, clipDuration: Long) {
        // Points at or outside the clip are dropped and the start and end are added. Points [1500,
        // 3000, 9000] with a 6000 ms clip give [0, 1500, 3000, 6000]: three intervals of 1500,
        // 1500 and 3000 ms.
        this.bounds = (listOf(0L) + pointTimes.filter { it in 1 until clipDuration } + clipDuration).distinct()
        // Needs at least one media; with fewer media than intervals they repeat, so two media over
        // three intervals show 0, 1, 0.
        this.medias = medias
        firstFrameTold = false
        paused = false
        show(0)
    }

    /** Starts over with the music's new round; told on the music player's thread. */
    fun rePlay() {
        // Posted so the views are touched on the main thread; before startPlay there are no bounds
        // and nothing happens.
        post { if (bounds.isNotEmpty()) show(0) }
    }

    private fun show(i: Int) {
        // Drops any pending step, so a manual jump or replay never doubles the timer.
        removeCallbacks(next)
        // Past the last interval it wraps to the first, so the preview loops.
        index = if (i >= bounds.size - 1) 0 else i
        val media = medias[index % medias.size]
        val duration = bounds[index + 1] - bounds[index]
        // Only one media player exists at a time; the previous one is released before the next
        // media loads.
        mediaPlayer?.release()
        mediaPlayer = null
        if (media.isVideo()) {
            imageView.visibility = GONE
            mediaPlayer = MediaPlayer().apply {
                // Muted so only the separately played music is heard.
                setVolume(0f, 0f)
                setOnPreparedListener {
                    // When the player becomes ready during a pause it still reports the first
                    // frame but stays stopped until resumePlay.
                    if (!paused) it.start()
                    firstFrame()
                }
                try {
                    setDataSource(media.getPath())
                    // Before the texture is ready the surface is null; onSurfaceTextureAvailable
                    // attaches it later.
                    surface?.let { setSurface(it) }
                    prepareAsync()
                } catch (e: Exception) {
                    // A source that cannot be opened still reports the first frame, so waiting
                    // listeners are released.
                    post { firstFrame() }
                }
            }
        } else {
            // The visible picture covers the TextureView below it.
            imageView.visibility = VISIBLE
            imageView.setImageBitmap(BitmapFactory.decodeFile(media.getPath()))
            // Told once drawn, as a video's first frame is: after this call returns.
            post { firstFrame() }
        }
        // A full interval's length; pausePlay may later shrink it to what is left.
        remaining = duration
        if (!paused) schedule()
    }

    private fun schedule() {
        // Remembers the end time so a pause can measure the rest. Scheduled at uptime 10000 with
        // 3000 ms gives 13000; a pause at 11200 leaves 1800.
        nextAt = SystemClock.uptimeMillis() + remaining
        postDelayed(next, remaining)
    }

    private fun firstFrame() {
        // The flag is reset only by startPlay, so repeated rounds and media changes do not report
        // again.
        if (!firstFrameTold) {
            firstFrameTold = true
            onPlayerListener?.onFirstFramePrepared()
        }
    }

    fun pausePlay() {
        // Repeated calls change nothing, so the remaining time is not measured twice.
        if (paused) return
        paused = true
        removeCallbacks(next)
        // Zero if the step was already due.
        remaining = (nextAt - SystemClock.uptimeMillis()).coerceAtLeast(0)
        // runCatching covers a player in a state where isPlaying or pause throws.
        runCatching { mediaPlayer?.takeIf { it.isPlaying }?.pause() }
    }

    fun resumePlay() {
        if (!paused) return
        paused = false
        // A player still preparing may fail here; its prepared listener starts it instead, since
        // paused is now false.
        runCatching { mediaPlayer?.start() }
        // Without bounds startPlay has not run, and there is nothing to schedule.
        if (bounds.isNotEmpty()) schedule()
    }

    fun release() {
        // Stops the loop and frees the player; the views and surface stay until the texture is
        // destroyed.
        removeCallbacks(next)
        mediaPlayer?.release()
        mediaPlayer = null
    }

    override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
        // A player created before the texture existed gets the surface here.
        surface = Surface(texture)
        mediaPlayer?.setSurface(surface)
    }

    override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {}

    override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
        mediaPlayer?.setSurface(null)
        surface?.release()
        surface = null
        // Returning true lets the TextureView release the SurfaceTexture after this surface has
        // been detached and released.
        return true
    }

    override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {}
}
