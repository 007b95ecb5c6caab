/*
 * Exposes a static factory for the WeChat OpenSDK API object, bound to the app id that WechatSp
 * has stored for the running Application.
 */
package com.hnyf.yunzhuan.base

import android.app.Application
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.tencent.mm.opensdk.utils.WechatSp
import com.xiangzi.libcommon.AppGlobals

class MyApplication : Application() {
    companion object {
        /**
         * { 微信 API }, for the app id that saveWxConfig stored, registered with WeChat.
         */
        @JvmStatic
        fun getWxApi(): IWXAPI {
            val app = AppGlobals.getApplication()
            val wxAppId = WechatSp.with(app).getWxAppIdValue()
            // A fresh API object is created and registered on each call; none is cached.
            val api = WXAPIFactory.createWXAPI(app, wxAppId)
            api.registerApp(wxAppId)
            return api
        }
    }
}
