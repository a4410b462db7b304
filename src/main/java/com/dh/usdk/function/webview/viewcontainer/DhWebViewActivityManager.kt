/*
 * Holds the one open DhWebActivity, so game calls such as a theme colour change reach its page.
 * DhWebActivity registers itself in onCreate and removes itself in onDestroy. Calls made while
 * none is open do nothing.
 */
package com.dh.usdk.function.webview.viewcontainer

import java.lang.ref.WeakReference

/**
 * Knows the open DhWebActivity, so that the game's calls reach it.
 */
class DhWebViewActivityManager private constructor() {
    /**
     * Weak, so a finished activity the system has let go is not kept alive here; get() then
     * returns null and calls are dropped.
     */
    private var current: WeakReference<DhWebActivity>? = null

    fun onCreate(activity: DhWebActivity) {
        current = WeakReference(activity)
    }

    fun onDestroy(activity: DhWebActivity) {
        // Cleared only if the destroyed activity is still the current one, so when a new page
        // opens before the old one's onDestroy, the old one cannot clear the new one.
        if (current?.get() === activity) current = null
    }

    fun setThemeColor(color: String) {
        current?.get()?.setThemeColor(color)
    }

    companion object {
        private val instance = DhWebViewActivityManager()

        fun getInstance(): DhWebViewActivityManager = instance
    }
}
