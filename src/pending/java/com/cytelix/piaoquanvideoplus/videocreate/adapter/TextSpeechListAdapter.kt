/*
 * Binds each voice choice in a speech list row. The name, selection mask and colour, quality
 * badge, avatar and favourite icon all come from the item. A loading spinner or a playing wave is
 * shown according to the item's state.
 */
package com.cytelix.piaoquanvideoplus.videocreate.adapter

import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.cytelix.community.R as CommunityR
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.imageloader.ImageLoader
import com.cytelix.piaoquanvideoplus.videocreate.TextSpeech
import com.cytelix.piaoquanvideoplus.videocreate.view.VoiceLoadingView
import com.cytelix.piaoquanvideoplus.videocreate.view.VoiceWaveView

class TextSpeechListAdapter constructor(layoutResId: Int, data: MutableList<TextSpeech>) :
    BaseQuickAdapter<TextSpeech, BaseViewHolder>(layoutResId, data) {

    override fun convert(helper: BaseViewHolder, item: TextSpeech) {

        // Favourite voices show their saved favourite name instead of the voice's own name.
        helper.setText(R.id.speech_name_text, if (item.isFavoriteVoice) item.favoriteName else item.voiceData.name)

        helper.setGone(R.id.voice_selected_mask_view, !item.selected)

        helper.setTextColorRes(R.id.speech_name_text, if (item.selected) R.color.follow_red else R.color.c_e4e4e4)
        val voiceWaveView = helper.getView<VoiceWaveView>(CommunityR.id.voice_wave_view)
        // Both animated views are hidden, and the wave is stopped, before the state checks. A
        // reused row therefore drops any animation left from the item it showed before.
        voiceWaveView.visibility = View.GONE
        voiceWaveView.stop()


        val voiceLoadingView = helper.getView<VoiceLoadingView>(CommunityR.id.voice_loading_view)
        voiceLoadingView.visibility = View.GONE

        // A quality flag of 0 hides the badge; any other value shows it.
        if (item.voiceData.qualityFlag == 0) {
            helper.setGone(R.id.high_flag_image, true)
        } else {
            helper.setGone(R.id.high_flag_image, false)
        }

        ImageLoader.getInstance().displayImage(item.voiceData.avatarUrl, helper.getView(R.id.speech_avatar))

        // Loading takes priority: a row that is both loading and playing shows only the spinner.
        if (item.loading) {
            voiceLoadingView.visibility = View.VISIBLE
            voiceLoadingView.startLoading()
        } else {
            if (item.playing) {
                voiceWaveView.visibility = View.VISIBLE
                // Wave bars are added only when the view has none, so binding the same row again
                // does not stack another five bars.
                if (voiceWaveView.getBodyWaveList().isEmpty()) {
                    voiceWaveView.addBody(10)
                    voiceWaveView.addBody(20)
                    voiceWaveView.addBody(40)
                    voiceWaveView.addBody(20)
                    voiceWaveView.addBody(10)
                }

                voiceWaveView.start()
            }
        }

        helper.setGone(R.id.voice_favorite_image, !item.isFavoriteVoice)
    }

}
