/*
 * Plain settings holder with no behaviour beyond reSet, which puts every field back to its initial
 * value, so one instance can be reused between pages without old settings carrying over.
 */
package com.dh.usdk.function.webview.bean

import java.io.Serializable

/**
 * What the game set for its page; it travels to DhWebActivity in the Intent.
 */
class DhWebAttributes : Serializable {
    var loadUrl = ""
    var userAgent = ""
    var themeColor = ""
    var showNav = true
    var defaultFontSize = DEFAULT_FONT_SIZE
    var zoomable = false
    var canKeyGoBack = false
    var loadProcess = true

    /**
     * Must match the initial values above field for field, or a reused instance would start from
     * other settings than a new one.
     */
    fun reSet() {
        loadUrl = ""
        userAgent = ""
        themeColor = ""
        showNav = true
        defaultFontSize = DEFAULT_FONT_SIZE
        zoomable = false
        canKeyGoBack = false
        loadProcess = true
    }

    companion object {
        const val DEFAULT_FONT_SIZE = 16f
    }
}
