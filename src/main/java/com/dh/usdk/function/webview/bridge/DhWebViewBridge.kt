/*
 * Gives the page native calls in two groups. View calls (destroy, hide, theme colour, back action)
 * are posted to the main thread and act on the module. The four data requests go to the module's
 * IWebViewMessage under WebConstants.Method names. The game then answers through onMessage, which
 * runs the answer as script in the module's web view. callShare, getScreenRect and
 * onKeyBoardHeight answer at once on the thread the page called from.
 */
package com.dh.usdk.function.webview.bridge

import android.webkit.JavascriptInterface
import com.dh.usdk.function.webview.constants.WebConstants
import com.dh.usdk.function.webview.interfaces.IWebViewModules
import com.dh.usdk.function.webview.log.LogWebUtils
import com.dh.usdk.function.webview.utils.DhWebViewUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The page's interface, under "DhWebViewBridge". The view calls are answered natively on the main
 * thread; the data requests go to the game's IWebViewMessage, which answers through onMessage.
 */
class DhWebViewBridge(private val module: IWebViewModules) {

    /**
     * Methods called from page script do not run on the main thread, while the module's views must
     * only be touched there, so each view call is launched on Dispatchers.Main.
     */
    private fun onMain(block: () -> Unit) {
        GlobalScope.launch(Dispatchers.Main) { block() }
    }

    /**
     * Each request is logged, then passed on with its method name; the message may be null, as the
     * page sent it.
     */
    private fun toGame(method: String, message: String?) {
        LogWebUtils.d("DhWebViewBridge $method: $message")
        module.iMessage.onWebMessage(method, message)
    }

    /**
     * Runs the game's answer, a script, in the page.
     */
    fun onMessage(msg: String) {
        // evaluateJavascript must be called on the web view's own thread, so callers of onMessage
        // have to be on the main thread.
        module.webView.evaluateJavascript(msg, null)
    }

    @JavascriptInterface
    fun destroy() = onMain { module.destroy() }

    @JavascriptInterface
    fun hide() = onMain { module.hide() }

    @JavascriptInterface
    fun setThemeColor(color: String) = onMain { module.setThemeColor(color) }

    @JavascriptInterface
    fun setBackAction(webBack: Boolean) = onMain { module.setBackAction(webBack) }

    @JavascriptInterface
    fun callShare(url: String) {
        // Nothing happens when the module has no activity.
        module.activity?.let { DhWebViewUtil.localShareStart(it, url) }
    }

    /**
     * The web view's place on the screen as {"left","top","right","bottom"} in pixels.
     */
    @JavascriptInterface
    fun getScreenRect(): String {
        // Screen coordinates, not coordinates within the window: a web view at (40, 60) that is
        // 800×600 gives {"left":40,"top":60,"right":840,"bottom":660}.
        val rect = module.getWebViewRect()
        return JSONObject().put("left", rect.left).put("top", rect.top)
            .put("right", rect.right).put("bottom", rect.bottom).toString()
    }

    @JavascriptInterface
    fun onKeyBoardHeight(): Int = module.boardHeight

    @JavascriptInterface
    fun getGameData(message: String?) = toGame(WebConstants.Method.GET_GAME_DATA, message)

    @JavascriptInterface
    fun getUrlInfo(message: String?) = toGame(WebConstants.Method.GET_URL_INFO, message)

    @JavascriptInterface
    fun getRoleInfo(message: String?) = toGame(WebConstants.Method.GET_USER_INFO, message)

    @JavascriptInterface
    fun getGameInfo(message: String?) = toGame(WebConstants.Method.GET_GAME_INFO, message)
}
