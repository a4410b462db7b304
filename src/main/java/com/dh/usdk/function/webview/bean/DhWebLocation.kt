/*
 * Size, margins, gravity and orientation for the page; DhWebViewContainer.setViewAttributes turns
 * width, height and gravity into FrameLayout params and left and top into margins.
 */
package com.dh.usdk.function.webview.bean

import android.content.pm.ActivityInfo
import android.view.Gravity
import android.view.ViewGroup

/**
 * Where the page stands on the game's screen, in pixels; orientation is an ActivityInfo screen
 * orientation.
 */
class DhWebLocation {
    /**
     * MATCH_PARENT by default, so an unset location fills its parent.
     */
    var width = ViewGroup.LayoutParams.MATCH_PARENT
    var height = ViewGroup.LayoutParams.MATCH_PARENT
    var left = 0
    var top = 0
    var gravity = Gravity.NO_GRAVITY
    var orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED

    /**
     * Must match the initial values above, so a reset location equals a new one.
     */
    fun reSet() {
        width = ViewGroup.LayoutParams.MATCH_PARENT
        height = ViewGroup.LayoutParams.MATCH_PARENT
        left = 0
        top = 0
        gravity = Gravity.NO_GRAVITY
        orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }
}
