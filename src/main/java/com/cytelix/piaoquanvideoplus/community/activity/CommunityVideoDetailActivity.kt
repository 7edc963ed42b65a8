package com.cytelix.piaoquanvideoplus.community.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.base.BaseActivity
import com.cytelix.piaoquanvideoplus.bean.VideoBean
import com.shuyu.gsyvideoplayer.GSYVideoManager
import com.shuyu.gsyvideoplayer.builder.GSYVideoOptionBuilder
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer

/**
 * The video page: plays the video with its title and author.
 */
class CommunityVideoDetailActivity : BaseActivity() {
    companion object {
        fun launchActivity(context: Context, videoBean: VideoBean) {
            context.startActivity(Intent(context, CommunityVideoDetailActivity::class.java).putExtra("videoBean", videoBean))
        }
    }

    override fun getLayoutId() = R.layout.activity_community_video_detail

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val videoBean = intent.getSerializableExtra("videoBean") as? VideoBean ?: return finish()
        findViewById<TextView>(R.id.detail_title).text = videoBean.title
        findViewById<TextView>(R.id.detail_nick).text = videoBean.user?.nickName
        val player = findViewById<StandardGSYVideoPlayer>(R.id.detail_player)
        GSYVideoOptionBuilder().setUrl(videoBean.videoPath).setLooping(true).setCacheWithPlay(false).build(player)
        player.startPlayLogic()
    }

    override fun onPause() {
        super.onPause()
        GSYVideoManager.onPause()
    }

    override fun onResume() {
        super.onResume()
        GSYVideoManager.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()
        GSYVideoManager.releaseAllVideos()
    }
}
