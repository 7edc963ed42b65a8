/*
 * Shared base for the re-create widgets: a FrameLayout that inflates its subclass's layout when
 * built and turns a tap into a fetch of the project's rhythm music. The fetched music is handed to
 * the card-point video flow. Subclasses fill the view in setData and call goCreate from a click
 * handler. goCreate checks the network and login, then calls requestCardData, which fetches the
 * music and starts creation from the hosting activity.
 */
package com.cytelix.piaoquanvideoplus.community.widget.detail

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout

import androidx.fragment.app.FragmentActivity

import com.cytelix.module.common.NetworkUtil
import com.cytelix.module.http.http.BaseResponseSubscriber
import com.cytelix.module.http.http.RxManager
import com.cytelix.piaoquanvideoplus.activity.upload.VideoPublishActivity
import com.cytelix.piaoquanvideoplus.album.matisse.doCardPointVideo
import com.cytelix.piaoquanvideoplus.api.CreateService
import com.cytelix.piaoquanvideoplus.bean.RtythmMusicData
import com.cytelix.piaoquanvideoplus.bean.VideoBean
import com.cytelix.piaoquanvideoplus.common.NotNetToast
import com.cytelix.piaoquanvideoplus.common.videoActionReport
import com.cytelix.piaoquanvideoplus.community.bean.TopicInfo
import com.cytelix.piaoquanvideoplus.util.doAfterLogin
import com.cytelix.piaoquanvideoplus.util.ToastUtil
import com.shuyu.gsyvideoplayer.utils.CommonUtil

/**
 * 再次创作
 */
abstract class BaseReCreateView : FrameLayout {

    /**
     * This runs during FrameLayout construction, before any subclass property initializer or
     * constructor body. A layoutId override must therefore need no subclass state; both shown
     * overrides return a constant resource.
     */
    init {
        LayoutInflater.from(context).inflate(this.layoutId, this)
    }

    abstract fun setData(videoBean: VideoBean)
    abstract val layoutId: Int

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )


    /**
     * The action is reported before any check, so it is logged even when offline or logged out. A
     * missing produceProjectDataV2 or projectId becomes an empty string, which requestCardData
     * rejects with a toast.
     */
    fun goCreate(videoBean: VideoBean) {
        videoActionReport(videoBean, "videoReproduce")
        if (NetworkUtil.isConnected(context)) {
            doAfterLogin(context) {
                requestCardData(
                    videoBean.produceProjectDataV2?.projectId ?: "",
                    videoBean.produceProjectDataV2?.rhythmMode,
                    videoBean.topicInfo
                )
            }
        } else {
            NotNetToast()
        }
    }

    private fun requestCardData(projectId: String, rhythmMode: Int?, topicInfo: TopicInfo?) {
        if (!NetworkUtil.isConnected(context)) {
            ToastUtil.showXMToast("请检查网络连接!")
            return
        }
        if (TextUtils.isEmpty(projectId)) {
            ToastUtil.showXMToast("没有查询到音乐")
            return
        }
        RxManager().add(CreateService.instance.getProjectRhythmMusicInfo(projectId)
            .subscribe(object : BaseResponseSubscriber<RtythmMusicData>() {
                override fun responseOnNext(rtythmMusicData: RtythmMusicData) {
                    rtythmMusicData.projectId = projectId
                    val activity = CommonUtil.scanForActivity(context)
                    // Only a FragmentActivity host continues; any other context ends the success
                    // path silently. The topic is stored in the static
                    // VideoPublishActivity.reCreateTopicInfo as well as passed to
                    // doCardPointVideo.
                    if (activity is FragmentActivity) {
                        rtythmMusicData.rhythmMode = rhythmMode
                        VideoPublishActivity.reCreateTopicInfo = topicInfo
                        doCardPointVideo(activity, rtythmMusicData, topicInfo = topicInfo)
                    }
                }

                override fun responseOnError(message: String) {
                    super.responseOnError(message)
                    ToastUtil.showXMToast("获取同款音乐失败")
                }
            })
        )
    }
}
