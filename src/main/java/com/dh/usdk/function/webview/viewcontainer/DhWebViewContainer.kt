/*
 * Lays a web view with nav bar and progress view over an activity's content and carries out page,
 * bridge and game calls on it. The constructor calls onCreate, which reads the orientation,
 * inflates and wires the views, gives the web view a DhWebViewBridge, and adds the root view
 * hidden. show makes it visible, hide only hides it, and destroy removes and destroys it; after
 * that, onCreate builds new views. The destroyed flag keeps onCreate from building twice and lets
 * hide and destroy return early once torn down.
 */
package com.dh.usdk.function.webview.viewcontainer

import android.app.Activity
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import com.dh.usdk.function.webview.bean.DhWebAttributes
import com.dh.usdk.function.webview.bean.DhWebLocation
import com.dh.usdk.function.webview.bridge.DhWebViewBridge
import com.dh.usdk.function.webview.constants.WebConstants
import com.dh.usdk.function.webview.interfaces.IWebViewMessage
import com.dh.usdk.function.webview.interfaces.IWebViewModules
import com.dh.usdk.function.webview.log.LogWebUtils
import com.dh.usdk.function.webview.utils.DhWebViewUtil
import com.dh.usdk.function.webview.utils.KeyboardPopWindow
import com.dhu.function.webview.R

/**
 * The page on an activity's screen: a web view under a nav bar (back, forward, close) with a
 * progress view, added over the activity's content. Build it with the activity, then onCreate with
 * the game's orientation ("game_ori").
 */
class DhWebViewContainer(override val activity: Activity, bundle: Bundle) : IWebViewModules {

    override lateinit var rootView: ViewGroup
    override lateinit var webView: WebView
    override lateinit var webProgressView: View
    override lateinit var close: ImageView
    private lateinit var navBar: View
    private lateinit var back: ImageView
    private lateinit var forward: ImageView
    private var keyboard: KeyboardPopWindow? = null
    /**
     * Starts true so the first onCreate builds the views; destroy sets it back so a later onCreate
     * builds them again.
     */
    private var destroyed = true
    private var showProgress = true
    /**
     * When true, a back key release goes back in page history if there is any; set from
     * canKeyGoBack in load and by setBackAction.
     */
    private var webBack = false

    lateinit var jsMessage: DhWebViewBridge

    override var ori: Int = WebConstants.ORIENTATION_PORTRAIT
    override var boardHeight: Int = 0
    /**
     * Null until setWindowAdaptation runs; then true only when both width and height were
     * stretched.
     */
    override var full: Boolean? = null
    /**
     * Until the game sets an observer, page data requests are only logged.
     */
    override var iMessage: IWebViewMessage = object : IWebViewMessage {
        override fun onWebMessage(method: String, message: String?) {
            LogWebUtils.d("no IWebViewMessage for $method")
        }
    }

    init {
        onCreate(bundle)
    }

    /**
     * Builds the views again after destroy, and takes the screen orientation from "game_ori".
     */
    fun onCreate(bundle: Bundle) {
        // Only exactly SCREEN_ORIENTATION_LANDSCAPE counts as landscape; a missing key, sensor
        // landscape and reverse landscape all give portrait.
        ori = if (bundle.getInt(WebConstants.GAME_ORI, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
            WebConstants.ORIENTATION_LANDSCAPE else WebConstants.ORIENTATION_PORTRAIT
        // The keyboard window gets the new orientation even when the views already exist and the
        // method returns below.
        keyboard?.orientation = ori
        if (!destroyed) return
        destroyed = false
        // Inflated with no parent; the layout params come from addContentView below.
        rootView = LayoutInflater.from(activity).inflate(R.layout.dh_web_container, null) as ViewGroup
        webView = rootView.findViewById(R.id.dh_web_view)
        webProgressView = rootView.findViewById(R.id.dh_web_progress)
        navBar = rootView.findViewById(R.id.dh_web_nav)
        back = rootView.findViewById(R.id.dh_web_back)
        forward = rootView.findViewById(R.id.dh_web_forward)
        close = rootView.findViewById(R.id.dh_web_close)
        back.setOnClickListener { goBack() }
        forward.setOnClickListener { goForward() }
        close.setOnClickListener { hide() }
        // Consumes the key only on release, with webBack set and history to go back to; otherwise
        // it returns false and the activity handles back as usual.
        webView.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP && webBack && webView.canGoBack()) {
                webView.goBack()
                true
            } else false
        }
        // The bridge is made before initWebView, which is given it to expose to the page.
        jsMessage = DhWebViewBridge(this)
        DhWebViewUtil.initWebView(webView, jsMessage, this)
        // Stays hidden until show(), though it is added to the screen right away.
        rootView.visibility = View.GONE
        activity.addContentView(rootView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // Every height the keyboard window reports is stored in boardHeight, which the bridge's
        // onKeyBoardHeight returns to the page.
        keyboard = KeyboardPopWindow(activity, ori).also { it.windowStateListener = { height -> boardHeight = height } }
        // A fresh web view has no history, so this starts back and forward disabled and dimmed.
        updateNav()
    }

    fun setMessageObserver(message: IWebViewMessage) {
        iMessage = message
    }

    /**
     * Both flags are set before loading starts, so the first progress event and the first back key
     * already use them.
     */
    fun load(attributes: DhWebAttributes) {
        showProgress = attributes.loadProcess
        webBack = attributes.canKeyGoBack
        DhWebViewUtil.loadWebView(attributes, webView)
    }

    override fun setThemeColor(color: String) {
        try {
            // parseColor takes #RRGGBB, #AARRGGBB or a colour name, so "#ff2e7d32" works; a value
            // it rejects is logged and the bar keeps its colour.
            navBar.setBackgroundColor(Color.parseColor(color))
        } catch (e: IllegalArgumentException) {
            LogWebUtils.i("bad theme colour $color")
        }
    }

    fun setViewAttributes(location: DhWebLocation) {
        // Replaces the root view's params outright: a location 800 wide, 600 high, left 40 and top
        // 60 gives those size and margin values, with any earlier stretching undone.
        val params = FrameLayout.LayoutParams(location.width, location.height, location.gravity)
        params.leftMargin = location.left
        params.topMargin = location.top
        rootView.layoutParams = params
    }

    /**
     * true stretches the page across that side of the screen; false keeps the size and point set.
     */
    fun setWindowAdaptation(fullWidth: Boolean, fullHeight: Boolean) {
        full = fullWidth && fullHeight
        val params = rootView.layoutParams as FrameLayout.LayoutParams
        if (fullWidth) {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT
            params.leftMargin = 0
        }
        if (fullHeight) {
            params.height = ViewGroup.LayoutParams.MATCH_PARENT
            params.topMargin = 0
        }
        rootView.layoutParams = params
    }

    fun setFullAdaptation() {
        setWindowAdaptation(true, true)
    }

    override fun show(hideNavigationBar: Boolean) {
        navBar.visibility = if (hideNavigationBar) View.GONE else View.VISIBLE
        rootView.visibility = View.VISIBLE
        // Brought to the front so content views added after this container do not cover the page.
        rootView.bringToFront()
        keyboard?.show()
        // Focus goes to the web view so its key listener sees the back key.
        requestFocus()
    }

    fun showNavigation(showBtn: Boolean) {
        val visibility = if (showBtn) View.VISIBLE else View.GONE
        back.visibility = visibility
        forward.visibility = visibility
    }

    override fun setWebProgress(progress: Int) {
        (webProgressView as ProgressBar).progress = progress
        webProgressView.visibility = if (showProgress && progress < 100) View.VISIBLE else View.GONE
    }

    override fun getWebViewRect(): Rect {
        val location = IntArray(2)
        webView.getLocationOnScreen(location)
        // Screen position plus the view's current size; a view not yet laid out has width and
        // height 0.
        return Rect(location[0], location[1], location[0] + webView.width, location[1] + webView.height)
    }

    override fun updateNav() {
        setCanGoBack(webView.canGoBack())
        forward.isEnabled = webView.canGoForward()
        // Disabled buttons are dimmed to alpha 0.4 rather than hidden.
        forward.alpha = if (forward.isEnabled) 1f else 0.4f
    }

    override fun setCanGoBack(canBack: Boolean) {
        back.isEnabled = canBack
        back.alpha = if (canBack) 1f else 0.4f
    }

    /**
     * true: the back key goes back in the page's history before it leaves the page.
     */
    override fun setBackAction(webBack: Boolean) {
        this.webBack = webBack
    }

    override fun requestFocus() {
        webView.requestFocus()
    }

    override fun refresh() {
        webView.reload()
    }

    override fun stop() {
        webView.stopLoading()
    }

    override fun goForward() {
        // Does nothing when there is no forward history, so the nav buttons are safe to press
        // anytime.
        if (webView.canGoForward()) webView.goForward()
    }

    override fun goBack() {
        if (webView.canGoBack()) webView.goBack()
    }

    override fun hide() {
        // The views stay alive after hide, so show() brings the same page back. Inside
        // DhWebActivity, though, hiding finishes that activity.
        if (destroyed) return
        keyboard?.close()
        rootView.visibility = View.GONE
        (activity as? DhWebActivity)?.finish()
    }

    override fun destroy() {
        // Returns early on a second call, so the views are removed and the web view destroyed only
        // once per onCreate.
        if (destroyed) return
        destroyed = true
        keyboard?.close()
        keyboard = null
        (rootView.parent as? ViewGroup)?.removeView(rootView)
        webView.destroy()
        (activity as? DhWebActivity)?.finish()
    }
}
