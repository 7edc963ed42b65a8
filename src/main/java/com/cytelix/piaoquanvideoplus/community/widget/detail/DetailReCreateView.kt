/*
 * Detail-page re-create entry, shown only for videos whose project has rhythm music. It fills in
 * the music name and spins the default music cover. DetailCoverTarget tints its container from the
 * video cover, and a tap goes through goCreate.
 */
package com.cytelix.piaoquanvideoplus.community.widget.detail

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.bean.VideoBean
import com.cytelix.piaoquanvideoplus.view.widget.rclayout.RCRelativeLayout

/**
 * 详情页 再次创作
 */
class DetailReCreateView : BaseReCreateView {
    override fun setData(videoBean: VideoBean) {
        // A flag of 1 marks rhythm music. A null project or any other flag hides the view and
        // skips all binding, so calling setData again with such a video hides a view that was
        // shown before.
        if (videoBean.produceProjectDataV2 == null || videoBean.produceProjectDataV2?.rhythmMusicFlag != 1) {//1、代表有卡点音乐
            visibility = View.GONE
            return
        }

        //动态获取背景颜色
        Glide.with(context)
            .load(videoBean.coverImg?.coverImgPath)
            .asBitmap()
            .into(DetailCoverTarget(this, 100, 100))

        // Visibility is reset to VISIBLE here because an earlier setData call may have set it to
        // GONE.
        setVisibility(View.VISIBLE)
        findViewById<RCRelativeLayout>(R.id.cv_recreate).setOnClickListener {
            goCreate(videoBean = videoBean)
        }
        // A null project name shows an empty label rather than leaving earlier text.
        findViewById<TextView>(R.id.detail_create_music_text).text =
            videoBean.produceProjectDataV2?.rhythmMusicName ?: ""
        // The rotation restarts on every setData call that reaches this point.
        val loadAnimation = AnimationUtils.loadAnimation(context, R.anim.rotate)
        findViewById<ImageView>(R.id.music_default_cover).startAnimation(loadAnimation)
    }

    override val layoutId: Int
        get() = R.layout.layout_detail_re_create

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

}
