/*
 * One callback for all four data requests, told apart by the method string; message is passed as
 * the page sent it, null included.
 */
package com.dh.usdk.function.webview.interfaces

/**
 * The game's observer: the page's data requests (WebConstants.Method's getGameData, getUrlInfo,
 * getRoleInfo and getGameInfo) reach it; the game answers through DhWebViewHelper.callJsFunc.
 */
interface IWebViewMessage {
    fun onWebMessage(method: String, message: String?)
}
