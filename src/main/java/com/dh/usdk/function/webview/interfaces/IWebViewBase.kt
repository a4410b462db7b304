/*
 * Page controls that a helper and a web view module both answer; show takes whether to hide the
 * nav bar, and DhWebViewContainer carries them out on its own web view.
 */
package com.dh.usdk.function.webview.interfaces

/**
 * The calls that the helper and a web view module both answer.
 */
interface IWebViewBase {
    fun show(hideNavigationBar: Boolean)

    fun refresh()

    fun hide()

    fun destroy()

    fun stop()

    fun goForward()

    fun goBack()
}
