/*
 * Binds music rows in the create screen's music picker. The look of each row depends on the item's
 * itemStatus: select drives the name colour and the wave animation, and status (IDLE, PREPARE,
 * PLAYING, STOP) drives the progress, stop-icon and background visibility. While playing, a long
 * name is narrowed and made to scroll. Exposure events are reported through logReport on every
 * bind and on every bind in the PLAYING state.
 */
package com.cytelix.piaoquanvideoplus.videocreate.adapter

import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.bean.Music
import com.cytelix.piaoquanvideoplus.bean.VideoChooseMusicBean
import com.cytelix.piaoquanvideoplus.imageloader.GlideImageView
import com.cytelix.piaoquanvideoplus.musicvideoplus.report.logReport
import com.cytelix.piaoquanvideoplus.util.LogUtils
import com.cytelix.piaoquanvideoplus.util.adapter.BaseMultiItemExpandAdapter
import com.cytelix.piaoquanvideoplus.util.getDp
import com.cytelix.piaoquanvideoplus.videocreate.mvp.base.IBaseModelEntity
import com.cytelix.piaoquanvideoplus.videocreate.mvp.base.Status
import com.cytelix.piaoquanvideoplus.videocreate.view.ScrollTextView
import com.cytelix.piaoquanvideoplus.view.AudioColumnView
import org.json.JSONObject

/**
 * This is the only item type registered. Rows of any other type render with no binding.
 */
const val MUSIC_ITEM = 0

class AudioMarkContentAdapter(data: MutableList<IBaseModelEntity>?) :
  BaseMultiItemExpandAdapter<IBaseModelEntity, BaseViewHolder>(
    data
  ) {
  private var TAG: String = AudioMarkContentAdapter::class.java.simpleName

  init {
    addItemType(MUSIC_ITEM, R.layout.adapter_audio_mark_content)
  }

  /**
   * convert runs on every rebind, so the exposure reports below fire again each time a row is
   * rebound, not only the first time it appears.
   */
  override fun convert(helper: BaseViewHolder, item: IBaseModelEntity) {
    when (helper.itemViewType) {
      MUSIC_ITEM -> {
        if (item is Music) {
          // Only an explicit false takes the plain-music branch. A null isHotData takes the else
          // branch and is reported with isHotMusic true.
          if (item.isHotData==false) {
            logReport(18,0,JSONObject(mapOf("musicName" to item.musicName, "musicId" to item.musicId)).toString())    //音乐曝光，
          } else {
            logReport(32,0,JSONObject(mapOf("musicName" to item.musicName, "musicId" to item.musicId, "isHotMusic" to true)).toString())    //直接添加音乐曝光
          }
          show(item, helper, item.musicName ?: "", item.coverUrl.orEmpty())
        }
        // These are separate checks. An item that is neither Music nor VideoChooseMusicBean gets
        // no text, cover or state applied.
        if (item is VideoChooseMusicBean) {
          logReport(32,0,JSONObject(mapOf("musicName" to item.musicName, "musicId" to item.musicId, "isHotMusic" to false)).toString())    //直接添加音乐曝光
          show(item, helper, item.musicName ?: "", item.coverUrl ?: "")
        }
      }
    }
  }

  private fun show(item: IBaseModelEntity, helper: BaseViewHolder, txt: String, cover: String) {
    helper.setText(R.id.tv_mark_music_name, txt)
    helper.setTextColorRes(
      R.id.tv_mark_music_name,
      if (item.itemStatus.select) R.color.music_name_text_select else R.color.music_name_text
    )
    // An empty cover URL, which is also what a null cover becomes, shows the bundled default icon
    // instead of loading an image.
    if (cover.isNotEmpty()) {
      helper.getView<GlideImageView>(R.id.mark_music_icon).displayCircleImage(cover)
    } else {
      helper.getView<GlideImageView>(R.id.mark_music_icon)
        .setImageDrawable(context.getDrawable(R.mipmap.music_icon_default))
    }
    configAudioPlay(item, helper)
  }


  private fun configAudioPlay(item: IBaseModelEntity, helper: BaseViewHolder) {
    // The name width is reset to its full value in IDLE and STOP. PREPARE leaves the width and
    // scroll state as the previous bind left them.
    when (item.itemStatus.status) {
      Status.IDLE -> {
        helper.getView<View>(R.id.player_progress).visibility = View.GONE
        configAudioWaveAndUse(
          item,
          helper.getView(R.id.voice_wave_view)
        )
        helper.getView<View>(R.id.select_next_bg).visibility = View.GONE
        helper.getView<ImageView>(R.id.iv_stop).visibility = View.GONE
        setScrollTextViewWidth(helper, false, item)
        helper.getView<ScrollTextView>(R.id.tv_mark_music_name).stopScroll()
      }
      Status.PREPARE -> {
        helper.getView<View>(R.id.player_progress).visibility = View.VISIBLE
        helper.getView<View>(R.id.select_next_bg).visibility = View.VISIBLE
        helper.getView<ImageView>(R.id.iv_stop).visibility = View.GONE
        helper.getView<AudioColumnView>(R.id.voice_wave_view).visibility = View.GONE
      }

      // The PLAYING report uses codes 19 and 33, and the bind report uses 18 and 32. The branch
      // rules match the bind branch, so a null isHotData counts as hot here too.
      Status.PLAYING -> {
        if (item is Music) {
          if (item.isHotData==false) {
            logReport(19,0,JSONObject(mapOf("musicName" to item.musicName, "musicId" to item.musicId)).toString())    //音乐曝光，
          } else {
            logReport(33,0,JSONObject(mapOf("musicName" to item.musicName, "musicId" to item.musicId, "isHotMusic" to true)).toString())    //直接添加音乐曝光
          }
        }else if (item is VideoChooseMusicBean){
          logReport(33,0,JSONObject(mapOf("musicName" to item.musicName, "musicId" to item.musicId, "isHotMusic" to false)).toString())    //直接添加音乐曝光
        }
        helper.getView<View>(R.id.select_next_bg).visibility = View.VISIBLE
        helper.getView<View>(R.id.player_progress).visibility = View.GONE
        helper.getView<ImageView>(R.id.iv_stop).visibility = View.GONE
        configAudioWaveAndUse(
          item,
          helper.getView(R.id.voice_wave_view)
        )
        val scrollTextView = helper.getView<ScrollTextView>(R.id.tv_mark_music_name)
        // The measured text width is compared with the space left once getDp(60) is taken from the
        // play width. For example, a parent wider than getDp(245) gives getDp(206), so any name
        // wider than getDp(146) is narrowed and scrolls.
        val measuredWidth =
          scrollTextView.paint.measureText(scrollTextView.text.toString())
        var mPlayWidth = getDp(140)
        if (item !is VideoChooseMusicBean) {
          // This cast assumes the name view sits directly in a ConstraintLayout.
          val parent = scrollTextView.parent as ConstraintLayout
          mPlayWidth = if (parent.measuredWidth > getDp(245)) {
            getDp(206)
          } else {
            getDp(140)
          }
        } else {
          mPlayWidth = getDp(206)
        }
        // Shorter names keep whatever width the last bind set and do not scroll.
        if (measuredWidth > mPlayWidth - getDp(60)) {
          setScrollTextViewWidth(
            helper,
            true,
            item
          )
          helper.getView<ScrollTextView>(R.id.tv_mark_music_name).startScroll()
          LogUtils.d(
            "configAudioPlay",
            "measureText:$measuredWidth"
                    + " txt:" + scrollTextView.text.toString()
                    + " 剩余width=" + (scrollTextView.measuredWidth - getDp(60))
          )
        }

      }
      Status.STOP -> {
        helper.getView<View>(R.id.player_progress).visibility = View.GONE
        configAudioWaveAndUse(
          item,
          helper.getView(R.id.voice_wave_view)
        )
        helper.getView<View>(R.id.select_next_bg).visibility = View.VISIBLE
        helper.getView<ImageView>(R.id.iv_stop).visibility = View.VISIBLE
        val scrollTextView = helper.getView<ScrollTextView>(R.id.tv_mark_music_name)
        setScrollTextViewWidth(helper, false, item)
        scrollTextView.stopScroll()
      }
    }
  }


  /**
   * Works out the same play width as the PLAYING branch. It then sets the name width to that width
   * minus getDp(60) when isAuto is true, or to the full width otherwise.
   */
  private fun setScrollTextViewWidth(
    helper: BaseViewHolder,
    isAuto: Boolean, item: IBaseModelEntity
  ) {
    val scrollTextView = helper.getView<ScrollTextView>(R.id.tv_mark_music_name)
    var mPlayWidth = getDp(140)
    if (item !is VideoChooseMusicBean) {
      val parent = scrollTextView.parent
      // If the parent is not a ConstraintLayout, non-VideoChooseMusicBean items fall back to
      // getDp(140).
      if (parent is ConstraintLayout) {
        mPlayWidth = if (parent.measuredWidth > getDp(245)) {
          getDp(206)
        } else {
          getDp(140)
        }
      }
    } else {
      mPlayWidth = getDp(206)
    }
    if (isAuto) {
      val layoutParams = scrollTextView.layoutParams
      layoutParams.width = mPlayWidth - getDp(60)
      scrollTextView.layoutParams = layoutParams

    } else {
      val layoutParams = scrollTextView.layoutParams
      layoutParams.width = mPlayWidth
      scrollTextView.layoutParams = layoutParams
    }

  }

  /**
   * Only the select flag decides whether the wave runs, so in IDLE or STOP a selected item still
   * animates.
   */
  private fun configAudioWaveAndUse(item: IBaseModelEntity, voiceWaveView: AudioColumnView) {

    if (item.itemStatus.select) {
      voiceWaveView.visibility = View.VISIBLE
      voiceWaveView.start()
    } else {
      voiceWaveView.visibility = View.GONE
      // stop() is called only when the wave is running, so an idle wave is not stopped twice.
      if (voiceWaveView.isStart) {
        voiceWaveView.stop()
      }
    }
  }

  /**
   * Returns an empty list for null input. Each Music copies only the cover, name and path, so
   * musicId and the other fields keep their Music defaults.
   */
  fun convert(datas: ArrayList<VideoChooseMusicBean>?): ArrayList<IBaseModelEntity> {
    val musics = arrayListOf<IBaseModelEntity>()
    if (datas == null) return musics
    datas.forEach {
      val music = Music().apply {
        coverUrl = it.coverUrl
        musicName = it.musicName
        musicPath = it.musicPath
      }
      musics.add(music)
    }
    return musics

  }
}
