/*
 * Checks WxShareHelper end to end under Robolectric: each share goes through the real OpenSDK to
 * the simulated WeChat, and the decoded request is asserted on. A local HTTP server, started for
 * each test, serves a 40×30 red PNG at /image.png and answers 404 to everything else, so a
 * URL-based share either downloads a real picture or fails. Helpers run a share in both scenes,
 * friend and then Moments, and check the picture, thumbnail and transaction of what arrived. The
 * last tests cover a missing WeChat, a failed download and a link whose thumbnail cannot be
 * fetched.
 */
package app.share.wechat

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.view.Gravity
import com.sun.net.httpserver.HttpServer
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX.Req.WXSceneSession
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX.Req.WXSceneTimeline
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject
import com.tencent.mm.opensdk.modelmsg.WXTextObject
import com.tencent.mm.opensdk.modelmsg.WXVideoObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WxShareHelperTest {
    /**
     * Port 0 lets the system pick a free port; the real port is read back from server.address
     * after start.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private lateinit var imageUrl: String
    private lateinit var missingUrl: String

    @Before
    fun setUp() {
        val png = ByteArrayOutputStream()
        // The PNG is encoded once and its bytes are reused for every request.
        picture().compress(Bitmap.CompressFormat.PNG, 100, png)
        server.createContext("/") { exchange ->
            val found = exchange.requestURI.path == "/image.png"
            // A length of -1 tells HttpServer that no body follows, so the 404 carries none and
            // nothing is written.
            exchange.sendResponseHeaders(if (found) 200 else 404, if (found) png.size().toLong() else -1)
            if (found) exchange.responseBody.write(png.toByteArray())
            exchange.close()
        }
        server.start()
        imageUrl = "http://127.0.0.1:${server.address.port}/image.png"
        missingUrl = "http://127.0.0.1:${server.address.port}/missing.png"
        // Every test starts with WeChat installed; the test without WeChat removes it again.
        WeChatStandIn.install()
    }

    @After
    fun tearDown() = server.stop(0)

    private fun picture(): Bitmap {
        val bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.RED)
        return bitmap
    }

    /** Runs [share] for each scene and gives what WeChat received, after checking the app id and scene. */
    private fun receivedInBothScenes(share: (Boolean) -> Unit) = listOf(true to WXSceneSession, false to WXSceneTimeline).map { (friend, scene) ->
        share(friend)
        // The default five-second wait applies; a share that never reaches WeChat makes the !!
        // throw and fails the test.
        val got = WeChatStandIn.awaitReceived()!!
        assertEquals("wx_app", got.appId)
        // true maps to WXSceneSession and false to WXSceneTimeline, so the Wx method must send to
        // a friend and the Pyq method to Moments.
        assertEquals(scene, got.req.scene)
        got.req
    }

    private fun assertJpegThumb(thumb: ByteArray?) {
        // The thumbnail must be non-empty and at most 32767 bytes.
        assertTrue(thumb!!.size in 1..32767)
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the thumbnail must be JPEG even though
        // the source was PNG.
        assertEquals(0xFF.toByte(), thumb[0])
        assertEquals(0xD8.toByte(), thumb[1])
    }

    private fun assertTitledWithThumb(req: SendMessageToWX.Req, transactionPrefix: String) {
        assertEquals("Title", req.message.title)
        assertEquals("Content", req.message.description)
        assertJpegThumb(req.message.thumbData)
        // The transaction must be the given prefix followed only by digits, for example
        // webpage12345.
        assertTrue(req.transaction.matches(Regex("$transactionPrefix\\d+")))
    }

    private fun assertPictureWithThumb(req: SendMessageToWX.Req) {
        val imageData = (req.message.mediaObject as WXImageObject).imageData
        val image = BitmapFactory.decodeByteArray(imageData, 0, imageData.size)
        // The full picture is sent, not shrunk: the decoded image keeps its 40×30 size, while the
        // thumbnail is checked separately.
        assertEquals(40, image.width)
        assertEquals(30, image.height)
        assertJpegThumb(req.message.thumbData)
        assertTrue(req.transaction.matches(Regex("img\\d+")))
    }

    @Test
    fun sharesImageFromUrl() {
        receivedInBothScenes {
            if (it) WxShareHelper.shareImageUrlToWx("wx_app", "com.example", imageUrl)
            else WxShareHelper.shareImageUrlToPyq("wx_app", "com.example", imageUrl)
        }.forEach { req ->
            assertPictureWithThumb(req)
        }
    }

    @Test
    fun sharesText() {
        receivedInBothScenes {
            if (it) WxShareHelper.shareTextToWx("wx_app", "com.example", "hello 微信")
            else WxShareHelper.shareTextToPyq("wx_app", "com.example", "hello 微信")
        }.forEach { req ->
            assertEquals("hello 微信", (req.message.mediaObject as WXTextObject).text)
            // The text also goes into the message description.
            assertEquals("hello 微信", req.message.description)
        }
    }

    @Test
    fun sharesLink() {
        receivedInBothScenes {
            if (it) WxShareHelper.shareUrlToWx("wx_app", "com.example", "Title", "Content", imageUrl, "https://example.com/page")
            else WxShareHelper.shareUrlToPyq("wx_app", "com.example", "Title", "Content", imageUrl, "https://example.com/page")
        }.forEach { req ->
            assertEquals("https://example.com/page", (req.message.mediaObject as WXWebpageObject).webpageUrl)
            assertTitledWithThumb(req, "webpage")
        }
    }

    @Test
    fun sharesBitmapAndRecyclesIt() {
        // Two bitmaps are needed, since each share recycles the one it is given, and a recycled
        // bitmap could not serve the second share.
        val bitmaps = listOf(picture(), picture())
        receivedInBothScenes {
            if (it) WxShareHelper.shareBitmapToWx("wx_app", "com.example", bitmaps[0])
            else WxShareHelper.shareBitmapToPyq("wx_app", "com.example", bitmaps[1])
        }.forEach { req ->
            assertPictureWithThumb(req)
        }
        // After both shares, each bitmap has been recycled by the helper.
        assertTrue(bitmaps.all { it.isRecycled })
    }

    @Test
    fun sharesMiniProgram() {
        // The mini program has no Moments variant, so only one request is expected, in the friend
        // scene.
        WxShareHelper.shareMiniProgram("wx_app", "com.example", "gh_mini", "pages/index", "Title", "Content", imageUrl, "https://example.com/fallback")
        val got = WeChatStandIn.awaitReceived()!!
        assertEquals("wx_app", got.appId)
        assertEquals(WXSceneSession, got.req.scene)
        val mini = got.req.message.mediaObject as WXMiniProgramObject
        assertEquals("https://example.com/fallback", mini.webpageUrl)
        // The release build of the mini program is requested, with the web URL carried alongside
        // it.
        assertEquals(WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE, mini.miniprogramType)
        // The SDK itself adds "@app" to the original id and ".html" to the page path on the way.
        assertEquals("gh_mini@app", mini.userName)
        assertEquals("pages/index.html", mini.path)
        assertTitledWithThumb(got.req, "miniProgram")
    }

    @Test
    fun sharesVideo() {
        receivedInBothScenes {
            if (it) WxShareHelper.shareVideoToWx("wx_app", "com.example", "Title", "Content", imageUrl, "https://example.com/video.mp4")
            else WxShareHelper.shareVideoToPyq("wx_app", "com.example", "Title", "Content", imageUrl, "https://example.com/video.mp4")
        }.forEach { req ->
            assertEquals("https://example.com/video.mp4", (req.message.mediaObject as WXVideoObject).videoUrl)
            assertTitledWithThumb(req, "video")
        }
    }

    @Test
    fun withoutWeChatShowsCentredToastAndSendsNothing() {
        // Undoes the install from setUp so that the helper finds no WeChat package.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).removePackage("com.tencent.mm")
        WxShareHelper.shareTextToWx("wx_app", "com.example", "hello")
        assertEquals("没有安装微信!", ShadowToast.getTextOfLatestToast())
        assertEquals(Gravity.CENTER, ShadowToast.getLatestToast().gravity)
        // Half a second with no started activity shows that nothing went to WeChat.
        assertNull(WeChatStandIn.awaitReceived(500))
    }

    @Test
    fun failedImageDownloadSendsNothing() {
        WxShareHelper.shareImageUrlToWx("wx_app", "com.example", missingUrl)
        // A 404 for the image means no request is sent at all, unlike a link whose thumbnail
        // fails.
        assertNull(WeChatStandIn.awaitReceived(1000))
    }

    @Test
    fun linkIsSentWithoutThumbnailWhenImageIsMissing() {
        WxShareHelper.shareUrlToWx("wx_app", "com.example", "Title", "Content", missingUrl, "https://example.com/page")
        val req = WeChatStandIn.awaitReceived()!!.req
        assertEquals("https://example.com/page", (req.message.mediaObject as WXWebpageObject).webpageUrl)
        // The link still goes out, only without thumbnail data.
        assertNull(req.message.thumbData)
    }
}
