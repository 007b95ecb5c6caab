/*
 * Runs the text share against the simulated WeChat, once to a friend and once to Moments, and
 * prints the app id, scene, text and transaction of each request received.
 */
package app.share.wechat

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXTextObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The README's example: shares the text given by -Dtext to a WeChat friend and to Moments, and
 * prints what WeChat received. Run it by name: mvn -q test -Dtest=ShareExample -Dtext="…"
 */
@RunWith(RobolectricTestRunner::class)
class ShareExample {
    @Test
    fun shareText() {
        // Must run before sharing, so that the share finds a WeChat package to send to.
        WeChatStandIn.install()
        val text = System.getProperty("text", "Hello from WxShareHelper")
        WxShareHelper.shareTextToWx("wx_example_app", "com.example.app", text)
        printReceived(WeChatStandIn.awaitReceived())
        WxShareHelper.shareTextToPyq("wx_example_app", "com.example.app", text)
        printReceived(WeChatStandIn.awaitReceived())
    }

    private fun printReceived(got: WeChatStandIn.Received?) {
        // awaitReceived gives null after its default five seconds, so this fails the run if WeChat
        // was never started.
        val req = got!!.req
        val scene = if (req.scene == SendMessageToWX.Req.WXSceneSession) "friend (WXSceneSession)" else "Moments (WXSceneTimeline)"
        println("WeChat received: app id ${got.appId}, scene $scene, text \"${(req.message.mediaObject as WXTextObject).text}\", transaction ${req.transaction}")
    }
}
