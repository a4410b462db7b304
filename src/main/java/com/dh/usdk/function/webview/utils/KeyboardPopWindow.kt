/*
 * Measures the soft keyboard height for one activity using an invisible popup window. show anchors
 * the popup to the decor view and subscribes onGlobalLayout to its content view's tree observer;
 * close unsubscribes before dismissing. Each layout pass compares the screen height captured at
 * construction with the bottom of the visible frame and passes the height, or 0, to
 * windowStateListener. Callers set orientation to the mode they expect, so passes taken in the
 * other orientation are ignored.
 */
package com.dh.usdk.function.webview.utils

import android.app.Activity
import android.app.Application
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.PopupWindow
import com.dh.usdk.function.webview.constants.WebConstants
import com.dh.usdk.function.webview.log.LogWebUtils

/**
 * Zero-width, full-height popup. When the keyboard opens its visible frame shrinks, and the
 * difference is reported through windowStateListener. Lifecycle callbacks re-measure when the host
 * activity resumes, and are unregistered when it is destroyed.
 */
class KeyboardPopWindow(
    private val activity: Activity,
    var orientation: Int
) : PopupWindow(activity),
    ViewTreeObserver.OnGlobalLayoutListener,
    Application.ActivityLifecycleCallbacks {

    private var keyboardView: View? = null

    /**
     * Screen height in pixels, read once at construction and not refreshed on rotation.
     */
    private var maxHeight = 0

    /**
     * Receives the keyboard height in pixels, or 0 when treated as closed; defaults to a no-op.
     */
    var windowStateListener: (Int) -> Unit = {}

    init {
        keyboardView = View(activity)
        contentView = keyboardView
        // ADJUST_RESIZE lets the keyboard shrink this popup's window, which is what moves the
        // visible frame's bottom edge.
        softInputMode =
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
        // Marks the popup as needing the input method, so the keyboard is placed over it and its
        // frame reacts.
        inputMethodMode = INPUT_METHOD_NEEDED
        // Zero width keeps the popup off the page content while full height spans the screen.
        width = 0
        height = ViewGroup.LayoutParams.MATCH_PARENT
        keyboardView?.systemUiVisibility = 8
        // Registered on the whole application; onActivityDestroyed unregisters it only for the
        // host activity.
        activity.application.registerActivityLifecycleCallbacks(this)
        maxHeight =
            SystemUIUtils.getScreenPxHeight(activity.applicationContext)
    }

    /**
     * Forces a measurement outside a layout pass, as when the host resumes.
     */
    fun onResume() {
        onGlobalLayout()
    }

    fun show() {
        // Without this guard a second call would add the layout listener twice.
        if(isShowing){
            return
        }
        setBackgroundDrawable(ColorDrawable(Color.BLACK))
        showAtLocation(
            activity.window.decorView, Gravity.NO_GRAVITY,
            0, 0
        )
        update()
        // keyboardView is assigned in init, so the non-null assertion holds.
        val keyboardObserver = keyboardView!!.viewTreeObserver
        addOnGlobalLayoutListener(keyboardObserver, this)
    }

    fun close() {
        keyboardView?.let {
            it.viewTreeObserver?.let { observer ->
                removeOnGlobalLayoutListener(observer, this)
            }
        }
        // Removing the listener first stops layout callbacks from reaching a dismissed popup.
        dismiss()
    }

    private fun addOnGlobalLayoutListener(
        observer: ViewTreeObserver,
        listener: ViewTreeObserver.OnGlobalLayoutListener
    ) {
        observer.addOnGlobalLayoutListener(listener)

    }

    private fun removeOnGlobalLayoutListener(
        observer: ViewTreeObserver,
        listener: ViewTreeObserver.OnGlobalLayoutListener
    ) {
        observer.removeOnGlobalLayoutListener(listener)
    }

    override fun onGlobalLayout() {
        // Skip measuring while the screen orientation differs from the expected one
        if ((activity.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
                    && orientation != WebConstants.ORIENTATION_PORTRAIT) ||
            (activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
                    && orientation != WebConstants.ORIENTATION_LANDSCAPE)
        ) {
            return
        }
        LogWebUtils.i("onGlobalLayout $maxHeight")
        val rect = Rect()
        keyboardView!!.getWindowVisibleDisplayFrame(rect)

        // With maxHeight 2400 and a frame bottom of 1500, keyHeight is 900 and is reported; a
        // bottom of 2300 gives 100, which is not over 300, so 0 is reported.
        val keyHeight = maxHeight - rect.bottom

        LogWebUtils.i("onGlobalLayout $rect $keyHeight")

        if (keyHeight > 300) {
            windowStateListener.invoke(keyHeight)
        } else {
            windowStateListener.invoke(0)
        }


    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {

    }

    override fun onActivityStarted(activity: Activity) {

    }

    override fun onActivityResumed(activity: Activity) {
        // Every activity in the app triggers this callback, so only the host's resume re-measures.
        if (this.activity === activity) {
            onResume()
        }
    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivityStopped(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
        // The host is gone, so the application lets go of this popup.
        if (this.activity === activity) {
            activity.application.unregisterActivityLifecycleCallbacks(this)
        }
    }


}
