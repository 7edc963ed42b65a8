/*
 * Tempo settings: a map of Double keys to Double values for custom tempo, plus fast and slow
 * values.
 */
package com.cytelix.piaoquanvideoplus.musicvideoplus.view

data class TempoConfig(
    var customTempo: MutableMap<Double, Double>,
    var fast: Double,
    var slow: Double
)
