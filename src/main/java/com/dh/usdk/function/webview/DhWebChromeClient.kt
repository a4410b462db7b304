/*
 * Passes each progress value the page reports to the module, which sets the progress view and
 * hides it at 100 or when progress display is off.
 */
package com.dh.usdk.function.webview

import android.webkit.WebChromeClient
import android.webkit.WebView
import com.dh.usdk.function.webview.interfaces.IWebViewModules

/**
 * Hands the page's load progress to the module's progress view.
 */
class DhWebChromeClient(private val module: IWebViewModules) : WebChromeClient() {
    override fun onProgressChanged(view: WebView, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        module.setWebProgress(newProgress)
    }
}
