/*
 * Gives the full display height in pixels; getRealMetrics counts the area under the status and
 * navigation bars, which plain getMetrics leaves out.
 */
package com.dh.usdk.function.webview.utils

import android.content.Context
import android.util.DisplayMetrics
import android.view.WindowManager

object SystemUIUtils {
    /**
     * The screen's real height in pixels, system bars included.
     */
    fun getScreenPxHeight(context: Context): Int {
        val metrics = DisplayMetrics()
        @Suppress("DEPRECATION")
        (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getRealMetrics(metrics)
        return metrics.heightPixels
    }
}
