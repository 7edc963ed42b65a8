package com.cytelix.piaoquanvideoplus.common

import com.cytelix.piaoquanvideoplus.util.ToastUtil

/**
 * Tells the user there is no network.
 */
fun NotNetToast() {
    // The text says the network is poor and asks the user to check the connection.
    ToastUtil.showXMToast("网络不给力，请检查网络连接")
}
