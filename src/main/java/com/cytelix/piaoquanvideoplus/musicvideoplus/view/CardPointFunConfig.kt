/*
 * Pairs a mode's display settings with its list of rhythm-change strings.
 */
package com.cytelix.piaoquanvideoplus.musicvideoplus.view

data class CardPointFunConfig(
    var model: CardPointModelConfig,
    var rhythmChange: List<String>
)
