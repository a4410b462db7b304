/*
 * Declares the game's calls to set up a page: build and load it, place and size it, switch full
 * screen and orientation, and set user agent, font size, zoom, back handling, progress display and
 * theme colour. getUserAgent is the only getter; everything else sets a value or acts.
 */
package com.dh.usdk.function.webview.interfaces

/**
 * The game's calls that set up and place its page.
 */
interface IWebViewAttributes {
    fun create()

    fun load(url: String?)

    fun show()

    fun setSize(width: Int, height: Int)

    fun setPoint(x: Float, y: Float)

    fun setFullScreen()

    fun supportTurnWindow(turnWindow: Boolean)

    fun showBackAndForwardBtn(showBtn: Boolean)

    fun setGravity(gravity: Int)

    fun setOrientation(orientation: Int)

    fun setUserAgent(userAgent: String?)

    fun getUserAgent(): String

    fun setDefaultFontSize(size: Float)

    fun setZoomable(able: Boolean)

    fun canGoBack(canBack: Boolean)

    fun isShowProgress(showProcess: Boolean)

    fun setThemeColor(themeColor: String)
}
