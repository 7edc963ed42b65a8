/*
 * Shared integer codes for video sort order, comment nesting level and report item type.
 */
package com.cytelix.piaoquanvideoplus.bean

//视频排序，切换“最热”和“最新”
const val VIDEO_SORT_TYPE_HOT = 1
const val VIDEO_SORT_TYPE_NEW = 2
//一级评论和二级评论
const val ITEM_TYPE_COMMENT = 1
const val ITEM_TYPE_COMMENT_SECOND = 2
//举报类型：原因和空白
const val REPORT_TYPE_REASON = 1
const val REPORT_TYPE_BLANK = 2
