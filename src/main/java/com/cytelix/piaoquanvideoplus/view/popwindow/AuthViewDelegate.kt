/*
 * Hooks the close button in a custom view on the phone-number login page so that tapping it leaves
 * that page through the helper.
 */
package com.cytelix.piaoquanvideoplus.view.popwindow

import android.view.View
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import com.mobile.auth.gatewayauth.ui.AbstractPnsViewDelegate
import com.cytelix.community.R

class AuthViewDelegate(private val helper: PhoneNumberAuthHelper) : AbstractPnsViewDelegate(){

    override fun onViewCreated(view: View) {
        findViewById<View>(R.id.btn_close).setOnClickListener { helper.quitLoginPage() }
    }
}
