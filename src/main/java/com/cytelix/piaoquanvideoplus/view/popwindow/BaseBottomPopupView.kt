package com.cytelix.piaoquanvideoplus.view.popwindow

import android.content.Context
import com.lxj.xpopup.core.BottomPopupView

/**
 * The app's bottom sheets.
 */
abstract class BaseBottomPopupView(context: Context) : BottomPopupView(context)
