/*
 * Callback that a popup calls when it closes, with no arguments.
 */
package com.cytelix.piaoquanvideoplus.videocreate.callback

interface OnPopupCloseListener {
    fun onClose()
}
