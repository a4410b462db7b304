/*
 * Robolectric tests of the web page layer, driven through DhWebViewHelper over a started
 * U3DActivity. Every test starts from the same state: a helper that is created, loaded with one
 * URL and shown, with an observer that records each web-to-game call as "method:message" in
 * received. Tests reach the page through helper.webView and the JavaScript interface registered as
 * DhWebViewBridge, and they idle the main looper before asserting so that posted work has run.
 */
package com.dh.usdk.function.webview

import android.app.Application
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.widget.FrameLayout
import com.dh.usdk.function.webview.bridge.DhWebViewBridge
import com.dh.usdk.function.webview.constants.WebConstants
import com.dh.usdk.function.webview.interfaces.IWebViewMessage
import com.dh.usdk.function.webview.log.LogWebUtils
import com.dh.usdk.function.webview.manager.DhWebViewHelper
import com.dh.usdk.function.webview.utils.KeyboardPopWindow
import com.dh.usdk.function.webview.viewcontainer.DhWebActivity
import com.dradarex.u3dcore.U3DActivity
import com.unity3d.player.UnityPlayer
import com.dhu.function.webview.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDisplay
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class WebViewTest {
    private lateinit var controller: ActivityController<U3DActivity>
    private lateinit var activity: U3DActivity
    private val received = mutableListOf<String>()
    private val observer = object : IWebViewMessage {
        override fun onWebMessage(method: String, message: String?) {
            received.add("$method:$message")
        }
    }
    private lateinit var helper: DhWebViewHelper

    /**
     * Runs everything waiting on the main looper; Robolectric's paused looper does not run posted
     * tasks by itself.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Before
    fun startGame() {
        controller = Robolectric.buildActivity(U3DActivity::class.java).setup()
        activity = controller.get()
        helper = DhWebViewHelper()
        helper.setMessageObserver(observer)
        helper.create()
        helper.load("https://example.com/a")
        helper.show()
        idle()
    }

    /**
     * The !! throws if show built no view.
     */
    private val container get() = helper.webView!!
    /**
     * The bridge object the page's JavaScript would call, fetched from the shadow WebView by its
     * registered name.
     */
    private val bridge get() = shadowOf(container.webView).getJavascriptInterface("DhWebViewBridge") as DhWebViewBridge

    @Test
    fun showsThePageOverTheGameThenHidesAndDestroys() {
        // The page's root is added straight to the activity's content view, so it floats over the
        // game.
        assertSame(activity.findViewById<ViewGroup>(android.R.id.content), container.rootView.parent)
        assertEquals(View.VISIBLE, container.rootView.visibility)
        assertEquals("https://example.com/a", shadowOf(container.webView).lastLoadedUrl)
        val navColor = activity.resources.getColor(R.color.webView_navBar)
        assertEquals(navColor, (container.rootView.findViewById<View>(R.id.dh_web_nav).background as ColorDrawable).color)
        // The theme color is kept as # followed by the hex of the ARGB int, so 0xff3366cc becomes
        // #ff3366cc.
        assertEquals("#" + Integer.toHexString(navColor), helper.attributes.themeColor)
        helper.hide()
        idle()
        assertEquals(View.GONE, container.rootView.visibility)
        helper.destroy()
        idle()
        // destroy detaches the view, destroys the WebView and resets the stored URL.
        assertNull(container.rootView.parent)
        assertTrue(shadowOf(container.webView).wasDestroyCalled())
        assertEquals("", helper.attributes.loadUrl)
    }

    @Test
    fun withNoActivityShowDoesNothing() {
        val crashes = mutableListOf<Throwable>()
        val thread = Thread.currentThread()
        val handler = thread.uncaughtExceptionHandler
        // Crashes on this thread are collected instead of failing the run. The old handler is
        // restored before the asserts, so a failing assert does not leave it swapped.
        thread.setUncaughtExceptionHandler { _, e -> crashes.add(e) }
        // With no current activity, the helper has nowhere to attach, and it must neither crash
        // nor build a view.
        UnityPlayer.currentActivity = null
        val lost = DhWebViewHelper().apply { create(); load("https://example.com/a"); show() }
        idle()
        thread.uncaughtExceptionHandler = handler
        assertEquals(listOf<Throwable>(), crashes)
        assertNull(lost.webView)
    }

    @Test
    fun placesThePageAndFullScreenStartsAfresh() {
        helper.setSize(400, 300)
        // 10.9 lands as a left margin of 10, so the x coordinate is truncated, not rounded.
        helper.setPoint(10.9f, 20f)
        helper.setGravity(Gravity.BOTTOM)
        idle()
        val params = container.rootView.layoutParams as FrameLayout.LayoutParams
        assertEquals(listOf(400, 300, 10, 20, Gravity.BOTTOM), listOf(params.width, params.height, params.leftMargin, params.topMargin, params.gravity))
        assertEquals(false, container.full)
        helper.setFullScreen()
        idle()
        val full = container.rootView.layoutParams as FrameLayout.LayoutParams
        // Full screen means both sides at -1 (MATCH_PARENT) and zero margins, and the earlier
        // gravity is reset to NO_GRAVITY rather than kept.
        assertEquals(listOf(-1, -1, 0, 0), listOf(full.width, full.height, full.leftMargin, full.topMargin))
        assertEquals(Gravity.NO_GRAVITY, helper.location.gravity)
        assertEquals(true, container.full)
    }

    @Test
    fun navigatesAndKeepsCanGoBack() {
        // A second history entry and canGoBack let goBack reach the WebView; only the back and
        // reload counts are checked.
        shadowOf(container.webView).pushEntryToHistory("https://example.com/b")
        shadowOf(container.webView).setCanGoBack(true)
        helper.goBack()
        helper.goForward()
        helper.refresh()
        helper.stop()
        helper.showBackAndForwardBtn(false)
        idle()
        assertEquals(1, shadowOf(container.webView).goBackInvocations)
        assertEquals(1, shadowOf(container.webView).reloadInvocations)
        assertEquals(View.GONE, container.rootView.findViewById<View>(R.id.dh_web_back).visibility)
        // Hiding the buttons also turns isCanBack off, and canGoBack(true) turns it back on
        // without waiting for the looper.
        assertFalse(helper.isCanBack())
        helper.canGoBack(true)
        assertTrue(helper.isCanBack())
    }

    @Test
    fun settingsReachTheWebView() {
        helper.setUserAgent("Game/1.0")
        helper.setDefaultFontSize(20f)
        helper.setZoomable(true)
        helper.isShowProgress(false)
        helper.load("https://example.com/c")
        idle()
        val settings = container.webView.settings
        assertEquals("Game/1.0", helper.getUserAgent())
        // The float size 20f arrives as the int 20 that WebSettings keeps.
        assertEquals(listOf<Any>("Game/1.0", 20, true), listOf<Any>(settings.userAgentString, settings.defaultFontSize, settings.supportZoom()))
        container.setWebProgress(50)
        // With progress turned off, a 50 percent update leaves the bar hidden.
        assertEquals(View.GONE, container.webProgressView.visibility)
        helper.setThemeColor("#ff00ff00")
        // There is no idle here, so a theme color set from native code paints the bar at once.
        assertEquals(0xff00ff00.toInt(), (container.rootView.findViewById<View>(R.id.dh_web_nav).background as ColorDrawable).color)
    }

    private fun openInActivity(): DhWebActivity {
        // Landscape differs from the portrait test activity, which makes show start DhWebActivity
        // instead of adding a view.
        helper.setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
        helper.show()
        idle()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(DhWebActivity::class.java.name, intent.component!!.className)
        // The intent carries the game's own orientation, here portrait, in GAME_ORI.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, intent.getSerializableExtra(WebConstants.GAME_ORI))
        // The started activity is built by hand from that intent, because Robolectric only records
        // the start.
        return Robolectric.buildActivity(DhWebActivity::class.java, intent).setup().get()
    }

    @Test
    fun anotherOrientationOpensTheWebActivity() {
        val web = openInActivity()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, web.requestedOrientation)
        val webView = web.findViewById<android.webkit.WebView>(R.id.dh_web_view)
        assertEquals("https://example.com/a", shadowOf(webView).lastLoadedUrl)
        (shadowOf(webView).getJavascriptInterface("DhWebViewBridge") as DhWebViewBridge).getGameData("{\"k\":1}")
        // A bridge call inside DhWebActivity still reaches the observer of the helper that opened
        // it.
        assertEquals(listOf("getGameData:{\"k\":1}"), received)
        helper.setThemeColor("#ff112233")
        assertEquals(0xff112233.toInt(), (web.findViewById<View>(R.id.dh_web_nav).background as ColorDrawable).color)
        (shadowOf(webView).getJavascriptInterface("DhWebViewBridge") as DhWebViewBridge).hide()
        idle()
        // hide called from the page closes the web activity.
        assertTrue(web.isFinishing)
    }

    @Test
    fun backKeyInTheWebActivityLeavesThePageByDefault() {
        val web = openInActivity()
        val webView = web.findViewById<android.webkit.WebView>(R.id.dh_web_view)
        shadowOf(webView).setCanGoBack(true)
        // A down and an up together make one back press. Even though the page could go back, the
        // default leaves the page and finishes the activity.
        listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { web.dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_BACK)) }
        assertEquals(0, shadowOf(webView).goBackInvocations)
        assertTrue(web.isFinishing)
    }

    @Test
    fun sameOrientationOrTurnWindowStaysInPlace() {
        helper.setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        helper.show()
        idle()
        // A matching orientation keeps the page in the game's activity.
        assertNull(shadowOf(activity).nextStartedActivity)
        helper.setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
        // With turn-window support on, even a different orientation stays in place.
        helper.supportTurnWindow(true)
        helper.show()
        idle()
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun bridgeAnswersNativelyOrPassesToTheGame() {
        bridge.getUrlInfo("u")
        bridge.getRoleInfo("r")
        bridge.getGameInfo(null)
        // These getters are not answered natively: each goes to the observer as method:message,
        // with null written as the word null.
        assertEquals(listOf("getUrlInfo:u", "getRoleInfo:r", "getGameInfo:null"), received)
        // The screen rectangle, by contrast, is answered natively as JSON.
        assertTrue(bridge.getScreenRect().startsWith("{\"left\":"))
        bridge.setThemeColor("#ff0000ff")
        bridge.setBackAction(true)
        idle()
        assertEquals(0xff0000ff.toInt(), (container.rootView.findViewById<View>(R.id.dh_web_nav).background as ColorDrawable).color)
        helper.callJsFunc("onGameData({\"gold\":5})")
        idle()
        // callJsFunc passes its script to evaluateJavascript unchanged.
        assertEquals("onGameData({\"gold\":5})", shadowOf(container.webView).lastEvaluatedJavascript)
        bridge.destroy()
        idle()
        // destroy called from the page removes the view from the activity.
        assertNull(container.rootView.parent)
    }

    @Test
    fun downloadGoesToTheSystemAndThePageGoesBack() {
        shadowOf(container.webView).setCanGoBack(true)
        // An apk download goes to the system DownloadManager as one request, and the page goes
        // back once.
        shadowOf(container.webView).getDownloadListener()
            .onDownloadStart("https://example.com/game.apk", "ua", "attachment; filename=game.apk", "application/vnd.android.package-archive", 1024)
        val downloads = shadowOf(activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        assertEquals(1, downloads.requestCount)
        assertEquals(1, shadowOf(container.webView).goBackInvocations)
    }

    @Test
    fun shareOpensTheChooser() {
        // Checks that the method named by CALL_SHARE carries @JavascriptInterface, without which
        // the page's JavaScript cannot call it.
        assertNotNull(DhWebViewBridge::class.java.getMethod(WebConstants.Method.CALL_SHARE, String::class.java).getAnnotation(JavascriptInterface::class.java))
        bridge.callShare("https://example.com/share")
        idle()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The shared URL sits as EXTRA_TEXT in the intent that the chooser wraps.
        assertEquals("https://example.com/share", share.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun keyboardHeightReachesThePage() {
        val display = shadowOf(ShadowDisplay.getDefaultDisplay())
        val full = ShadowDisplay.getDefaultDisplay().height
        // A display 840 pixels shorter than full is read as an 840-pixel keyboard once pause and
        // resume have run.
        display.setHeight(full - 840)
        controller.pause().resume()
        assertEquals(840, bridge.onKeyBoardHeight())
        controller.pause().stop().destroy()
        // Reads Application's private callback list by reflection to check that the keyboard
        // watcher unregisters itself on destroy.
        val callbacks = Application::class.java.getDeclaredField("mActivityLifecycleCallbacks").apply { isAccessible = true }
        assertTrue((callbacks.get(activity.application) as List<*>).none { it is KeyboardPopWindow })
    }

    @Test
    fun keyboardUnder300PixelsOrInTheOtherOrientationIsSkipped() {
        val heights = mutableListOf<Int>()
        val display = shadowOf(ShadowDisplay.getDefaultDisplay())
        val full = ShadowDisplay.getDefaultDisplay().height
        KeyboardPopWindow(activity, WebConstants.ORIENTATION_PORTRAIT).also { it.windowStateListener = { h -> heights.add(h) } }.apply {
            display.setHeight(full - 300)
            onGlobalLayout()
            display.setHeight(full - 301)
            onGlobalLayout()
        }
        KeyboardPopWindow(activity, WebConstants.ORIENTATION_LANDSCAPE).also { it.windowStateListener = { h -> heights.add(h) } }.onGlobalLayout()
        // A drop of exactly 300 reports 0 while 301 reports 301, so only a drop of more than 300
        // pixels counts as a keyboard; the landscape watcher in this portrait activity reports
        // nothing.
        assertEquals(listOf(0, 301), heights)
    }

    @Test
    fun setDebugTurnsTheLogOnAndOff() {
        helper.setDebug(true)
        LogWebUtils.d("on")
        helper.setDebug(false)
        LogWebUtils.d("off")
        // Only the line logged while debug was on reaches the DhWebView tag.
        assertEquals(listOf("on"), ShadowLog.getLogsForTag("DhWebView").map { it.msg })
    }
}
