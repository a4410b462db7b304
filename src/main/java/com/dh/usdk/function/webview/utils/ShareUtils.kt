/*
 * Sends the url as plain text through the system chooser; the null title leaves the chooser's
 * heading to the system, and starting from an activity needs no new-task flag.
 */
package com.dh.usdk.function.webview.utils

import android.app.Activity
import android.content.Intent

/**
 * Opens the system share chooser for the url.
 */
fun localShareStartTask(url: String, activity: Activity) {
    val share = Intent(Intent.ACTION_SEND)
        .setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, url)
    activity.startActivity(Intent.createChooser(share, null))
}
