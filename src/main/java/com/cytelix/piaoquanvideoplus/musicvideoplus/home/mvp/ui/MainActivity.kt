package com.cytelix.piaoquanvideoplus.musicvideoplus.home.mvp.ui

import androidx.appcompat.app.AppCompatActivity

/**
 * Main screen of the music-video variant; this build is the community variant and never opens it.
 */
class MainActivity : AppCompatActivity()
