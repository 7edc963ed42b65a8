/*
 * A bottom sheet with a logout row and a cancel row. Both rows dismiss the sheet, and only the
 * logout row then runs the callback.
 */
package com.cytelix.piaoquanvideoplus.view.popwindow

import android.content.Context
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.view.BaseBottomView

class MineSettingMoreWindow(ctx: Context, onItemClick:() -> Unit) : BaseBottomView(ctx,false){

    init {
        // The sheet is dismissed before the callback runs.
        contentView.findViewById<LinearLayout>(R.id.logout_layout).setOnClickListener {
            dismiss()
            onItemClick()
        }
        contentView.findViewById<RelativeLayout>(com.cytelix.community.R.id.cancel).setOnClickListener {
            dismiss()
        }

    }

    override fun getLayoutId(): Int {
        return R.layout.layout_mine_setting_more
    }
}
