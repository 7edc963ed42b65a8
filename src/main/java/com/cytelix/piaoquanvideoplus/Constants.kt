package com.cytelix.piaoquanvideoplus

object Constants {
    /** The name of the app's SPUtils store. */
    const val SPTAG = "piaoquan_sp"

    /** Result code of the music chooser when a music was picked, the music under BG_MUSIC_BEAN. */
    const val RESULT_BG_MUSIC_UI = 1001
    /**
     * Intent extra key under which the chooser returns the picked music.
     */
    const val BG_MUSIC_BEAN = "bg_music_bean"
}
