/*
 * Logs under the tag DhWebView at debug and info level, and drops every message while the debug
 * flag is false.
 */
package com.dh.usdk.function.webview.log

import android.util.Log

/**
 * The web view module's log, silent until setDebug(true).
 */
object LogWebUtils {
    private const val TAG = "DhWebView"

    /**
     * Volatile, so a change made by setDebug on one thread is seen by calls from the page's bridge
     * thread.
     */
    @Volatile
    private var debug = false

    fun setDebug(debug: Boolean) {
        this.debug = debug
    }

    fun d(msg: String) {
        if (debug) Log.d(TAG, msg)
    }

    fun i(msg: String) {
        if (debug) Log.i(TAG, msg)
    }
}
