/*
 * Sets up and loads WebViews for the web module. initWebView enables JavaScript and DOM storage,
 * exposes the bridge object to pages, installs chrome and view clients built from the module, and
 * sends downloads to the system downloader. loadWebView then applies per-page attributes and loads
 * the URL, so it is meant to follow initialisation. localShareStart runs the share task on the
 * main dispatcher.
 */
package com.dh.usdk.function.webview.utils

import android.app.Activity
import android.webkit.DownloadListener
import android.webkit.WebView
import com.dh.usdk.function.webview.DhWebChromeClient
import com.dh.usdk.function.webview.DhWebViewClient
import com.dh.usdk.function.webview.bean.DhWebAttributes
import com.dh.usdk.function.webview.bridge.DhWebViewBridge
import com.dh.usdk.function.webview.downloadsupport.DownLoadUtils
import com.dh.usdk.function.webview.interfaces.IWebViewModules
import com.dh.usdk.function.webview.log.LogWebUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object DhWebViewUtil {
    fun loadWebView(webAttr: DhWebAttributes, webView: WebView?) {
        // Logs the identity hash of the URL string object, not its text; the next line logs the
        // text.
        LogWebUtils.i("load: " + System.identityHashCode(webAttr.loadUrl))
        LogWebUtils.i("load: " + webAttr.loadUrl)
        // When webView is null, both the settings and loadUrl are skipped and nothing is loaded.
        webView?.settings?.apply {
            defaultFontSize = webAttr.defaultFontSize.toInt()
            setSupportZoom(webAttr.zoomable)
            userAgentString = webAttr.userAgent
        }
        webView?.loadUrl(webAttr.loadUrl)
    }

    fun initWebView(
        webView: WebView?,
        jsMessage: DhWebViewBridge,
        module: IWebViewModules
    ) {
        webView?.settings?.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowContentAccess = true
        }

        // Pages reach jsMessage through the global JavaScript object named DhWebViewBridge.
        webView?.addJavascriptInterface(jsMessage, "DhWebViewBridge")
        webView?.webChromeClient = DhWebChromeClient(module)
        webView?.setDownloadListener(DownloadListener { url, userAgent, contentDisposition, mimetype, contentLength ->
            onDownloadStart(
                module,
                webView,
                url,
                userAgent,
                contentDisposition,
                mimetype,
                contentLength
            )
        })
        webView?.webViewClient = DhWebViewClient(module)
        // Passing true also removes disk-cached files, so each initialised view starts without
        // cached resources.
        webView?.clearCache(true)
    }

    private fun onDownloadStart(
        module: IWebViewModules,
        views: WebView,
        url: String?,
        userAgent: String?,
        contentDisposition: String?,
        mimetype: String,
        contentLength: Long
    ) {
        LogWebUtils.i("Download:$url")
        LogWebUtils.i("Download:$userAgent")
        LogWebUtils.i("Download:$contentDisposition")
        LogWebUtils.i("Download:$mimetype")
        LogWebUtils.i("Download:$contentLength")
        // Only with a live activity is the file handed to the system downloader and the view sent
        // back one page; otherwise the request is just logged.
        module.activity?.let {
            DownLoadUtils.downLoadBySystem(it, url, contentDisposition, mimetype)
            views.goBack()
        }

    }

    fun localShareStart(activity: Activity, url: String) {
        LogWebUtils.i("调用本地分享 ....")
        // GlobalScope is bound to no lifecycle, so the task still runs after the caller goes away.
        GlobalScope.launch(Dispatchers.Main) {
            localShareStartTask(url, activity)
        }
    }
}
