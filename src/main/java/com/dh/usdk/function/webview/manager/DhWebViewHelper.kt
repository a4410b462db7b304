/*
 * Bridges calls from a game to a web page shown either inside the current activity through
 * DhWebViewContainer or in a separate DhWebActivity. Most commands that touch the view are posted
 * to the main thread with GlobalScope and return before they run; the attribute setters,
 * setOrientation and supportTurnWindow instead change state at once. Two shared objects,
 * attributes for page settings and location for layout, are filled by the setters and read by
 * load, show and showActivity. create records the game's screen orientation, setOrientation
 * compares against it to set useActivity, and show uses that flag to pick the inline or the
 * activity path.
 */
package com.dh.usdk.function.webview.manager

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import com.dh.usdk.function.webview.bean.DhWebAttributes
import com.dh.usdk.function.webview.bean.DhWebLocation
import com.dh.usdk.function.webview.constants.WebConstants
import com.dh.usdk.function.webview.interfaces.IWebViewAttributes
import com.dh.usdk.function.webview.interfaces.IWebViewBase
import com.dh.usdk.function.webview.interfaces.IWebViewMessage
import com.dh.usdk.function.webview.log.LogWebUtils
import com.dh.usdk.function.webview.viewcontainer.DhWebActivity
import com.dh.usdk.function.webview.viewcontainer.DhWebViewActivityManager
import com.dh.usdk.function.webview.viewcontainer.DhWebViewContainer
import com.dh.usdk.support.ualbum.common.IntentBundle
import com.dhu.function.webview.R
import com.unity3d.player.UnityPlayer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class DhWebViewHelper : IWebViewBase, IWebViewAttributes {
    /**
     * Host activity for the container and for starting DhWebActivity; it is set only inside the
     * constructor coroutines, so it stays null until the main thread runs them.
     */
    var mContext: Activity? = null
    /**
     * Stays null when no activity is found; every view call goes through ?. so commands issued
     * before the container exists do nothing.
     */
    var webView: DhWebViewContainer? = null

    /**
     * Set by setOrientation; when true (and canUseActivity allows it), show opens DhWebActivity
     * instead of the inline view.
     */
    var useActivity = false

    /**
     * Written by create as SCREEN_ORIENTATION_LANDSCAPE or SCREEN_ORIENTATION_PORTRAIT; null until
     * create has run.
     */
    var originalOri: Int? = null

    /**
     * Cleared by supportTurnWindow(true), which keeps show on the inline path even when the
     * orientation differs.
     */
    var canUseActivity = true

    var attributes: DhWebAttributes = DhWebAttributes()

    /**
     * Replaced by a fresh object in setFullScreen and reset by destroy.
     */
    var location: DhWebLocation = DhWebLocation()
    private var message: IWebViewMessage? = null

    constructor() {
        LogWebUtils.d("DhWebVIewHelper constructor")
        // The activity lookup and container construction run later on the main thread, so the
        // helper is returned before webView is ready.
        GlobalScope.launch(Dispatchers.Main) {
            if (mContext == null) {
                mContext = UnityPlayer.currentActivity
            }

            LogWebUtils.d("DhWebVIewHelper constructor activity:" + System.identityHashCode(mContext))
            webView = if (mContext == null) null else DhWebViewContainer(mContext!!, Bundle())
        }
    }

    /**
     * Uses the given activity instead of Unity's current one.
     */
    constructor(context: Activity) {
        GlobalScope.launch(Dispatchers.Main) {
            LogWebUtils.d("DhWebVIewHelper constructor(context)")
            mContext = context
            LogWebUtils.d("DhWebVIewHelper constructor activity:" + System.identityHashCode(context))
            if (mContext != null) {
                webView = DhWebViewContainer(mContext!!, Bundle())
            }
        }
    }

    /**
     * The observer is handed to the container in create and to the activity in showActivity, so it
     * must be set before those run.
     */
    fun setMessageObserver(message: IWebViewMessage) {
        this.message = message
    }

    override fun load(url: String?) {
        GlobalScope.launch(Dispatchers.Main) {
            LogWebUtils.d("DhWebVIewHelper load: $url")
            url?.let {
                // Storing the URL in attributes also lets showActivity pass it to DhWebActivity.
                attributes.loadUrl = url
                webView?.load(attributes)
            }
        }
    }

    override fun create() {
        GlobalScope.launch(Dispatchers.Main) {
            LogWebUtils.d("DhWebVIewHelper create")
            // Anything other than landscape, including a null context, maps to portrait; a
            // landscape game stores SCREEN_ORIENTATION_LANDSCAPE.
            originalOri = if (mContext?.resources?.configuration?.orientation == Configuration.ORIENTATION_LANDSCAPE) ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            val bundle = Bundle()
            bundle.putInt(WebConstants.GAME_ORI, originalOri!!)
            webView?.onCreate(bundle)
            message?.let { webView?.setMessageObserver(it) }
            // Only fills the user agent from the WebView default when setUserAgent has not given
            // one.
            if (attributes.userAgent.isEmpty()) {
                attributes.userAgent = webView?.webView?.settings?.userAgentString.toString()
            }
            LogWebUtils.d("DhWebVIewHelper userAgentString: " + attributes.userAgent)
        }
    }

    override fun show() {
        show(false)
    }

    override fun show(hideNavigationBar: Boolean) {
        GlobalScope.launch(Dispatchers.Main) {
            LogWebUtils.d("DhWebVIewHelper show:$hideNavigationBar")
            // With no activity there is nothing to show the page in.
            val context = mContext ?: return@launch
            if (attributes.themeColor.isEmpty()) {
                // Integer.toHexString keeps the alpha byte, so a resource color 0xFF3366CC becomes
                // "#ff3366cc".
                val color = Integer.toHexString(context.resources.getColor(R.color.webView_navBar))
                attributes.themeColor = "#$color"
                LogWebUtils.d("DhWebVIewHelper ThemeColor $color")
            }
            LogWebUtils.d("DhWebVIewHelper ThemeColor " + attributes.themeColor )
            // The inline container gets the current color and location before showing, because
            // setters may have changed them since creation.
            if (useActivity && canUseActivity) {
                showActivity(hideNavigationBar)
            } else {
                webView?.setThemeColor(attributes.themeColor)
                webView?.setViewAttributes(location)
                webView?.show(hideNavigationBar)
            }
        }
    }

    /**
     * Not posted to the main thread itself; show calls it from its coroutine. showNav is the
     * inverse of hideNav, and both the game and requested orientations travel with the intent.
     */
    fun showActivity(hideNav: Boolean) {
        val intent = Intent(mContext, DhWebActivity::class.java)
        message?.let { intent.putExtra(WebConstants.WEB_MESSAGE, IntentBundle.create(WebConstants.WEB_MESSAGE, it)) }
        attributes.showNav = !hideNav
        intent.putExtra(WebConstants.WEB_ATTRIBUTES, attributes)
        intent.putExtra(WebConstants.GAME_ORI, originalOri)
        intent.putExtra(WebConstants.WEB_ORI, location.orientation)
        LogWebUtils.d("DhWebViewHelper IWebViewMessage:" + System.identityHashCode(message))
        mContext?.startActivity(intent)
    }

    override fun refresh() {
        GlobalScope.launch(Dispatchers.Main) {
            LogWebUtils.d("DhWebVIewHelper refresh")
            webView?.refresh()
        }
    }

    override fun hide() {
        GlobalScope.launch(Dispatchers.Main) {
            LogWebUtils.d("DhWebVIewHelper hide")
            webView?.hide()
        }
    }

    override fun destroy() {
        GlobalScope.launch(Dispatchers.Main) {
            LogWebUtils.d("DhWebVIewHelper destroy")
            // The container is destroyed but kept in webView, while attributes and location go
            // back to defaults, so settings must be applied again before the next show.
            webView?.destroy()
            attributes.reSet()
            location.reSet()
        }
    }

    override fun stop() {
        GlobalScope.launch(Dispatchers.Main) {
            LogWebUtils.d("DhWebVIewHelper stop")
            webView?.stop()
        }
    }

    override fun goForward() {
        GlobalScope.launch(Dispatchers.Main) {
            LogWebUtils.d("DhWebVIewHelper goForward")
            webView?.goForward()
        }
    }

    override fun goBack() {
        GlobalScope.launch(Dispatchers.Main) {
            LogWebUtils.d("DhWebVIewHelper goBack")
            webView?.goBack()
        }
    }

    override fun setSize(width: Int, height: Int) {
        GlobalScope.launch(Dispatchers.Main) {
            LogWebUtils.d("DhWebVIewHelper setSize width=$width,height=$height")
            location.width = width
            location.height = height
            webView?.setViewAttributes(location)
            // Position and size changes re-apply location and then call setWindowAdaptation(false,
            // false); setPoint follows the same order.
            webView?.setWindowAdaptation(false, false)
        }
    }

    override fun setPoint(x: Float, y: Float) {
        GlobalScope.launch(Dispatchers.Main) {
            LogWebUtils.d("DhWebVIewHelper setPoint($x,$y)")
            // Coordinates are truncated toward zero, so 10.9 becomes 10.
            location.left = x.toInt()
            location.top = y.toInt()
            webView?.setViewAttributes(location)
            webView?.setWindowAdaptation(false, false)
        }
    }

    override fun setFullScreen() {
        GlobalScope.launch(Dispatchers.Main) {
            LogWebUtils.d("DhWebVIewHelper setFullScreen")
            // A new DhWebLocation drops the earlier size, point and gravity, and the orientation
            // too.
            location = DhWebLocation()
            webView?.setFullAdaptation()
        }
    }

    override fun supportTurnWindow(turnWindow: Boolean) {
        LogWebUtils.d("DhWebVIewHelper supportTurnWindow")
        // Runs at once and only affects later show calls.
        canUseActivity = !turnWindow
    }

    override fun showBackAndForwardBtn(showBtn: Boolean) {
        GlobalScope.launch(Dispatchers.Main) {
            LogWebUtils.d("DhWebVIewHelper showNavigation")
            webView?.showNavigation(showBtn)
        }
    }

    override fun setGravity(gravity: Int) {
        GlobalScope.launch(Dispatchers.Main) {
            LogWebUtils.d("DhWebVIewHelper setGravity: $gravity")
            location.gravity = gravity
            webView?.setViewAttributes(location)
        }
    }

    override fun setOrientation(orientation: Int) {
        LogWebUtils.d("DhWebVIewHelper setOrientation: $orientation")
        // Not posted; it compares against originalOri as it stands now, so calling it before
        // create has run sets useActivity to true. With a landscape originalOri, passing the
        // portrait value also sets it true.
        location.orientation = orientation
        //如果当前屏幕方向与新屏幕方向不同；使用新打开的Activity
        useActivity = originalOri == null || originalOri != orientation
    }

    override fun setUserAgent(userAgent: String?) {
        LogWebUtils.d("DhWebVIewHelper setUserAgent: $userAgent")
        // A null value leaves the current user agent unchanged.
        userAgent?.let { attributes.userAgent = it }
    }

    override fun getUserAgent(): String {
        LogWebUtils.d("DhWebVIewHelper getUserAgent")
        return attributes.userAgent
    }

    override fun setDefaultFontSize(size: Float) {
        LogWebUtils.d("DhWebVIewHelper setDefaultFontSize $size")
        // These attribute setters only change attributes, which reach the page through later load
        // or showActivity calls.
        attributes.defaultFontSize = size
    }

    override fun setZoomable(able: Boolean) {
        LogWebUtils.d("DhWebVIewHelper setZoomable " + attributes.canKeyGoBack)
        attributes.zoomable = able
    }

    override fun canGoBack(canBack: Boolean) {
        LogWebUtils.d("DhWebVIewHelper canGoBack $canBack")
        attributes.canKeyGoBack = canBack
    }

    override fun isShowProgress(showProcess: Boolean) {
        LogWebUtils.d("DhWebVIewHelper isShowProgress $showProcess")
        attributes.loadProcess  = showProcess
    }

    /**
     * Runs directly rather than being posted, and also informs DhWebViewActivityManager so a page
     * shown in the activity gets the new color.
     */
    override fun setThemeColor(themeColor: String) {
        LogWebUtils.d("DhWebVIewHelper setThemeColor $themeColor")
        attributes.themeColor = themeColor
        webView?.setThemeColor(attributes.themeColor)
        DhWebViewActivityManager.getInstance().setThemeColor(attributes.themeColor)
    }

    fun isCanBack(): Boolean {
        LogWebUtils.d("DhWebVIewHelper isCanBack " + attributes.canKeyGoBack)
        return attributes.canKeyGoBack
    }

    fun callJsFunc(msg: String?) {
        GlobalScope.launch(Dispatchers.Main){
            LogWebUtils.d("DhWebVIewHelper CallJSFunc")
            // The message is delivered through the container's jsMessage; a null msg or missing
            // container is skipped.
            msg?.let { webView?.jsMessage?.onMessage(it) }
        }

    }

    fun setDebug(debug: Boolean) {
        // Switches LogWebUtils debug output for all helpers, not just this one.
        LogWebUtils.setDebug(debug)
    }

}
