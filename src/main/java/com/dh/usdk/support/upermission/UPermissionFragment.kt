/*
 * Hosts permission requests and activity results for the permission flow. Callers wait for the
 * view through setOnViewCreatedListener before acting and take activity results through
 * setOnActivityResultListener. Permission answers go to the function stored in the arguments.
 */
package com.dh.usdk.support.upermission

import android.app.Fragment
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.dh.usdk.support.ualbum.common.ObjectWrapperForBinder

/**
 * A headless-looking fragment (an empty view, so that it gets onViewCreated) that asks for the
 * permission and hands the answers to the result function in its arguments under "result_key".
 */
class UPermissionFragment : Fragment() {
    private var onViewCreatedListener: (() -> Unit)? = null
    private var onActivityResultListener: ((Int, Int, Intent?) -> Unit)? = null

    /**
     * A bare View is enough; it exists only so that onViewCreated fires.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        View(inflater.context)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        onViewCreatedListener?.invoke()
        // Cleared so the listener runs once, even if the view is created again.
        onViewCreatedListener = null
    }

    /**
     * Runs once the fragment's view exists: at once if it already does.
     */
    fun setOnViewCreatedListener(listener: () -> Unit) {
        // Only one pending listener is kept; a second call before the view exists replaces the
        // first.
        if (view != null) listener() else onViewCreatedListener = listener
    }

    fun setOnActivityResultListener(listener: (Int, Int, Intent?) -> Unit) {
        onActivityResultListener = listener
    }

    /**
     * If the arguments hold no function, the permission answers are dropped.
     */
    @Suppress("UNCHECKED_CAST")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        ((arguments?.getBinder("result_key") as? ObjectWrapperForBinder)?.data as? (Int, Array<out String>, IntArray) -> Unit)
            ?.invoke(requestCode, permissions, grantResults)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        onActivityResultListener?.invoke(requestCode, resultCode, data)
    }
}
