/*
 * Robolectric tests for UPermission.request, which reports through a boolean callback. The result
 * comes back at once when the permission is held or the target SDK is below 23. Otherwise the
 * request goes out through the activity as a startActivityForResult, and the tests answer it as
 * the system screen would. A denial without a rationale leaves the callback pending and shows an
 * AlertDialog built from title, msg, ensureText and cancelText. The positive button sends the user
 * to the app's settings and checks again on return, while the negative button reports false.
 */
package com.dh.usdk.support.upermission

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import com.dradarex.u3dcore.U3DActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class UPermissionTest {
    private val permission = Manifest.permission.WRITE_EXTERNAL_STORAGE
    private lateinit var activity: Activity
    /**
     * Set by the request callback. Null means that no answer has been reported yet.
     */
    private var result: Boolean? = null

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(U3DActivity::class.java).setup().get()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Asks as the game does, then answers the system's permission screen as the user would. */
    private fun askAndAnswer(grant: Boolean, rationale: Boolean): Intent {
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(permission, rationale)
        // The four texts are only needed for the settings dialog that follows a denial without
        // rationale.
        UPermission().also { it.title = "t"; it.msg = "m"; it.ensureText = "ok"; it.cancelText = "no" }
            .request(activity, permission) { result = it }
        idle()
        val asked = shadowOf(activity).nextStartedActivityForResult.intent
        val answer = Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, arrayOf(permission))
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                intArrayOf(if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED))
        // The shadow only holds the permission when the test grants it here. Any later check then
        // agrees with the answer that was delivered.
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission)
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, answer)
        idle()
        return asked
    }

    @Test
    fun grantedAtOnceWhenHeldOrTargetBelow23() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission)
        UPermission().request(activity, permission) { result = it }
        // No idle() is needed: a held permission is reported inside the request call.
        assertEquals(true, result)
        result = null
        // With targetSdkVersion 22 the app is not asked, so CAMERA is reported true even though it
        // was never granted.
        activity.applicationInfo.targetSdkVersion = 22
        UPermission().request(activity, Manifest.permission.CAMERA) { result = it }
        assertEquals(true, result)
    }

    @Test
    fun askedThroughTheFragment() {
        askAndAnswer(grant = true, rationale = false)
        assertEquals(true, result)
    }

    @Test
    fun denialWithRationaleReportsFalse() {
        askAndAnswer(grant = false, rationale = true)
        assertEquals(false, result)
        // A denial that has a rationale shows no settings dialog.
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun dontAskAgainOpensTheSettingsAndRechecks() {
        askAndAnswer(grant = false, rationale = false)
        // A denial without rationale reports nothing yet. It waits on the dialog.
        assertNull(result)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val settings = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:" + activity.packageName, settings.dataString)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission)
        // The result code is ignored on return from settings. The permission is checked again, and
        // since it is now held the callback gets true.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null)
        assertEquals(true, result)
    }

    @Test
    fun dontAskAgainThenCancelReportsFalse() {
        askAndAnswer(grant = false, rationale = false)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals(false, result)
    }
}
