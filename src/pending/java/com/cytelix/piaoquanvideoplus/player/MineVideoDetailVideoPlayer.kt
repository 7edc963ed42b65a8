/*
 * Extends the card player for the user's own video detail screen, using a different layout and
 * adding share-to-WeChat and share-to-Moments buttons. initVideoInfo fills the play count, the
 * user nickname, the title, the rhythm music name and the share counts from mVideoBean and the
 * current user. Its title and nickname views are hidden when they are empty. setMusicInfo is
 * overridden with an empty body, so music info pushed from outside is ignored. Clicks run the
 * parent's handling first and then the share actions.
 */
package com.cytelix.piaoquanvideoplus.player

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.common.shareVideo2Moment
import com.cytelix.piaoquanvideoplus.common.shareVideo2Wechat
import com.cytelix.piaoquanvideoplus.util.Utils
import com.cytelix.piaoquanvideoplus.util.getCurrentUser
import com.cytelix.piaoquanvideoplus.videocreate.view.ScrollTextView

class MineVideoDetailVideoPlayer : CardPointVideoPlayer {

    constructor(context: Context, fullFlag: Boolean?) : super(context, fullFlag)

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    /**
     * The share buttons use this player as their listener, so their clicks reach onClick below.
     */
    override fun initInflate(context: Context) {
        super.initInflate(context)
        findViewById<LinearLayout>(R.id.ll_share_wx).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_share_pyq).setOnClickListener(this)

    }

    override fun getContentLayoutId() = R.layout.layout_mine_video_detail_float_fun
    fun setVideoInfo() {

    }

    /**
     * Takes all values from mVideoBean and getCurrentUser, so it should be called after mVideoBean
     * is set. Missing share counts format as 0.
     */
    fun initVideoInfo() {
        findViewById<TextView>(R.id.tv_player_count).apply {
            text = "${mVideoBean?.playCount}人观看"
        }
        findViewById<TextView>(R.id.tv_player_title).apply {
            text = "@${getCurrentUser()?.nickName}"
        }
        // A null title becomes the text "null" here, but the visibility step below hides the view
        // in that case.
        findViewById<TextView>(R.id.tv_player_content).apply {
            text = mVideoBean?.title.toString()
        }
        findViewById<ScrollTextView>(R.id.card_music_name).apply {
            // A missing name shows an empty field.
            text = mVideoBean?.produceProjectDataV2?.rhythmMusicName ?: ""
        }
        findViewById<TextView>(R.id.tv_share_wx).apply {
            text = Utils.formatCount(mVideoBean?.shareCountFriend ?: 0, "分享好友")
        }
        findViewById<TextView>(R.id.tv_share_pyq).apply {
            text = Utils.formatCount(mVideoBean?.shareCount ?: 0, "分享朋友圈")
        }
        findViewById<TextView>(R.id.tv_player_content).apply {
            visibility = if (mVideoBean?.title.isNullOrEmpty()) View.GONE else View.VISIBLE
        }
        findViewById<TextView>(R.id.tv_player_title).visibility =
            if (getCurrentUser()?.nickName.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * The empty body stops the parent from filling the music name, type, title and icon.
     */
    override fun setMusicInfo(
        musicName: String,
        musicType: String,
        categoryEmj: String,
        title: String?
    ) {

    }

    override fun onClick(v: View?) {
        // The parent's float-content and recreate handling still run for these clicks.
        super.onClick(v)
        if (v == findViewById<LinearLayout>(R.id.ll_share_wx)) {
            mVideoBean?.let { shareVideo2Wechat(it, context, "") }
        }else if (v == findViewById<LinearLayout>(R.id.ll_share_pyq)) {
            mVideoBean?.let { shareVideo2Moment(it, context, "") }
        }

    }
}
