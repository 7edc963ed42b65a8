package com.cytelix.piaoquanvideoplus

import androidx.appcompat.app.AppCompatActivity

/**
 * Main screen of the piaoquan variant; this build is the community variant and never opens it.
 */
class MainActivity : AppCompatActivity()
