/*
 * Declares what a web view host exposes to helpers such as DhWebChromeClient, DhWebViewClient and
 * the download handler: the activity, views, orientation, keyboard height, and navigation, back
 * and theme controls.
 */
package com.dh.usdk.function.webview.interfaces

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView

interface IWebViewModules : IWebViewBase {

    fun setWebProgress(progress: Int)

    /**
     * Nullable; DhWebViewUtil skips the system download entirely when this is null.
     */
    val activity: Activity?

    val ori: Int

    val boardHeight: Int

    val full: Boolean?

    val close: ImageView
    fun getWebViewRect(): Rect

    fun updateNav()

    val webView: WebView

    val webProgressView: View

    val rootView: ViewGroup

    val iMessage: IWebViewMessage

    fun setCanGoBack(canBack: Boolean)

    fun setBackAction(webBack: Boolean)

    fun setThemeColor(color: String)

    fun requestFocus()
}
