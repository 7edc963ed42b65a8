package com.cytelix.piaoquanvideoplus.bean

/**
 * The logged-in user; token is the session token the server gave at login.
 */
class UserBean(
    var uid: Int = 0,
    var nickName: String? = null,
    var avatarUrl: String? = null,
    var token: String = ""
)
