/*
 * Opens the page on its own screen when it needs an orientation other than the game's. It reads
 * the orientation, the attributes and an optional observer from its Intent, builds a
 * DhWebViewContainer measured against that orientation, and loads and shows the page. It registers
 * with DhWebViewActivityManager so game calls made while it is open reach its container, and
 * unregisters before tearing down.
 */
package com.dh.usdk.function.webview.viewcontainer

import android.app.Activity
import android.content.pm.ActivityInfo
import android.os.Bundle
import com.dh.usdk.function.webview.bean.DhWebAttributes
import com.dh.usdk.function.webview.constants.WebConstants
import com.dh.usdk.function.webview.interfaces.IWebViewMessage
import com.dh.usdk.support.ualbum.common.ObjectWrapperForBinder

/**
 * The screen for a page in another orientation than the game's: it turns to web_ori and shows the
 * page with the game's attributes and message observer, in a DhWebViewContainer of its own.
 */
class DhWebActivity : Activity() {
    private var container: DhWebViewContainer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no WEB_ORI extra, the orientation stays unspecified and the container measures for
        // portrait.
        val webOri = intent.getIntExtra(WebConstants.WEB_ORI, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
        requestedOrientation = webOri
        @Suppress("DEPRECATION")
        val attributes = intent.getSerializableExtra(WebConstants.WEB_ATTRIBUTES) as? DhWebAttributes ?: DhWebAttributes()
        // the page is measured against this screen's orientation, not the game's
        val bundle = Bundle().apply { putInt(WebConstants.GAME_ORI, webOri) }
        // The observer is set before load, so requests the page makes while loading reach the game
        // and not the container's logging default. It arrives as a binder inside a Bundle under
        // WEB_MESSAGE, and if the bundle, the binder or its data is missing or of another type,
        // the default stays.
        container = DhWebViewContainer(this, bundle).apply {
            (intent.getBundleExtra(WebConstants.WEB_MESSAGE)?.getBinder(WebConstants.WEB_MESSAGE) as? ObjectWrapperForBinder)
                ?.let { (it.data as? IWebViewMessage)?.let { message -> setMessageObserver(message) } }
            setThemeColor(attributes.themeColor)
            load(attributes)
            // show takes whether to hide the nav bar, hence the negation: showNav false hides it.
            show(!attributes.showNav)
        }
        // Registered only once the container exists, so DhWebViewActivityManager.setThemeColor
        // always finds one.
        DhWebViewActivityManager.getInstance().onCreate(this)
    }

    fun setThemeColor(color: String) {
        container?.setThemeColor(color)
    }

    override fun onDestroy() {
        // Unregisters first, so no theme change can reach a container that is being destroyed.
        DhWebViewActivityManager.getInstance().onDestroy(this)
        container?.destroy()
        container = null
        super.onDestroy()
    }
}
