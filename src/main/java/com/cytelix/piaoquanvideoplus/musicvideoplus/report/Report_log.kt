/*
 * Turns numeric event codes from the synced-up (拍同款) creation flow, the personal page and the
 * publish page into analytics reports. Callers pass one of the TYPE_ constants to logReport,
 * optionally with a count in ex or a prepared ext string in extParams. logReport checks the app
 * flavor through AppConstants on every call, chooses the object type, business type, page and root
 * page source for that flavor, and hands them to one of several bizTypeAndObjectTypeReport
 * overloads. DuoShan builds get named values in every branch, Piaoquan builds that are not
 * HappyPlanet get them in many branches, and most other cases still report, but with empty
 * strings. No state is kept between calls.
 */
package com.cytelix.piaoquanvideoplus.musicvideoplus.report

import com.cytelix.piaoquanvideoplus.AppConstants
import com.cytelix.piaoquanvideoplus.common.BizTypeAndObjectType
import com.cytelix.piaoquanvideoplus.common.bizTypeAndObjectTypeReport

/**
 * These values are the event ids accepted as logReport's type. The numbering has gaps (8, 10 to
 * 15, 26 to 31, 35, 42 to 47 are unused), so a new event can take any free value, but it must
 * differ from every existing one because logReport matches them by value.
 */
const val TYPE_HOME_CLICK_ADD = 1;//首页添加按钮拍同款点击事件
const val TYPE_HOME_CARD_EXPOSURE = 2;//首页拍同款卡片曝光
const val TYPE_HOME_CARD_CLICK_RECREATE = 3;//首页拍同款卡片点击重拍按钮点击事件
const val TYPE_CHOOSE_VISUAL_MATERIAL_EXPOSURE = 4;//选择视觉素材弹窗曝光
const val TYPE_CHOOSE_VISUAL_MATERIAL_AFFIRM = 5;//选择视觉素材弹窗点击确定按钮事件
const val TYPE_CHOOSE_VISUAL_MATERIAL_CLOSE = 6;//选择视觉素材弹窗点击关闭按钮事件
const val TYPE_RECREATE_IN_CHOOSE_VISUAL_MATERIAL = 7;//拍同款-选择视觉素材弹窗曝光事件
const val TYPE_RECREATE_IN_CHOOSE_VISUAL_MATERIAL_AFFIRM = 9;//拍同款-选择视觉素材弹窗点击确定按钮事件
const val TYPE_RECREATE_IN_CHOOSE_VISUAL_MATERIAL_CLOSE = 16;//拍同款-选择视觉素材弹窗点击关闭按钮事件
const val TYPE_IN_CHOOSE_AUDIO_MATERIA = 17;//选择音频素材窗口曝光事件
const val TYPE_IN_CHOOSE_AUDIO_MATERIA_EXPOSURE = 18;//拍同款音乐选择页-推荐音乐tab -音乐卡片曝光事件
const val TYPE_IN_CHOOSE_AUDIO_MATERIA_PLAYER = 19;//拍同款音乐选择页-推荐音乐tab -试听全部点击事件
const val TYPE_SELECT_CHOOSE_AUDIO_MATERIA = 20;//拍同款-选择音频素材窗口-选择音频素材按钮点击
const val TYPE_SELECT_CHOOSE_AUDIO_MATERIA_MARK_CATEGORY = 21;//拍同款-选择音频素材窗口-选择音频素材点击歌曲列表标签
const val TYPE_SELECT_CHOOSE_AUDIO_MATERIA_LIST_CATEGORY = 22;//拍同款-选择音频素材窗口-选择音频素材点击歌曲列表Item
const val TYPE_CHOOSE_AUDIO_MATERIA_CLOSE = 23;//拍同款-音频素材选择页点击返回x
const val TYPE_SERACH_AUDIO_MATERIA = 24;//拍同款-音频素材选择页-搜索音乐页面曝光
const val TYPE_SERACH_AUDIO_MATERIA_RETURN = 25;//拍同款-音频素材选择页-搜索音乐页面点击搜索按钮
const val TYPE_SERACH_AUDIO_MATERIA_RETURN_EXPOSURE = 32;//拍同款-音频素材选择页搜索音乐页卡片曝光
const val TYPE_SERACH_AUDIO_MATERIA_PLAYER = 33;//拍同款-音频素材选择页搜索音乐页试听全部
const val TYPE_SELECT_SERACH_AUDIO_MATERIA = 34;//拍同款-音频素材选择页搜索音乐页点击音乐卡片
const val TYPE_SELECT_SERACH_AUDIO_MATERIA_BACK = 36;//拍同款-音频素材选择页,搜索音乐页点击返回按钮
const val TYPE_TAB_MINE_CLICK = 37;//个人页点击事件
const val TYPE_MINE_EXPOSURE = 38;//个人页曝光事件
//发布页点击替换封面
const val TYPE_MUXER_COMPLETE_CLICK_REPLCE_CONVER = 39;
//发布页点击替换标题按钮
const val TYPE_MUXER_COMPLETE_CHANGE_TITLE = 40;
//拍同款发布页点击替换封面
const val TYPE_RECREATE_MUXER_COMPLETE_CLICK_REPLCE_CONVER = 41;
//拍同款发布页点击替换标题按钮
const val TYPE_RECREATE_MUXER_COMPLETE_CHANGE_TITLE = 48;


/**
 * Fire-and-forget: nothing is returned. ex is read only by the home card, material-confirm and
 * publish-page branches, and when omitted it is forwarded as Integer.MIN_VALUE, so a card exposure
 * logged without a count passes -2147483648 on. extParams is read only by the audio-material
 * branches, both as ext text and, for type 20, as a routing hint.
 */
fun logReport(type: Int, ex: Int = Integer.MIN_VALUE, extParams: String = "") {
    // The when has no else, so a type that matches none of the constants below sends no report at
    // all. Every branch reads the flavor flags at call time rather than caching them.
    when (type) {
        //企鹅同款入口
        TYPE_HOME_CLICK_ADD -> bizTypeAndObjectTypeReport(
            if (AppConstants.isDuoShan()) {
                "communityApp-main"
            } else {
                ""
            },
            if (AppConstants.isDuoShan()) {
                // On DuoShan the page and pair carry real names. Other builds still make the call,
                // just with an empty page and an empty pair.
                BizTypeAndObjectType("communityApp_clickButton_syncedUpMusic", "buttonClick")
            } else {
                BizTypeAndObjectType("", "")
            }
        )

        //企鹅同款卡片曝光
        TYPE_HOME_CARD_EXPOSURE -> bizTypeAndObjectTypeReport(
            if (AppConstants.isDuoShan()) {
                "communityApp_viewButton_syncedUpMusicRecreate"
            } else {
                ""
            },
            if (AppConstants.isDuoShan()) {
                "buttonView"
            } else {
                ""
            },
            ex,
            if (AppConstants.isDuoShan()) {
                "communityApp-main"
            } else {
                ""
            }
        )

        //企鹅同款卡片重拍按钮
        TYPE_HOME_CARD_CLICK_RECREATE -> bizTypeAndObjectTypeReport(
            if (AppConstants.isDuoShan()) {
                "communityApp_clickButton_syncedUpMusicRecreate"
            } else {
                ""
            },
            if (AppConstants.isDuoShan()) {
                "buttonClick"
            } else {
                ""
            },
            ex,
            if (AppConstants.isDuoShan()) {
                "communityApp-main"
            } else {
                ""
            }
        )

        //企鹅拍同款新建
        TYPE_CHOOSE_VISUAL_MATERIAL_EXPOSURE -> if (AppConstants.isDuoShan()) {
            // Map form: objectType and businessType name the event, rootPageSource names the entry
            // the flow started from, and the second argument is the page the event happened on.
            bizTypeAndObjectTypeReport(
                mapOf(
                    "objectType" to "communityApp_viewWindow_selectSyncedUpMaterial",
                    "businessType" to "windowView",
                    "rootPageSource" to "communityApp-main-syncedUpMusic"
                ), "communityApp-selectSyncedUpMaterial"
            )
        } else if (!AppConstants.isHappyPlanet() && AppConstants.isPiaoquan()) {
            // The HappyPlanet test runs first, so a build that is both HappyPlanet and Piaoquan
            // skips this branch. This overload takes the page first and a pair holding the same
            // two strings as the map's objectType and businessType values, with no root page
            // source. This branch has no else, so any other flavor sends nothing for type 4.
            bizTypeAndObjectTypeReport(
                "communityApp-selectSyncedUpMaterial",
                BizTypeAndObjectType("communityApp_viewWindow_selectSyncedUpMaterial", "windowView")
            )
        }


        //企鹅拍同款新建确认按钮
        TYPE_CHOOSE_VISUAL_MATERIAL_AFFIRM -> if (AppConstants.isDuoShan()) {
            // The material count rides in the ext string built from ex. With ex = 3 it reads
            // {"materialNumber: ": 3}.
            bizTypeAndObjectTypeReport(
                mapOf(
                    "objectType" to "communityApp_clickButton_confirmSyncedUpMaterial",
                    "businessType" to "buttonClick",
                    "rootPageSource" to "communityApp-main-syncedUpMusic"
                ),
                "communityApp-selectSyncedUpMaterial",
                "{\"materialNumber: \": $ex}"
            )
        } else if (!AppConstants.isHappyPlanet() && AppConstants.isPiaoquan()) {
            // This overload takes its arguments in a different order from the map form: the pair
            // comes first, then the ext string, then the page, named as in the DuoShan branch.
            bizTypeAndObjectTypeReport(
                BizTypeAndObjectType("communityApp_clickButton_confirmSyncedUpMaterial", "buttonClick"),
                "{\"materialNumber: \": $ex}",
                "communityApp-selectSyncedUpMaterial"
            )
        } else {
            // The fallback blanks the names and page but still sends the material-count ext
            // string, so the count is reported on every flavor.
            bizTypeAndObjectTypeReport(
                mapOf(
                    "objectType" to "",
                    "businessType" to "",
                    "rootPageSource" to ""
                ),
                "",
                "{\"materialNumber: \": $ex}"
            )
        }

        // Same page as the type 4 exposure, with the shared back-button object type, so the two
        // events differ only by objectType and businessType. No ext string is sent.
        TYPE_CHOOSE_VISUAL_MATERIAL_CLOSE -> if (AppConstants.isDuoShan()) {
            bizTypeAndObjectTypeReport(
                mapOf(
                    "objectType" to "communityApp_clickButton_back",
                    "businessType" to "buttonClick",
                    "rootPageSource" to "communityApp-main-syncedUpMusic"
                ), "communityApp-selectSyncedUpMaterial"
            )
        } else if (!AppConstants.isHappyPlanet() && AppConstants.isPiaoquan()) {
            bizTypeAndObjectTypeReport(
                "communityApp-selectSyncedUpMaterial",
                BizTypeAndObjectType("communityApp_clickButton_back", "buttonClick")
            )
        } else {
            bizTypeAndObjectTypeReport(
                mapOf(
                    "objectType" to "",
                    "businessType" to "",
                    "rootPageSource" to ""
                ), ""
            )
        }

        // Unlike type 4, only DuoShan gets names here, and Piaoquan builds fall into the empty map
        // below. The rootPageSource ending in Recreate is what separates this event from the
        // new-creation exposure, which uses the same objectType and page.
        TYPE_RECREATE_IN_CHOOSE_VISUAL_MATERIAL -> bizTypeAndObjectTypeReport(
            if (AppConstants.isDuoShan()) {
                mapOf(
                    "objectType" to "communityApp_viewWindow_selectSyncedUpMaterial",
                    "businessType" to "windowView",
                    "rootPageSource" to "communityApp-main-syncedUpMusicRecreate"
                )
            } else {
                mapOf(
                    "objectType" to "",
                    "businessType" to "",
                    "rootPageSource" to ""
                )
            },
            if (AppConstants.isDuoShan()) {
                "communityApp-selectSyncedUpMaterial"
            } else {
                ""
            }
        )

        // Mirrors type 5 except for the Recreate root page source. If the caller omits ex, the ext
        // string becomes {"materialNumber: ": -2147483648}.
        TYPE_RECREATE_IN_CHOOSE_VISUAL_MATERIAL_AFFIRM -> if (AppConstants.isDuoShan()) {
            bizTypeAndObjectTypeReport(
                mapOf(
                    "objectType" to "communityApp_clickButton_confirmSyncedUpMaterial",
                    "businessType" to "buttonClick",
                    "rootPageSource" to "communityApp-main-syncedUpMusicRecreate"
                ),
                "communityApp-selectSyncedUpMaterial",
                "{\"materialNumber: \": $ex}"
            )
        } else if (!AppConstants.isHappyPlanet() && AppConstants.isPiaoquan()) {
            bizTypeAndObjectTypeReport(
                BizTypeAndObjectType("communityApp_clickButton_confirmSyncedUpMaterial", "buttonClick"),
                "{\"materialNumber: \": $ex}",
                "communityApp-selectSyncedUpMaterial"
            )
        } else {
            bizTypeAndObjectTypeReport(
                mapOf(
                    "objectType" to "",
                    "businessType" to "",
                    "rootPageSource" to ""
                ),
                "",
                "{\"materialNumber: \": $ex}"
            )
        }

        // Mirrors type 6, the close of the material window, differing only in the Recreate root
        // page source.
        TYPE_RECREATE_IN_CHOOSE_VISUAL_MATERIAL_CLOSE -> if (AppConstants.isDuoShan()) {
            bizTypeAndObjectTypeReport(
                mapOf(
                    "objectType" to "communityApp_clickButton_back",
                    "businessType" to "buttonClick",
                    "rootPageSource" to "communityApp-main-syncedUpMusicRecreate"
                ), "communityApp-selectSyncedUpMaterial"
            )
        } else if (!AppConstants.isHappyPlanet() && AppConstants.isPiaoquan()) {
            bizTypeAndObjectTypeReport(
                "communityApp-selectSyncedUpMaterial",
                BizTypeAndObjectType("communityApp_clickButton_back", "buttonClick")
            )
        } else {
            bizTypeAndObjectTypeReport(
                mapOf(
                    "objectType" to "",
                    "businessType" to "",
                    "rootPageSource" to ""
                ), ""
            )
        }

        // Exposure of the audio-material selection window. No ext string is forwarded here, unlike
        // the card and button events that follow it.
        TYPE_IN_CHOOSE_AUDIO_MATERIA -> if (AppConstants.isDuoShan()) {
            bizTypeAndObjectTypeReport(
                mapOf(
                    "objectType" to "communityApp_viewWindow_selectSyncedUpMusic",
                    "businessType" to "windowView",
                    "rootPageSource" to "communityApp-main-syncedUpMusic"
                ), "communityApp-selectSynceedUpMusic"
            )
        } else if (!AppConstants.isHappyPlanet() && AppConstants.isPiaoquan()) {
            bizTypeAndObjectTypeReport(
                "communityApp-selectSynceedUpMusic",
                BizTypeAndObjectType("communityApp_viewWindow_selectSyncedUpMusic", "windowView")
            )
        } else {
            bizTypeAndObjectTypeReport(
                mapOf(
                    "objectType" to "",
                    "businessType" to "",
                    "rootPageSource" to ""
                ), ""
            )
        }

        // extParams is passed through untouched as the third argument of the map overload.
        TYPE_IN_CHOOSE_AUDIO_MATERIA_EXPOSURE -> if (AppConstants.isDuoShan()) {
            bizTypeAndObjectTypeReport(
                mapOf(
                    "objectType" to "communityApp_viewButton_syncedUpMusic",
                    "businessType" to "buttonView",
                    "rootPageSource" to "communityApp-main-syncedUpMusic"
                ), "communityApp-selectSyncedUpMusic", extParams
            )
        } else if (!AppConstants.isHappyPlanet() && AppConstants.isPiaoquan()) {
            bizTypeAndObjectTypeReport(
                BizTypeAndObjectType("communityApp-selectSyncedUpMusic", "buttonView"),
                extParams,
                "communityApp_viewButton_syncedUpMusic"
            )
        } else {
            // Even with blank names the caller's extParams is still forwarded.
            bizTypeAndObjectTypeReport(
                mapOf(
                    "objectType" to "",
                    "businessType" to "",
                    "rootPageSource" to ""
                ), "", extParams
            )
        }

        // Audition click on the recommended tab. extParams is forwarded as ext text in all three
        // flavor branches.
        TYPE_IN_CHOOSE_AUDIO_MATERIA_PLAYER -> if (AppConstants.isDuoShan()) {
            bizTypeAndObjectTypeReport(
                mapOf(
                    "objectType" to "communityApp_clickButton_auditionMusic",
                    "businessType" to "buttonClick",
                    "rootPageSource" to "communityApp-main-syncedUpMusic"
                ), "communityApp-selectSynceedUpMusic", extParams
            )
        } else if (!AppConstants.isHappyPlanet() && AppConstants.isPiaoquan()) {
            bizTypeAndObjectTypeReport(
                BizTypeAndObjectType("communityApp-selectSynceedUpMusic", "buttonClick"),
                extParams,
                "communityApp_clickButton_auditionMusic"
            )
        } else {
            bizTypeAndObjectTypeReport(
                mapOf(
                    "objectType" to "",
                    "businessType" to "",
                    "rootPageSource" to ""
                ), "", extParams
            )
        }

        // extParams serves two roles here: it is forwarded as ext text, and its content decides
        // which event is reported.
        TYPE_SELECT_CHOOSE_AUDIO_MATERIA -> if (AppConstants.isDuoShan()) {
            // The check is a plain substring test, so any extParams text containing isHotMusic,
            // whatever value follows it, makes DuoShan send an empty map and an empty page while
            // still forwarding extParams.
            bizTypeAndObjectTypeReport(
                if (extParams.contains("isHotMusic")) {
                    mapOf(
                        "objectType" to "",
                        "businessType" to "",
                        "rootPageSource" to ""
                    )
                } else {
                    mapOf(
                        "objectType" to "communityApp_clickButton_chooseMusic",
                        "businessType" to "buttonClick",
                        "rootPageSource" to "communityApp-main-syncedUpMusic"
                    )
                },
                if (extParams.contains("isHotMusic")) {
                    ""
                } else {
                    "communityApp-selectSynceedUpMusic"
                },
                extParams
            )
        } else if (!AppConstants.isHappyPlanet() && AppConstants.isPiaoquan()) {
            // The same substring test switches the Piaoquan report between the search-page names
            // with the chooseSearchMusic label and the selection-page names with the chooseMusic
            // label.
            if (extParams.contains("isHotMusic")) {
                bizTypeAndObjectTypeReport(
                    BizTypeAndObjectType("communityApp_searchSyncedUpMusic", "buttonClick"),
                    extParams,
                    "communityApp_clickButton_chooseSearchMusic"
                )
            } else {
                bizTypeAndObjectTypeReport(
                    BizTypeAndObjectType("communityApp-selectSynceedUpMusic", "buttonClick"),
                    extParams,
                    "communityApp_clickButton_chooseMusic"
                )
            }
        } else {
            // Fallback for other flavors: no names, but extParams is kept whether or not it
            // mentions isHotMusic.
            bizTypeAndObjectTypeReport(
                mapOf(
                    "objectType" to "",
                    "businessType" to "",
                    "rootPageSource" to ""
                ), "", extParams
            )
        }

        // Click on a category tag of the song list. The DuoShan branch uses the map overload with
        // page and extParams.
        TYPE_SELECT_CHOOSE_AUDIO_MATERIA_MARK_CATEGORY -> if (AppConstants.isDuoShan()) {
            bizTypeAndObjectTypeReport(
                mapOf(
                    "objectType" to "communityApp_clickButton_chooseMusicCategoryTag",
                    "businessType" to "buttonClick",
                    "rootPageSource" to "communityApp-main-syncedUpMusic"
                ), "communityApp-selectSynceedUpMusic", extParams
            )
        } else if (!AppConstants.isHappyPlanet() && AppConstants.isPiaoquan()) {
            bizTypeAndObjectTypeReport(
                BizTypeAndObjectType(
                    "communityApp_viewWindow_selectSyncedUpMusic",
                    "communityApp_clickButton_chooseMusicCategoryTag"
                ),
                extParams,
                "communityApp-selectSynceedUpMusic"
            )
        } else {
            bizTypeAndObjectTypeReport(
                mapOf(
                    "objectType" to "",
                    "businessType" to "",
                    "rootPageSource" to ""
                ), "", extParams
            )
        }

        // Click on a song-list item. In the Piaoquan branch the pair repeats the map's objectType
        // and businessType, and the page comes last, after extParams.
        TYPE_SELECT_CHOOSE_AUDIO_MATERIA_LIST_CATEGORY -> if (AppConstants.isDuoShan()) {
            bizTypeAndObjectTypeReport(
                mapOf(
                    "objectType" to "communityApp_clickButton_chooseMusicCategory",
                    "businessType" to "buttonClick",
                    "rootPageSource" to "communityApp-main-syncedUpMusic"
                ), "communityApp-selectSynceedUpMusic", extParams
            )
        } else if (!AppConstants.isHappyPlanet() && AppConstants.isPiaoquan()) {
            bizTypeAndObjectTypeReport(
                BizTypeAndObjectType(
                    "communityApp_clickButton_chooseMusicCategory",
                    "buttonClick"
                ),
                extParams,
                "communityApp-selectSynceedUpMusic"
            )
        } else {
            bizTypeAndObjectTypeReport(
                mapOf(
                    "objectType" to "",
                    "businessType" to "",
                    "rootPageSource" to ""
                ), "", extParams
            )
        }

        // Back from the audio selection page. Like the other back events, this sends no ext string
        // in any branch.
        TYPE_CHOOSE_AUDIO_MATERIA_CLOSE -> if (AppConstants.isDuoShan()) {
            bizTypeAndObjectTypeReport(
                mapOf(
                    "objectType" to "communityApp_clickButton_back",
                    "businessType" to "buttonClick",
                    "rootPageSource" to "communityApp-main-syncedUpMusic"
                ), "communityApp-selectSynceedUpMusic"
            )
        } else if (!AppConstants.isHappyPlanet() && AppConstants.isPiaoquan()) {
            bizTypeAndObjectTypeReport(
                "communityApp-selectSynceedUpMusic",
                BizTypeAndObjectType("communityApp_clickButton_back", "buttonClick")
            )
        } else {
            bizTypeAndObjectTypeReport(
                mapOf(
                    "objectType" to "",
                    "businessType" to "",
                    "rootPageSource" to ""
                ), ""
            )
        }

        // Exposure of the search-music page. From here to type 36, every branch uses the search
        // page name instead of the selection page name.
        TYPE_SERACH_AUDIO_MATERIA -> if (AppConstants.isDuoShan()) {
            bizTypeAndObjectTypeReport(
                mapOf(
                    "objectType" to "communityApp_viewWindow_searchSyncedUpMusic",
                    "businessType" to "windowView",
                    "rootPageSource" to "communityApp-main-syncedUpMusic"
                ), "communityApp_searchSyncedUpMusic"
            )
        } else if (!AppConstants.isHappyPlanet() && AppConstants.isPiaoquan()) {
            bizTypeAndObjectTypeReport(
                "communityApp_searchSyncedUpMusic",
                BizTypeAndObjectType("communityApp_viewWindow_searchSyncedUpMusic", "windowView")
            )
        } else {
            bizTypeAndObjectTypeReport(
                mapOf(
                    "objectType" to "",
                    "businessType" to "",
                    "rootPageSource" to ""
                ), ""
            )
        }

        // Click on a search-result card. The branches line up: the map overload on DuoShan, the
        // pair overload with extParams on Piaoquan, and the blank map with extParams for others.
        TYPE_SELECT_SERACH_AUDIO_MATERIA -> if (AppConstants.isDuoShan()) {
            bizTypeAndObjectTypeReport(
                mapOf(
                    "objectType" to "communityApp_clickButton_chooseSearchMusic",
                    "businessType" to "buttonClick",
                    "rootPageSource" to "communityApp-main-syncedUpMusic"
                ), "communityApp_searchSyncedUpMusic", extParams
            )
        } else if (!AppConstants.isHappyPlanet() && AppConstants.isPiaoquan()) {
            bizTypeAndObjectTypeReport(
                BizTypeAndObjectType(
                    "communityApp_clickButton_chooseSearchMusic",
                    "buttonClick"
                ),
                extParams,
                "communityApp_searchSyncedUpMusic"
            )
        } else {
            bizTypeAndObjectTypeReport(
                mapOf(
                    "objectType" to "",
                    "businessType" to "",
                    "rootPageSource" to ""
                ), "", extParams
            )
        }

        // The object type here is the search-button click, so type 25 reports the search action on
        // the search page, not a return.
        TYPE_SERACH_AUDIO_MATERIA_RETURN -> if (AppConstants.isDuoShan()) {
            bizTypeAndObjectTypeReport(
                mapOf(
                    "objectType" to "communityApp_clickButton_searchSyncedUpMusic",
                    "businessType" to "buttonClick",
                    "rootPageSource" to "communityApp-main-syncedUpMusic"
                ), "communityApp_searchSyncedUpMusic", extParams
            )
        } else if (!AppConstants.isHappyPlanet() && AppConstants.isPiaoquan()) {
            bizTypeAndObjectTypeReport(
                BizTypeAndObjectType(
                    "communityApp_clickButton_searchSyncedUpMusic",
                    "buttonClick"
                ),
                extParams,
                "communityApp_searchSyncedUpMusic"
            )
        } else {
            bizTypeAndObjectTypeReport(
                mapOf(
                    "objectType" to "",
                    "businessType" to "",
                    "rootPageSource" to ""
                ), "", extParams
            )
        }

        // Exposure of a result card on the search page. It uses buttonView as the business type,
        // matching the other exposure-of-card events.
        TYPE_SERACH_AUDIO_MATERIA_RETURN_EXPOSURE -> if (AppConstants.isDuoShan()) {
            bizTypeAndObjectTypeReport(
                mapOf(
                    "objectType" to "communityApp_viewButton_searchMusic",
                    "businessType" to "buttonView",
                    "rootPageSource" to "communityApp-main-syncedUpMusic"
                ), "communityApp_searchSyncedUpMusic", extParams
            )
        } else if (!AppConstants.isHappyPlanet() && AppConstants.isPiaoquan()) {
            bizTypeAndObjectTypeReport(
                BizTypeAndObjectType("communityApp_viewButton_searchMusic", "buttonView"),
                extParams,
                "communityApp_searchSyncedUpMusic"
            )
        } else {
            bizTypeAndObjectTypeReport(
                mapOf(
                    "objectType" to "",
                    "businessType" to "",
                    "rootPageSource" to ""
                ), "", extParams
            )
        }

        // Audition click on the search page. It follows the same three-branch layout as type 33's
        // neighbours, with extParams forwarded in each.
        TYPE_SERACH_AUDIO_MATERIA_PLAYER -> if (AppConstants.isDuoShan()) {
            bizTypeAndObjectTypeReport(
                mapOf(
                    "objectType" to "communityApp_clickButton_auditionSearchMusic",
                    "businessType" to "buttonClick",
                    "rootPageSource" to "communityApp-main-syncedUpMusic"
                ), "communityApp_searchSyncedUpMusic", extParams
            )
        } else if (!AppConstants.isHappyPlanet() && AppConstants.isPiaoquan()) {
            bizTypeAndObjectTypeReport(
                BizTypeAndObjectType(
                    "communityApp_clickButton_auditionSearchMusic",
                    "buttonClick"
                ),
                extParams,
                "communityApp_searchSyncedUpMusic"
            )
        } else {
            bizTypeAndObjectTypeReport(
                mapOf(
                    "objectType" to "",
                    "businessType" to "",
                    "rootPageSource" to ""
                ), "", extParams
            )
        }

        // Back from the search page. It takes the same shape as type 23 but uses the search page
        // name.
        TYPE_SELECT_SERACH_AUDIO_MATERIA_BACK -> if (AppConstants.isDuoShan()) {
            bizTypeAndObjectTypeReport(
                mapOf(
                    "objectType" to "communityApp_clickButton_back",
                    "businessType" to "buttonClick",
                    "rootPageSource" to "communityApp-main-syncedUpMusic"
                ), "communityApp_searchSyncedUpMusic"
            )
        } else if (!AppConstants.isHappyPlanet() && AppConstants.isPiaoquan()) {
            bizTypeAndObjectTypeReport(
                "communityApp_searchSyncedUpMusic",
                BizTypeAndObjectType("communityApp_clickButton_back", "buttonClick")
            )
        } else {
            bizTypeAndObjectTypeReport(
                mapOf(
                    "objectType" to "",
                    "businessType" to "",
                    "rootPageSource" to ""
                ), ""
            )
        }

        // Even on DuoShan the rootPageSource is blank, because this click is not part of the
        // synced-up flow. The page is the main page, where the tab sits.
        TYPE_TAB_MINE_CLICK -> {
            bizTypeAndObjectTypeReport(
                if (AppConstants.isDuoShan()) {
                    mapOf(
                        "objectType" to "communityApp_clickButton_mineTab",
                        "businessType" to "buttonClick",
                        "rootPageSource" to ""
                    )
                } else {
                    mapOf(
                        "objectType" to "",
                        "businessType" to "",
                        "rootPageSource" to ""
                    )
                }, if (AppConstants.isDuoShan()) {
                    "communityApp-main"
                } else {
                    ""
                }

            )
        }

        // The page view of the personal tab is reported against the mine page rather than the main
        // page used by the tab click above.
        TYPE_MINE_EXPOSURE -> {
            bizTypeAndObjectTypeReport(
                if (AppConstants.isDuoShan()) {
                    mapOf(
                        "objectType" to "communityApp_viewPage_mineTab",
                        "businessType" to "pageView",
                        "rootPageSource" to ""
                    )
                } else {
                    mapOf(
                        "objectType" to "",
                        "businessType" to "",
                        "rootPageSource" to ""
                    )
                }, if (AppConstants.isDuoShan()) {
                    "communityApp-mine"
                } else {
                    ""
                }

            )
        }

        // Unlike the branches above, HappyPlanet also gets named values here. The five-argument
        // overload takes object type, business type, ex, page and root page source, and ex is
        // forwarded as given, Integer.MIN_VALUE when omitted.
        TYPE_MUXER_COMPLETE_CLICK_REPLCE_CONVER -> {
            bizTypeAndObjectTypeReport(
                if (AppConstants.isDuoShan() || AppConstants.isHappyPlanet()) {
                    "communityApp_clickButton_changeCover"
                } else {
                    ""
                },
                if (AppConstants.isDuoShan() || AppConstants.isHappyPlanet()) {
                    "buttonClick"
                } else {
                    ""
                },
                ex,
                if (AppConstants.isDuoShan() || AppConstants.isHappyPlanet()) {
                    "communityApp-publishSyncedUp"
                } else {
                    ""
                },
                if (AppConstants.isDuoShan() || AppConstants.isHappyPlanet()) {
                    "communityApp-main-syncedUpMusic"
                } else {
                    ""
                }
            )
        }

        // Same shape as type 39, with the change-title object type. Flavors other than DuoShan and
        // HappyPlanet send five empty or default values.
        TYPE_MUXER_COMPLETE_CHANGE_TITLE -> {
            bizTypeAndObjectTypeReport(
                if (AppConstants.isDuoShan() || AppConstants.isHappyPlanet()) {
                    "communityApp_clickButton_changeTitle"
                } else {
                    ""
                },
                if (AppConstants.isDuoShan() || AppConstants.isHappyPlanet()) {
                    "buttonClick"
                } else {
                    ""
                }, ex,
                if (AppConstants.isDuoShan() || AppConstants.isHappyPlanet()) {
                    "communityApp-publishSyncedUp"
                } else {
                    ""
                },
                if (AppConstants.isDuoShan() || AppConstants.isHappyPlanet()) {
                    "communityApp-main-syncedUpMusic"
                } else {
                    ""
                }
            )
        }
        // The only difference from type 39 is the Recreate root page source, which separates the
        // recreate flow from a new creation on the shared publish page.
        TYPE_RECREATE_MUXER_COMPLETE_CLICK_REPLCE_CONVER -> {
            bizTypeAndObjectTypeReport(
                if (AppConstants.isDuoShan() || AppConstants.isHappyPlanet()) {
                    "communityApp_clickButton_changeCover"
                } else {
                    ""
                },
                if (AppConstants.isDuoShan() || AppConstants.isHappyPlanet()) {
                    "buttonClick"
                } else {
                    ""
                },
                ex,
                if (AppConstants.isDuoShan() || AppConstants.isHappyPlanet()) {
                    "communityApp-publishSyncedUp"
                } else {
                    ""
                },
                if (AppConstants.isDuoShan() || AppConstants.isHappyPlanet()) {
                    "communityApp-main-syncedUpMusicRecreate"
                } else {
                    ""
                }
            )
        }

        // The only difference from type 40 is the Recreate root page source. It reuses the
        // change-title object type and the publish page.
        TYPE_RECREATE_MUXER_COMPLETE_CHANGE_TITLE -> {
            bizTypeAndObjectTypeReport(
                if (AppConstants.isDuoShan() || AppConstants.isHappyPlanet()) {
                    "communityApp_clickButton_changeTitle"
                } else {
                    ""
                },
                if (AppConstants.isDuoShan() || AppConstants.isHappyPlanet()) {
                    "buttonClick"
                } else {
                    ""
                }, ex,
                if (AppConstants.isDuoShan() || AppConstants.isHappyPlanet()) {
                    "communityApp-publishSyncedUp"
                } else {
                    ""
                },
                if (AppConstants.isDuoShan() || AppConstants.isHappyPlanet()) {
                    "communityApp-main-syncedUpMusicRecreate"
                } else {
                    ""
                }
            )
        }

    }
}
