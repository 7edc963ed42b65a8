/*
 * Handles the result of the background-music picker. When a music bean comes back, it is stored on
 * the activity, the BGM data is reloaded and the tip text is updated. The first time this happens
 * with content present, a one-off "preview all" guide bubble is attached. Any other result resets
 * the music cover and the tip to the default label.
 */
package com.cytelix.piaoquanvideoplus.videocreate.activity

import android.content.Intent
import android.widget.ImageView
import android.widget.TextView
import com.cytelix.module.common.PrefUtils
import com.cytelix.piaoquanvideoplus.Constants
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.activity.manage.OnResultListener
import com.cytelix.piaoquanvideoplus.util.LogUtils
import com.cytelix.piaoquanvideoplus.videocreate.bean.BgMusicBean
import com.cytelix.piaoquanvideoplus.videocreate.view.bubble.CreateGuideHelper

class OpenChooseMusicResultListener(val activity: VideoCreateActivity) :
    OnResultListener<Intent?> {

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        t: Intent?
    ) {
        // Three things must all hold: the result code must match, the intent must be non-null and
        // it must carry a BG_MUSIC_BEAN extra. Otherwise the reset branch below runs.
        if (resultCode == Constants.RESULT_BG_MUSIC_UI && t != null &&
            t.getParcelableExtra<BgMusicBean?>(Constants.BG_MUSIC_BEAN) != null
        ) {
            activity.mBgMusicBean = t.getParcelableExtra(Constants.BG_MUSIC_BEAN)
            // The bean is assigned before initBgmData(true) runs, so the reload sees the newly
            // chosen music.
            activity.initBgmData(true)
            LogUtils.d(activity.TAG, "选择的背景音乐 info:${activity.mBgMusicBean}")
            // A bean with a null musicName still shows the default "添加音乐" label.
            activity.updateBgmTip(activity.mBgMusicBean?.musicName ?: "添加音乐")

            // The guide is shown at most once per install. It needs both existing content and an
            // unset PREVIEW_ALL_TIPS flag.
            if (activity.hasContents() && !PrefUtils.getBoolean(
                    activity,
                    "PREVIEW_ALL_TIPS",
                    false
                )
            ) {
                val btnPreview =
                    activity.findViewById<TextView>(R.id.button_preview_all)
                CreateGuideHelper.attach(
                    btnPreview,
                    activity.window.decorView,
                    R.mipmap.create_tips_preview_all,
                    CreateGuideHelper.Companion.Direction.Bottom,
                    PreviewAllTipAction(this)
                )

                // The flag is written right after the bubble is attached, so later picks skip the
                // guide.
                PrefUtils.putBoolean(activity, "PREVIEW_ALL_TIPS", true)
            }
        } else {
            //取消选择
            activity.findViewById<ImageView>(R.id.iv_cover)
                .setImageResource(R.mipmap.icon_music_choose)
            // This branch covers cancellation, a different result code and a missing bean, and it
            // leaves mBgMusicBean unchanged.
            activity.updateBgmTip("添加音乐")
        }
    }
}
