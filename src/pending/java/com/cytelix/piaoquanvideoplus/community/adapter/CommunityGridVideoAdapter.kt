/*
 * Binds a two-type grid of videos: videos that are already published, and uploads still in
 * progress. For a published video it shows the cover, play count, duration and topic title. For
 * the user's own videos it also shows a status row whose message and button depend on the video's
 * audit, transcode and processing state, and then on its topic's state. An upload item looks up
 * its info by upload id and fills the same views from it.
 */
package com.cytelix.piaoquanvideoplus.community.adapter

import android.view.View
import android.widget.TextView

import com.chad.library.adapter.base.entity.MultiItemEntity
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.adapter.UploadItem
import com.cytelix.piaoquanvideoplus.bean.VideoBean
import com.cytelix.piaoquanvideoplus.common.VideoProcessActionEvent
import com.cytelix.piaoquanvideoplus.common.upload.VideoUploadManager
import com.cytelix.piaoquanvideoplus.community.bean.buildTopicText
import com.cytelix.piaoquanvideoplus.imageloader.libin.com.images.loader.ImageLoader
import com.cytelix.piaoquanvideoplus.util.Utils
import com.cytelix.piaoquanvideoplus.util.adapter.BaseMultiItemExpandAdapter
import com.cytelix.piaoquanvideoplus.view.widget.upload.VideoUploadGridView
import com.shuyu.gsyvideoplayer.utils.CommonUtil

class CommunityGridVideoAdapter(
    data: MutableList<MultiItemEntity>,
    private val isSelfVideo: Boolean = false,
) : BaseMultiItemExpandAdapter<MultiItemEntity, BaseViewHolder>(data), LoadMoreModule {

    init {
        // Each item type is mapped to its layout; convert branches on the same two codes through
        // holder.itemViewType.
        addItemType(TYPE_VIDEO, R.layout.layout_community_item_user_video_grid)
        addItemType(TYPE_UPLOAD_VIDEO, R.layout.layout_community_item_user_video_grid_upload)
    }

    override fun convert(holder: BaseViewHolder, item: MultiItemEntity) {
        when (holder.itemViewType) {
            TYPE_VIDEO -> {
                // An item whose type is TYPE_VIDEO but which is not a VideoBean throws
                // ClassCastException here.
                item as VideoBean
                ImageLoader.with(context).url(item.coverImg?.coverImgPath).into(holder.getView(R.id.community_grid_video_cover))
                holder.setText(R.id.community_grid_video_play_count_text, Utils.formatCount(item.getPlayCount()))
                // getTotalTime is multiplied by 1000 before formatting, so 75 becomes 75000.
                holder.setText(R.id.community_grid_video_duration_text, CommonUtil.stringForTime((item.getTotalTime() * 1000)))

                // With goneIfEmpty false, the title view stays visible even with no topic or
                // title. With checkTopicStatus true, the topic opens only when it is available.
                buildTopicText(
                    context, item.topicInfo, item.title, holder.getView(R.id.community_grid_video_title_text),
                    R.drawable.ic_community_topic_12_blue, false, true
                )
                // A new listener is set on each bind, replacing the one left on a recycled view.
                holder.getView<View>(R.id.community_grid_video_container).setOnClickListener(VideoClickListener(holder, item))
                // For other users' videos, both the more button and the status row are hidden, and
                // the rest of this block is skipped.
                holder.setGone(R.id.community_grid_video_more, !isSelfVideo)
                holder.setGone(R.id.item_video_grid_reason_container, !isSelfVideo)
                if (isSelfVideo) {
                    // When several flags are set, audit failure wins over transcode failure, which
                    // wins over processing.
                    if (item.isAuditFail || item.isProcessingStatus || item.isTranscodeFail) {
                        holder.setGone(R.id.item_video_grid_reason_container, false)
                        if (item.isAuditFail) {
                            // A video that must be deleted gets a fixed message and event code 2.
                            // Otherwise it shows the audit reason with code 1.
                            holder.setText(R.id.item_video_grid_reason_text, if (item.isVideoNeedDelete) "视频违反相关法规" else item.getAuditReason())
                            holder.setText(R.id.item_video_grid_reason_do, if (item.isVideoNeedDelete) "删除视频" else "修改信息")
                            holder.getView<View>(R.id.item_video_grid_reason_do).setOnClickListener(
                                AuditFailClickListener(VideoProcessActionEvent(item, if (item.isVideoNeedDelete) 2 else 1))
                            )
                        } else if (item.isTranscodeFail) {
                            holder.setText(R.id.item_video_grid_reason_text, "视频转码失败")
                            holder.setText(R.id.item_video_grid_reason_do, "重新上传")
                            // In this method, 2 always goes with the "删除视频" button and 3 with
                            // "刷新"; 4 is used only here.
                            holder.getView<View>(R.id.item_video_grid_reason_do).setOnClickListener(TranscodeFailClickListener(VideoProcessActionEvent(item, 4)))

                        } else if (item.isProcessingStatus) {
                            holder.setText(R.id.item_video_grid_reason_text, "加紧制作中")
                            holder.setText(R.id.item_video_grid_reason_do, "刷新")
                            holder.getView<View>(R.id.item_video_grid_reason_do).setOnClickListener(ProcessingClickListener(VideoProcessActionEvent(item, 3)))
                        }
                    } else {
                        // The row starts hidden and is shown again only for a topic that is
                        // processing or failed its audit. A topic that is none of available,
                        // processing or audit-failed leaves the row hidden.
                        holder.setGone(R.id.item_video_grid_reason_container, true)
                        if (item.topicInfo != null && item.topicInfo!!.isAvailable) {
                            holder.setGone(R.id.item_video_grid_reason_container, true)
                        } else if (item.topicInfo != null) {
                            if (item.topicInfo!!.isProcessingStatus) {
                                holder.setGone(R.id.item_video_grid_reason_container, false)
                                holder.setText(R.id.item_video_grid_reason_text, "加紧制作中")
                                holder.setText(R.id.item_video_grid_reason_do, "刷新")
                                holder.getView<View>(R.id.item_video_grid_reason_do).setOnClickListener(
                                    TopicProcessingClickListener(VideoProcessActionEvent(item, 3))
                                )
                            } else if (item.topicInfo!!.isAuditFail) {
                                holder.setGone(R.id.item_video_grid_reason_container, false)
                                holder.setText(R.id.item_video_grid_reason_text, "话题审核不通过")
                                holder.setText(R.id.item_video_grid_reason_do, "删除视频")
                                holder.getView<View>(R.id.item_video_grid_reason_do).setOnClickListener(TopicAuditFailClickListener(VideoProcessActionEvent(item, 2)))
                            }
                        } else {
                            holder.setGone(R.id.item_video_grid_reason_container, true)
                        }
                    }
                }
            }

            // If the upload manager has no info for this id, the block is skipped and no view is
            // rebound.
            TYPE_UPLOAD_VIDEO -> {
                item as UploadItem
                val videoUploadInfo = VideoUploadManager.getVideoUploadInfo(item.uploadId)
                videoUploadInfo?.let {
                    ImageLoader.with(context).url(it.videoCoverPath).into(holder.getView(R.id.community_grid_video_cover))
                    // An upload is always shown with a play count of zero.
                    holder.setText(R.id.community_grid_video_play_count_text, Utils.formatCount(0))
                    // Unlike the TYPE_VIDEO branch, videoDuration is only converted to Int and is
                    // not multiplied by 1000.
                    holder.setText(R.id.community_grid_video_duration_text, CommonUtil.stringForTime((it.videoDuration.toInt())))

                    val textView: TextView = holder.getView(R.id.community_grid_video_title_text)
                    // The upload's topic and title are shown the same way as a published video's,
                    // with the same flags.
                    buildTopicText(
                        context, it.topicInfo, it.videoTitle, textView, R.drawable.ic_community_topic_12_blue, false, true
                    )
                    val view: VideoUploadGridView = holder.getView(R.id.video_upload_grid_view)
                    view.attachUploadVideo(it)
                }
            }
        }
    }

    companion object {
        /**
         * These codes must equal the item type that each entity reports, or convert matches
         * neither branch.
         */
        private const val TYPE_VIDEO = 2018
        private const val TYPE_UPLOAD_VIDEO = 1101
    }
}
