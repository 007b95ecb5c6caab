// Stand-in: WechatSp is not in the served WeChat OpenSDK. It keeps the WeChat app id and package
// that a share is given in SharedPreferences.
package com.tencent.mm.opensdk.utils

import android.content.Context
import android.content.SharedPreferences

class WechatSp private constructor(private val sp: SharedPreferences) {
    fun putWxAppIdValue(value: String) = sp.edit().putString(KEY_APP_ID, value).apply()

    fun putWxAppPkgValue(value: String) = sp.edit().putString(KEY_APP_PKG, value).apply()

    fun getWxAppIdValue(): String? = sp.getString(KEY_APP_ID, null)

    companion object {
        private const val KEY_APP_ID = "wx_app_id"
        private const val KEY_APP_PKG = "wx_app_pkg"

        @JvmStatic
        fun with(context: Context) = WechatSp(context.getSharedPreferences("wechat_sp", Context.MODE_PRIVATE))
    }
}
