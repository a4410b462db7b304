/*
 * Builds and shows a fresh two-button AlertDialog on each call to show.
 */
package com.dh.usdk.support.upermission

import android.app.Activity
import android.app.AlertDialog

/**
 * Tells the user why the permission is needed after "don't ask again"; the listener gets true for
 * the ensure button and false for cancel.
 */
class NoticeDialog(
    private val title: String,
    private val msg: String,
    private val ensureText: String,
    private val cancelText: String,
    private val activity: Activity
) {
    /**
     * A no-op until set. The buttons read it only when clicked, so setting it after show still
     * takes effect.
     */
    private var listener: (Boolean) -> Unit = {}

    fun setOnClickListener(listener: (ensure: Boolean) -> Unit) {
        this.listener = listener
    }

    /**
     * The dialog is not cancelable, so it closes only through one of the two buttons, and the
     * listener always hears the choice.
     */
    fun show() {
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(msg)
            .setCancelable(false)
            .setPositiveButton(ensureText) { _, _ -> listener(true) }
            .setNegativeButton(cancelText) { _, _ -> listener(false) }
            .show()
    }
}
