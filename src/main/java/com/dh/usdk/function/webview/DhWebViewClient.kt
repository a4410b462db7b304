/*
 * After each page finishes, refreshes the module's back and forward buttons from the web view's
 * history; setCanGoBack runs again after updateNav with the same view's answer.
 */
package com.dh.usdk.function.webview

import android.webkit.WebView
import android.webkit.WebViewClient
import com.dh.usdk.function.webview.interfaces.IWebViewModules

/**
 * Keeps the page inside the web view and updates the nav once a page has loaded.
 */
class DhWebViewClient(private val module: IWebViewModules) : WebViewClient() {
    override fun onPageFinished(view: WebView, url: String?) {
        super.onPageFinished(view, url)
        module.updateNav()
        module.setCanGoBack(view.canGoBack())
    }
}
