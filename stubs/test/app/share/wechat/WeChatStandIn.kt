// Stand-in for WeChat, another program that these machines lack: a package "com.tencent.mm" in
// Robolectric's package manager, signed with the certificate that the OpenSDK checks WeChat
// against. What WeChat would receive is the Intent that the SDK starts.
package app.share.wechat

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.net.Uri
import android.os.Looper
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

object WeChatStandIn {
    /** One request as WeChat gets it: the app id from `_mmessage_content` and the decoded Req. */
    class Received(val appId: String, val req: SendMessageToWX.Req)

    fun install() {
        val field = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE")
        field.isAccessible = true
        val info = PackageInfo()
        info.packageName = "com.tencent.mm"
        info.signatures = arrayOf(Signature(field.get(null) as String))
        /**
         * Only package info with the expected signature is registered; unlike a real WeChat
         * install, no activity here handles the Intent the SDK starts, so Robolectric merely
         * records it for awaitReceived to read back.
         */
        shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(info)
    }

    /** Idles the main looper until the SDK starts WeChat, for at most [timeoutMs]; null if it never does. */
    fun awaitReceived(timeoutMs: Long = 5000): Received? {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            val intent: Intent? = app.nextStartedActivity
            if (intent != null) {
                val extras = intent.extras!!
                val req = SendMessageToWX.Req()
                req.fromBundle(extras)
                return Received(Uri.parse(extras.getString("_mmessage_content")).getQueryParameter("appid")!!, req)
            }
            Thread.sleep(10)
        }
        return null
    }
}
