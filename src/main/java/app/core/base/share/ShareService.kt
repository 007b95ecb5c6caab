/*
 * Declares the share operations that callers use to send content through WeChat: images by URL or
 * Bitmap, plain text, links, videos and a mini program. Every method first takes the WeChat app id
 * and package name to share under. Each content kind except the mini program comes as a pair, one
 * method ending in Wx and one in Pyq, with otherwise identical parameters.
 */
package app.core.base.share

import android.graphics.Bitmap

/**
 * 分享服务
 **/
interface ShareService {
    fun shareImageUrlToWx(shareWxAppId: String, shareWxPackageName: String, shareImageUrl: String)
    fun shareImageUrlToPyq(shareWxAppId: String, shareWxPackageName: String, shareImageUrl: String)
    fun shareTextToWx(shareWxAppId: String, shareWxPackageName: String, shareContent: String)
    fun shareTextToPyq(shareWxAppId: String, shareWxPackageName: String, shareContent: String)
    fun shareUrlToWx(shareWxAppId: String, shareWxPackageName: String, shareTitle: String, shareContent: String, shareImageUrl: String, shareUrl: String)
    fun shareUrlToPyq(shareWxAppId: String, shareWxPackageName: String, shareTitle: String, shareContent: String, shareImageUrl: String, shareUrl: String)
    fun shareBitmapToWx(shareWxAppId: String, shareWxPackageName: String, bitmap: Bitmap)
    fun shareBitmapToPyq(shareWxAppId: String, shareWxPackageName: String, bitmap: Bitmap)
    fun shareMiniProgram(shareWxAppId: String, shareWxPackageName: String, miniProgramId: String, miniPath: String, shareTitle: String, shareContent: String, shareImageUrl: String, shareUrl: String)
    fun shareVideoToWx(shareWxAppId: String, shareWxPackageName: String, shareTitle: String, shareContent: String, shareThumbUrl: String, shareUrl: String)
    fun shareVideoToPyq(shareWxAppId: String, shareWxPackageName: String, shareTitle: String, shareContent: String, shareThumbUrl: String, shareUrl: String)
}
