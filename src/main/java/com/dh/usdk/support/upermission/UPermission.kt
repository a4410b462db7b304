/*
 * Requests one runtime permission for an activity and reports granted or denied through the result
 * callback. request adds, or finds by tag, a headless UPermissionFragment that carries
 * onPermissionResult as its argument, then asks for the permission once the fragment's view
 * exists. When the user has denied the permission and the system will no longer show a rationale,
 * a NoticeDialog offers the app's settings page, and the permission is checked again when the user
 * returns. Each instance takes its own request code from globalRequestCode and reacts only to that
 * code. callback removes the fragment and then invokes result.
 */
package com.dh.usdk.support.upermission

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.ContextCompat
import com.dh.usdk.support.ualbum.common.IntentBundle

class UPermission {
    /**
     * Set only when request takes the runtime-permission path; callback removes the fragment only
     * if it is set.
     */
    internal var activity: Activity? = null
    /**
     * All instances share globalFragmentTag, so a fragment found by tag keeps the
     * onPermissionResult of the instance that added it.
     */
    var fragment: UPermissionFragment? = null

    // 外部设置此回调调用方式：
    // result = {}
    var result: (res: Boolean) -> Unit = {}

    /**
     * commitAllowingStateLoss lets the fragment be removed even after the activity has saved its
     * state.
     */
    internal fun callback(status: Boolean) {
        if (activity != null) {
            fragment?.apply {
                fragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
            }
        }
        result.invoke(status)
    }

    private var request: Int
    private var fragmentTag: String

    /**
     * Reads the shared counter and advances it; for example, if globalRequestCode is 5, this
     * instance uses 5 and the next instance gets 6.
     */
    constructor() {
        fragmentTag = globalFragmentTag
        request = globalRequestCode
        globalRequestCode = request + 1
    }


    /**
     * Only the first entry is checked, because request asks for exactly one permission.
     */
    private val onPermissionResult: (res: Int, Array<out String>, IntArray) -> Unit =
        { res, permissions, grantList ->
            if (res == request) {
                if (grantList.isNotEmpty() && grantList[0] == PackageManager.PERMISSION_GRANTED) {
                    callback(true)
                } else {
                    if (Build.VERSION.SDK_INT >= 23) {
                        if (permissions.isEmpty()) {
                            callback(false)
                        } else if (!fragment!!.shouldShowRequestPermissionRationale(permissions[0])) {
                            // Any title, message or button text left null is shown as an empty
                            // string.
                            val dialog = NoticeDialog(
                                title ?: "",
                                msg ?: "",
                                ensureText ?: "",
                                cancelText ?: "",
                                activity!!
                            )
                            dialog.show()
                            dialog.setOnClickListener { ensure ->
                                if (ensure) {
                                    // let the user grant the permission from the app's settings page
                                    val settingsIntent = Intent(
                                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.fromParts("package", activity!!.packageName, null)
                                    )
                                    // The return from settings reaches the fragment's
                                    // activity-result listener set up in request, which checks the
                                    // permission again under the same request code.
                                    fragment?.startActivityForResult(settingsIntent, request)
                                } else {
                                    callback(false)
                                }
                            }
                        } else {
                            callback(false)
                        }
                    }
                }
            }
        }

    /**
     * Replaces any earlier result callback. Below API 23, or with a target below 23, the
     * permission is granted at install time, so true is reported immediately.
     */
    fun request(activity: Activity, permission: String, result: (res: Boolean) -> Unit) {
        this.result = result
        if (Build.VERSION.SDK_INT >= 23 && activity.applicationInfo.targetSdkVersion >= 23) {
            this.activity = activity
            this.addFragment(activity)

            if (ContextCompat.checkSelfPermission(
                    activity,
                    permission
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                if (Build.VERSION.SDK_INT >= 23) {
                    fragment?.let {
                        // The request waits for the fragment's view, because the fragment was
                        // added with a commit that does not run at once.
                        it.setOnViewCreatedListener { fragment?.requestPermissions(arrayOf(permission), request) }
                    }
                    fragment?.let {
                        it.setOnActivityResultListener { requestCode, _, _ ->
                            if (requestCode == request) {
                                callback(
                                    ContextCompat.checkSelfPermission(
                                        activity,
                                        permission
                                    ) == PackageManager.PERMISSION_GRANTED
                                )
                            }
                        }
                    }
                }
            } else {
                this.callback(true)
            }
        } else {
            this.callback(true)
        }
    }


    private fun addFragment(activity: Activity) {
        val managerFragment = activity.fragmentManager
        // A fragment of another type stored under this tag would make the cast throw.
        fragment = managerFragment.findFragmentByTag(fragmentTag) as UPermissionFragment?
        if (fragment == null) {
            fragment = UPermissionFragment().also {
                // The fragment later calls this lambda with the request code, the permissions and
                // the grant results.
                it.arguments = IntentBundle.create("result_key", onPermissionResult)
                managerFragment.beginTransaction().add(it, fragmentTag).commitAllowingStateLoss()
            }
        }
    }

    /**
     * Read only when the NoticeDialog is built, so they must be set before request is called.
     */
    var ensureText: String? = null
    var cancelText: String? = null
    var title: String? = null
    var msg: String? = null
}
