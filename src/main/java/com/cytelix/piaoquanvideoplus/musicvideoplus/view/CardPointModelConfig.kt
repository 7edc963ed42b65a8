/*
 * Label, selected and unselected text colours and backgrounds, and optional tempo settings for one
 * mode.
 */
package com.cytelix.piaoquanvideoplus.musicvideoplus.view

data class CardPointModelConfig(
    var modelTxt: String?,
    var selectTxtColor: Int?,
    var unSelectTxtColor: Int?,
    var selectBg: Int?,
    var unSelectBg: Int?,
    var customTempo: TempoConfig?
)
