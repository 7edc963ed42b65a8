/*
 * Holds the app's shared logging and navigation constants: numeric categories for non-visual logs,
 * event-name strings for video playback and interaction, and page-source and button-type labels.
 * Most labels are built at compile time by adding a suffix to PAGE_SOURCE_PREFIX. tabButtonType
 * turns a tab index into a button-type label, and mapToRecommend swaps a feed or detail page
 * source for its recommend variant. The file also defines paging and message-read flags, and two
 * getters that read agreement addresses from the AppConstants singleton on every call.
 */
package com.cytelix.piaoquanvideoplus.common

import com.cytelix.piaoquanvideoplus.AppConstants

//非可视化Log分类定义
const val LOG_TYPE_FUNNEL = 20L
const val LOG_TYPE_INDEPENDENT= 30L
const val LOG_TYPE_DEBUG = 40L
const val LOG_TYPE_PLAYACTION = 50L
const val LOG_TYPE_USERACTIVELOG = 60L
const val LOG_TYPE_VIDEOPLAYTRACKING = 70L
const val LOG_TYPE_ADACTION = 120L
const val LOG_TYPE_VIDEOPRODUCTION = 110L
const val LOG_TYPE_USERLOCATION = 100L
const val LOG_TYPE_ABTEST = 10L




/**
 * Video event names are plain strings without the page-source prefix, so they stay the same if
 * PAGE_SOURCE_PREFIX changes.
 */
const val VIDEO_AUTO_PLAY = "videoAutoPlay"
const val VIDEO_SEMI_REAL_PLAY ="videoSemiRealPlay"
const val VIDEO_PLAY_SUCCESS = "videoPlaySuccess"
/**
 * The constant name and the value differ: what gets sent is videoPlaySlow.
 */
const val VIDEO_PLAY_WAITING = "videoPlaySlow"
const val VIDEO_PLAY_EXCEPTION = "videoPlayException"
const val VIDEO_PLAY_ERROR = "videoPlayError"
const val VIDEO_PLAY_END = "videoPlayEnd"
const val VIDEO_CLICKED = "videoClick"
const val VIDEO_ENTER_RECOMENDATION = "videoEnterRecomendation"
const val VIDEO_ENTER_USER_HOMEPAGE = "videoEnterUserHomepage"
const val VIDEO_UN_INTEREST = "videoHated"
const val VIDEO_CLICK = "videoClick"
const val VIDEO_SWIPE_RIGHT = "videoSwipeRight"
const val VIDEO_SHARE_FRIEND= "videoShareFriend"
const val VIDEO_SHARE_H5 = "videoShareH5"


/**
 * Changing this prefix renames every label built from it. The two card-point labels, which use an
 * underscore form, and BUTTON_TYPE_FOLLOW_UPDATER do not include it.
 */
const val PAGE_SOURCE_PREFIX = "communityApp-"

const val PAGE_SOURCE_DETAIL_FROM_MESSAGE = PAGE_SOURCE_PREFIX + "videoDetail_message"

const val PAGE_SOURCE_MESSAGE_TAB = PAGE_SOURCE_PREFIX + "message"
const val PAGE_SOURCE_MESSAGE_LIKE = PAGE_SOURCE_PREFIX + "message_like"
const val PAGE_SOURCE_MESSAGE_FANS = PAGE_SOURCE_PREFIX + "message_fans"
const val PAGE_SOURCE_MESSAGE_SHARE = PAGE_SOURCE_PREFIX + "message_share"
const val PAGE_SOURCE_MESSAGE_SHARE_SPACE = PAGE_SOURCE_PREFIX + "message_shareSpace"
const val PAGE_SOURCE_MESSAGE_PUSH = PAGE_SOURCE_PREFIX + "message_push"
const val PAGE_SOURCE_CREATE = PAGE_SOURCE_PREFIX + "videoCompose_edit"
const val PAGE_SOURCE_COMPOSITION = PAGE_SOURCE_PREFIX + "videoCompose_composition"
const val PAGE_SOURCE_CREATE_OVERVIEW = PAGE_SOURCE_PREFIX + "videoCompose_overview"
const val PAGE_SOURCE_DETAIL_FROM_CREATE_COURSE = PAGE_SOURCE_PREFIX + "videoDetail_create"
const val PAGE_SOURCE_FAST_LOGIN = PAGE_SOURCE_PREFIX + "fastLogin"

/**
 * Tab labels returned by tabButtonType. For example, the recommend tab resolves to
 * communityApp-categoryTab.
 */
const val BUTTON_TYPE_TAB_RECOMMEND = PAGE_SOURCE_PREFIX + "categoryTab"
const val BUTTON_TYPE_TAB_FOLLOW = PAGE_SOURCE_PREFIX + "followTab"
const val BUTTON_TYPE_TAB_UPLOAD = PAGE_SOURCE_PREFIX + "uploadTab"
const val BUTTON_TYPE_TAB_MINE = PAGE_SOURCE_PREFIX + "mineTab"
const val BUTTON_TYPE_FOLLOW_UPDATER = "seeFollowSingleOne"

/**
 * Trigger labels are plain strings and do not use the page-source prefix.
 */
const val TRIGGER_TYPE_AUTOSTART = "autoStart"
const val TRIGGER_TYPE_AUTONEXT = "autoNext"
const val TRIGGER_TYPE_USERCLICKCOVER = "userClickCover"
const val TRIGGER_TYPE_USERSLIDESINGLE = "userSlideSingle"




const val PAGE_SOURCE_ALBUM_VIDEO = PAGE_SOURCE_PREFIX + "upload_videoSelect"
const val PAGE_SOURCE_CARD_POINT_EDIT = "communityApp_previewSyncedUp"
const val PAGE_SOURCE_CARD_POINT_MUXER = "communityApp_publishSyncedUp"
const val PAGE_SOURCE_CATEGORY_DOUBLE = PAGE_SOURCE_PREFIX + "categoryDouble"
const val PAGE_SOURCE_CHOOSE_COVER = PAGE_SOURCE_PREFIX + "upload_coverSelect"
const val PAGE_SOURCE_CREATE_CASE = PAGE_SOURCE_PREFIX + "reproduceCollection_child"
const val PAGE_SOURCE_CREATE_CASE_PARENT = PAGE_SOURCE_PREFIX + "reproduceCollection_father"
const val PAGE_SOURCE_DETAIL = PAGE_SOURCE_PREFIX + "videoDetail"
const val PAGE_SOURCE_DETAIL_FROM_CREATE_CASE = PAGE_SOURCE_PREFIX + "videoDetail_reproduceCollection_child"
const val PAGE_SOURCE_DETAIL_FROM_CREATE_CASE_PARENT = PAGE_SOURCE_PREFIX + "videoDetail_reproduceCollection_father"
const val PAGE_SOURCE_DETAIL_FROM_FAVORITE = PAGE_SOURCE_PREFIX + "videoDetail_favorite"
const val PAGE_SOURCE_DETAIL_FROM_FAVORITE_RECOMMEND = PAGE_SOURCE_PREFIX + "videoDetail_favorite_recommend"
const val PAGE_SOURCE_DETAIL_FROM_SEARCH = PAGE_SOURCE_PREFIX + "videoDetail_search"
const val PAGE_SOURCE_DETAIL_FROM_SEARCH_RECOMMEND = PAGE_SOURCE_PREFIX + "videoDetail_search_recommend"
const val PAGE_SOURCE_DETAIL_FROM_UPLOAD = PAGE_SOURCE_PREFIX + "videoDetail_upload"
const val PAGE_SOURCE_DETAIL_FROM_UPLOAD_RECOMMEND = PAGE_SOURCE_PREFIX + "videoDetail_upload_recommend"
const val PAGE_SOURCE_DETAIL_FROM_USERMAIN = PAGE_SOURCE_PREFIX + "videoDetail_userHomePage"
const val PAGE_SOURCE_DETAIL_FROM_USERMAIN_RECOMMEND = PAGE_SOURCE_PREFIX + "videoDetail_userHomePage_recommend"
const val PAGE_SOURCE_DETAIL_RECOMMEND= PAGE_SOURCE_PREFIX + "videoDetail_recommend"
const val PAGE_SOURCE_FANS_OR_FOLLOW = PAGE_SOURCE_PREFIX + "userFansAndIdols"
const val PAGE_SOURCE_FOLLOW = PAGE_SOURCE_PREFIX + "follow"
const val PAGE_SOURCE_FOLLOW_RECOMMEND = PAGE_SOURCE_PREFIX + "follow_recommend"
const val PAGE_SOURCE_H5 = PAGE_SOURCE_PREFIX + "h5"
const val PAGE_SOURCE_MAIN = PAGE_SOURCE_PREFIX + "category"
const val PAGE_SOURCE_MAIN_RECOMMEND = PAGE_SOURCE_PREFIX + "category_recommend"
const val PAGE_SOURCE_MINE = PAGE_SOURCE_PREFIX + "mine"
const val PAGE_SOURCE_RECOMMEND_BOTTOM = PAGE_SOURCE_PREFIX + "recommendBottom"
const val PAGE_SOURCE_SINGLE_FOLLOW = PAGE_SOURCE_PREFIX + "followSingle"
const val PAGE_SOURCE_SINGLE_FOLLOW_RECOMMEND = PAGE_SOURCE_PREFIX + "followSingle_recommend"
const val PAGE_SOURCE_SPLASH = PAGE_SOURCE_PREFIX + "splash"
const val PAGE_SOURCE_UPLOAD_TO_COMPOSE = PAGE_SOURCE_PREFIX + "upload2Compose"
const val PAGE_SOURCE_UPLOAD_VIDEO_PUBLISH = PAGE_SOURCE_PREFIX + "upload_videoPublish"
const val PAGE_SOURCE_USER_HOME_PAGE = PAGE_SOURCE_PREFIX + "userMainPage"
const val PAGE_SOURCE_USER_MAIN = PAGE_SOURCE_PREFIX + "userHomePage"
const val PAGE_SOURCE_VIDEO_EDIT = PAGE_SOURCE_PREFIX + "upload_videoPublish"








/**
 * Maps a bottom-tab index to its button-type label: 0 gives the category tab, 1 follow, 3 mine and
 * 4 upload. Null and every other index, including 2, fall to communityApp-undefineTab, so the
 * result is never null.
 */
fun tabButtonType(tabId :Int?):String
{
    when(tabId)
    {
        0->return BUTTON_TYPE_TAB_RECOMMEND
        1->return BUTTON_TYPE_TAB_FOLLOW
        3->return BUTTON_TYPE_TAB_MINE
        4->return  BUTTON_TYPE_TAB_UPLOAD
        else-> return  PAGE_SOURCE_PREFIX + "undefineTab"

    }

}



/**
 * Two first-page numbers exist: FIRST_PAGE_NUM_ZERO for paging that starts at 0 and FIRST_PAGE_NUM
 * for paging that starts at 1.
 */
const val FIRST_PAGE_NUM_ZERO = 0
const val FIRST_PAGE_NUM = 1

/**
 * Message read-state flags: 0 means unread and 1 means read.
 */
const val MSG_UNREAD = 0
const val MSG_READ = 1



/**
 * Authorization scope string passed when requesting WeChat login with access to user profile info.
 */
const val WECHAT_SCOPE = "snsapi_userinfo"
/**
 * Nothing is cached here: each call reads AppConstants.get() again, so it returns whatever value
 * the singleton holds at that moment.
 */
fun getPROTOCOL_ADDR(): String {
    return AppConstants.get().softAgreement
}
/**
 * Like getPROTOCOL_ADDR, this reads AppConstants on every call, but returns the user agreement
 * field.
 */
fun getPROTOCOL_ADDR_USER(): String {
    return AppConstants.get().userAgreement
}


// Maps a page source to its "recommend" variant; unknown sources are returned unchanged
fun mapToRecommend(pageSource:String):String
{
    // Sources that are already recommend variants pass through unchanged, so applying the mapping
    // twice gives the same result. For example, communityApp-follow becomes
    // communityApp-follow_recommend, while PAGE_SOURCE_USER_MAIN is not in the table and is
    // returned as is.
    return when(pageSource)
    {
        PAGE_SOURCE_DETAIL_FROM_FAVORITE-> PAGE_SOURCE_DETAIL_FROM_FAVORITE_RECOMMEND
        PAGE_SOURCE_DETAIL_FROM_USERMAIN-> PAGE_SOURCE_DETAIL_FROM_USERMAIN_RECOMMEND
        PAGE_SOURCE_DETAIL-> PAGE_SOURCE_DETAIL_RECOMMEND
        PAGE_SOURCE_DETAIL_FROM_SEARCH->PAGE_SOURCE_DETAIL_FROM_SEARCH_RECOMMEND
        PAGE_SOURCE_DETAIL_FROM_UPLOAD->PAGE_SOURCE_DETAIL_FROM_UPLOAD_RECOMMEND
        PAGE_SOURCE_SINGLE_FOLLOW->PAGE_SOURCE_SINGLE_FOLLOW_RECOMMEND
        PAGE_SOURCE_FOLLOW->PAGE_SOURCE_FOLLOW_RECOMMEND
        PAGE_SOURCE_MAIN->PAGE_SOURCE_MAIN_RECOMMEND

        else ->pageSource


    }


}
