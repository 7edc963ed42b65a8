/*
 * Lets code in this package name the utilcode library's SPUtils directly.
 */
package com.cytelix.piaoquanvideoplus.util

typealias SPUtils = com.blankj.utilcode.util.SPUtils
