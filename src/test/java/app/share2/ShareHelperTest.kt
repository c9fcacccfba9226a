/*
 * Robolectric tests drive ShareHelper's share calls and inspect the intents that the shadow
 * application records as started. Image shares finish partly off the main thread, so their results
 * are polled with awaitMain, which idles the main looper until something appears; text shares are
 * read at once. A local HttpServer serves a real PNG for the URL variants. onlyResolvable switches
 * on activity resolution to force the chooser and toast fallbacks.
 */
package app.share2

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import app.common.AppPaths
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ShareHelperTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private val shareFile get() = File(AppPaths.shareDir, "shareImg.jpg")
    private val chatUi = ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI")
    private val momentsUi = ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI")
    private lateinit var activity: Activity
    private lateinit var server: HttpServer

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Port 0 lets the system pick a free port, which url() reads back from server.address.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/image.png") { exchange ->
            val png = File("src/main/res/drawable/notification_bg.png").readBytes()
            exchange.sendResponseHeaders(200, png.size.toLong())
            exchange.responseBody.use { it.write(png) }
        }
        server.start()
    }

    @After
    fun tearDown() {
        server.stop(0)
    }

    private fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    private fun bitmap() = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)

    /** Runs the main looper until [what] gives a value, while the IO work goes on elsewhere. */
    private fun <T> awaitMain(millis: Long = 5000, what: () -> T?): T? {
        val deadline = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < deadline) {
            // Idling runs queued main-looper tasks, which is where work posted back from the IO
            // thread lands; without it the callbacks never run.
            shadowOf(Looper.getMainLooper()).idle()
            what()?.let { return it }
            // Sleeping gives the IO thread time between polls; after millis with no value the
            // result is null.
            Thread.sleep(10)
        }
        return null
    }

    /**
     * The !! turns a timeout into a NullPointerException that fails the test.
     */
    private fun awaitStarted(): Intent = awaitMain { shadowOf(app).nextStartedActivity }!!

    /** startActivity itself adds FLAG_GRANT_READ_URI_PERMISSION for an EXTRA_STREAM. */
    private fun assertSharesImage(intent: Intent, component: ComponentName?, flags: Int) {
        assertEquals(Intent.ACTION_SEND, intent.action)
        assertEquals("image/*", intent.type)
        assertEquals(component, intent.component)
        assertEquals(flags, intent.flags)
        // The expected URI is the authority plus the absolute path, the form the FileProvider stub
        // builds, so it holds only against that stub.
        assertEquals(
            Uri.parse("content://com.youying.core.ykkd_file_provider" + shareFile.absolutePath),
            intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
        )
        // The written file must begin with the JPEG start-of-image marker FF D8, so it was encoded
        // as JPEG rather than copied from the PNG source.
        assertArrayEquals(byteArrayOf(0xFF.toByte(), 0xD8.toByte()), shareFile.readBytes().copyOf(2))
    }

    private fun assertNothingShared() {
        // Waits one second for a start that should never come, which keeps the failing-path tests
        // short.
        assertNull(awaitMain(1000) { shadowOf(app).nextStartedActivity })
        assertNull(ShadowToast.getTextOfLatestToast())
        assertFalse(shareFile.exists())
    }

    /** Makes startActivity throw for intents that nothing resolves; [chooser] makes the chooser resolve. */
    private fun onlyResolvable(chooser: Boolean) {
        // With checkActivities on, startActivity throws ActivityNotFoundException when no activity
        // resolves the intent.
        shadowOf(app).checkActivities(true)
        if (chooser) {
            val component = ComponentName("android", "com.android.internal.app.ChooserActivity")
            shadowOf(app.packageManager).addActivityIfNotPresent(component)
            shadowOf(app.packageManager).addIntentFilterForActivity(
                component, IntentFilter(Intent.ACTION_CHOOSER).apply { addCategory(Intent.CATEGORY_DEFAULT) }
            )
        }
    }

    @Test
    fun shareImage_startsWeChatChatScreen() {
        ShareHelper.shareImage(activity, bitmap())
        // From an Activity, the chat share is expected to carry only the read grant, without
        // FLAG_ACTIVITY_NEW_TASK.
        assertSharesImage(awaitStarted(), chatUi, Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    @Test
    fun shareImagePyq_startsWeChatMomentsScreen() {
        ShareHelper.shareImagePyq(activity, bitmap())
        val flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK
        assertSharesImage(awaitStarted(), momentsUi, flags)
    }

    @Test
    fun shareImageFromUrl_loadsThenStartsWeChatChatScreen() {
        ShareHelper.shareImageFromUrl(activity, url("/image.png"))
        assertSharesImage(awaitStarted(), chatUi, Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    @Test
    fun shareImagePyqFromUrl_loadsThenStartsWeChatMomentsScreen() {
        ShareHelper.shareImagePyqFromUrl(activity, url("/image.png"))
        val flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK
        assertSharesImage(awaitStarted(), momentsUi, flags)
    }

    @Test
    fun shareText_goesToWeChatWhenInstalled_elseToChooser() {
        ShareHelper.shareText(activity, "hello")
        // This is read without awaitMain because text sharing is expected to start synchronously;
        // with the package absent, it goes through the chooser.
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("text/plain", inner.type)
        assertEquals("hello", inner.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, inner.flags)

        // Registering the package flips the installed check, so the second call is expected to
        // target the chat screen directly.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mm" })
        ShareHelper.shareText(activity, "hello")
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, intent.action)
        assertEquals("text/plain", intent.type)
        assertEquals(chatUi, intent.component)
        assertEquals("hello", intent.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun shareImage_fallsBackToChooserWhenWeChatCannotStart() {
        // Only the chooser resolves, so the direct start to the chat screen throws and the share
        // must fall back.
        onlyResolvable(chooser = true)
        ShareHelper.shareImage(activity, bitmap())
        val chooser = awaitStarted()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("分享", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        val inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertSharesImage(inner, null, Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    @Test
    fun shareImage_withNullBitmapDoesNothing() {
        ShareHelper.shareImage(activity, null)
        ShareHelper.shareImagePyq(activity, null)
        assertNothingShared()
    }

    @Test
    fun shareImageFromUrl_thatCannotBeReadDoesNothing() {
        // No context matches this path, so the server answers 404 and opening the stream throws
        // FileNotFoundException, an IOException.
        ShareHelper.shareImageFromUrl(activity, url("/missing.png"))
        assertNothingShared()
    }

    @Test
    fun shareImage_showsFailureToastWhenNothingCanStart() {
        // Neither the chat screen nor a chooser resolves, which leaves only the failure toast.
        onlyResolvable(chooser = false)
        ShareHelper.shareImage(activity, bitmap())
        val toast = awaitMain { ShadowToast.getTextOfLatestToast() }!!
        assertTrue(toast, toast.startsWith("分享失败! "))
    }
}
