/*
 * Container view that inflates its fixed child layout into itself from every constructor, so it is
 * filled the same way whether built from XML or from code.
 */
package com.cytelix.piaoquanvideoplus.musicvideoplus.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout

import com.cytelix.piaoquanvideoplus.R

class CardPointFunLayout : RelativeLayout {
    constructor(context: Context?) : super(context) {
        // Inflating with this as root attaches the layout's views directly under this
        // RelativeLayout; this.context is used because the superclass has already stored the
        // nullable argument.
        LayoutInflater.from(this.context).inflate(R.layout.layout_card_point_fun_view, this)
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        LayoutInflater.from(this.context).inflate(R.layout.layout_card_point_fun_view, this)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        LayoutInflater.from(this.context).inflate(R.layout.layout_card_point_fun_view, this)
    }
}
