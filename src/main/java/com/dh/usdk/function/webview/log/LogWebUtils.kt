package com.dh.usdk.function.webview.log

import android.util.Log

/**
 * The web view module's log, silent until setDebug(true).
 */
object LogWebUtils {
    private const val TAG = "DhWebView"

    @Volatile
    var isDebug = false
        private set

    fun setDebug(debug: Boolean) {
        isDebug = debug
    }

    fun d(msg: String) {
        if (isDebug) Log.d(TAG, msg)
    }

    fun i(msg: String) {
        if (isDebug) Log.i(TAG, msg)
    }
}
