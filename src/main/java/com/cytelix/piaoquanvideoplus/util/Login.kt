/*
 * Keeps the logged-in user in memory, in preferences as JSON, and as the HTTP client's token.
 * restoreLoginUser reloads the user at start. doAfterLogin runs a piece of work right away, or
 * after a one-tap phone login whose token the server exchanges for a user. A successful login
 * saves the user, closes the login page, posts a LoginEvent and then runs the work.
 */
package com.cytelix.piaoquanvideoplus.util

import android.content.Context
import com.cytelix.module.common.PrefUtils
import com.cytelix.module.http.http.BaseResponseSubscriber
import com.cytelix.module.http.http.HttpClient
import com.cytelix.piaoquanvideoplus.R
import com.cytelix.piaoquanvideoplus.api.UserService
import com.cytelix.piaoquanvideoplus.bean.UserBean
import com.cytelix.piaoquanvideoplus.common.LoginEvent
import com.cytelix.piaoquanvideoplus.common.mRxManager
import com.cytelix.piaoquanvideoplus.view.popwindow.AuthViewDelegate
import com.google.gson.Gson
import com.mobile.auth.gatewayauth.AuthRegisterViewConfig
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import com.mobile.auth.gatewayauth.TokenResultListener
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

private const val KEY_LOGIN_USER = "LOGIN_USER"

/**
 * The logged-in user, null when logged out.
 */
var currentUser: UserBean? = null
    private set

fun isLogin() = currentUser != null

/**
 * Takes up the user stored by an earlier login, or none.
 */
fun restoreLoginUser(context: Context) {
    setLoginUser(PrefUtils.getString(context, KEY_LOGIN_USER, null)?.let { Gson().fromJson(it, UserBean::class.java) })
}

private fun setLoginUser(user: UserBean?) {
    currentUser = user
    // When logged out, the token becomes empty rather than keeping the previous user's.
    HttpClient.token = user?.token ?: ""
}

/**
 * Runs action at once when logged in; otherwise opens the one-tap login page, trades its token
 * for a user at the server, and runs action after the login.
 */
fun doAfterLogin(context: Context, action: () -> Unit) {
    if (isLogin()) {
        action()
        return
    }
    // lateinit lets the listener refer to helper, which is assigned only once getInstance returns.
    lateinit var helper: PhoneNumberAuthHelper
    helper = PhoneNumberAuthHelper.getInstance(context, object : TokenResultListener {
        override fun onTokenSuccess(ret: String) {
            mRxManager.add(UserService.getInstance().oneKeyLogin(JSONObject(ret).optString("token"))
                .subscribe(object : BaseResponseSubscriber<UserBean>(true) {
                    override fun responseOnNext(t: UserBean) {
                        PrefUtils.putString(context, KEY_LOGIN_USER, Gson().toJson(t))
                        setLoginUser(t)
                        helper.quitLoginPage()
                        EventBus.getDefault().post(LoginEvent())
                        action()
                    }
                }))
        }

        // On failure the page closes and action is not run.
        override fun onTokenFailed(ret: String) {
            helper.quitLoginPage()
            ToastUtil.showToast("一键登录失败：" + JSONObject(ret).optString("msg"))
        }
    })
    helper.addAuthRegisterViewConfig(AuthRegisterViewConfig.Builder()
        .setLayout(R.layout.layout_auth_login_custom, AuthViewDelegate(helper)).build())
    // Waits at most 5000 ms for the token.
    helper.getLoginToken(context, 5000)
}
