/*
 * Hosts startActivityForResult so the camera and preview results come back to this fragment rather
 * than to the activity. onActivityResult forwards every result, with its request code, to the
 * function stored in the arguments.
 */
package com.dh.usdk.support.ualbum.view

import android.app.Activity
import android.app.Fragment
import android.content.Intent
import com.dh.usdk.support.ualbum.common.ObjectWrapperForBinder

/**
 * Starts the camera and the preview for the album dialog and hands their results to the dialog's
 * listener, which comes in the arguments under "result_key".
 */
class OpenActivityFragment : Fragment() {

    /**
     * Read again from the arguments on each result; if no function was set, or the stored value is
     * not a function, the result is dropped.
     */
    @Suppress("UNCHECKED_CAST")
    private val listener: ((Int, Int, Intent?) -> Unit)?
        get() = (arguments?.getBinder("result_key") as? ObjectWrapperForBinder)?.data as? (Int, Int, Intent?) -> Unit

    fun openCamera(activity: Activity) {
        startActivityForResult(Intent(activity, UAlbumCameraActivity::class.java), CAMERA_CODE)
    }

    fun openPreviewActivity(activity: Activity, path: String, checked: Boolean) {
        val intent = Intent(activity, UAlbumPreviewActivity::class.java)
            .putExtra(UAlbumPreviewActivity.IMG_PATH, path)
            .putExtra(UAlbumPreviewActivity.CHECKED, checked)
        startActivityForResult(intent, PREVIEW_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        listener?.invoke(requestCode, resultCode, data)
    }

    companion object {
        /**
         * The listener tells camera results from preview results by these codes.
         */
        const val CAMERA_CODE = 0x1001
        const val PREVIEW_CODE = 0x1002
    }
}
