package com.cytelix.piaoquanvideoplus

import android.app.Application

class App : Application()
