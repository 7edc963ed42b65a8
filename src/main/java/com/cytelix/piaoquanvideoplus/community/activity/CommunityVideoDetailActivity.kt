package com.cytelix.piaoquanvideoplus.community.activity

import com.cytelix.piaoquanvideoplus.community.widget.detail.DetailReCreateView
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.base.BaseActivity
import com.cytelix.piaoquanvideoplus.bean.VideoBean
import com.cytelix.piaoquanvideoplus.player.CommunityVideoPlayer

/**
 * The video page: plays the video through the player, with its title and author.
 */
class CommunityVideoDetailActivity : BaseActivity() {
    companion object {
        fun launchActivity(context: Context, videoBean: VideoBean) {
            context.startActivity(Intent(context, CommunityVideoDetailActivity::class.java).putExtra("videoBean", videoBean))
        }
    }

    private lateinit var player: CommunityVideoPlayer

    override fun getLayoutId() = R.layout.activity_community_video_detail

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val videoBean = intent.getSerializableExtra("videoBean") as? VideoBean ?: return finish()
        findViewById<TextView>(R.id.detail_title).text = videoBean.title
        findViewById<TextView>(R.id.detail_nick).text = videoBean.user?.nickName
        player = findViewById(R.id.detail_player)
        player.setVideoBean(videoBean)
        findViewById<DetailReCreateView>(R.id.detail_recreate).setData(videoBean)
        player.setPlayerView(videoBean.videoPath, TAG, 0, videoBean.realWidth, videoBean.realHeight)
        // The page plays the video over and over.
        player.setPlayCompleteCallback { player.startPlayer() }
    }

    /** The first resume starts the video; later ones go on where pause left it. */
    override fun onResume() {
        super.onResume()
        if (::player.isInitialized) player.resume()
    }

    override fun onPause() {
        super.onPause()
        if (::player.isInitialized) player.pause()
    }

    override fun onDestroy() {
        super.onDestroy()
        if (::player.isInitialized) player.release()
    }
}
