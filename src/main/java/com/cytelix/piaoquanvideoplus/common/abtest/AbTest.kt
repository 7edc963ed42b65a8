package com.cytelix.piaoquanvideoplus.common.abtest

/**
 * Toast shown after a favourite.
 */
val favoriteToastText = "已添加到喜欢"
