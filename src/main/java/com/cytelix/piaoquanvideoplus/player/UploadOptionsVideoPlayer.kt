package com.cytelix.piaoquanvideoplus.player

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.cytelix.piaoquanvideoplus.R
import com.shuyu.gsyvideoplayer.utils.CommonUtil
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer

/**
 * Plays a video of the phone before it is published or edited: its cover until the first frame,
 * and its length.
 */
class UploadOptionsVideoPlayer : StandardGSYVideoPlayer {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    override fun getLayoutId() = R.layout.video_layout_upload_options

    /**
     * Both overloads fill the same cover view. Glide loads asynchronously, so the picture can
     * appear after this returns.
     */
    fun setCover(uri: Uri) {
        Glide.with(context).load(uri).into(findViewById<ImageView>(R.id.upload_player_cover))
    }

    fun setCover(path: String) {
        Glide.with(context).load(path).into(findViewById<ImageView>(R.id.upload_player_cover))
    }

    /** duration in ms. */
    fun setVideoDuration(duration: Long) {
        // The length must stay under Int.MAX_VALUE ms, about 24.8 days, to come through toInt
        // unchanged.
        findViewById<TextView>(R.id.upload_player_duration).text = CommonUtil.stringForTime(duration.toInt())
    }
}
