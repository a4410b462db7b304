/*
 * Drives the permission helper, the album picker and the in-game web view as the game would, under
 * Robolectric, and prints what each callback, dialog and page receives. Where the code under use
 * starts another activity for a result, the example builds that activity from the recorded intent,
 * acts as the user or system app inside it, then hands its result back with receiveResult. idle()
 * is called after each step so work queued on the album loader's thread and on the main thread has
 * run before anything is read.
 */
package com.dradarex.example

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import com.dh.usdk.function.webview.bridge.DhWebViewBridge
import com.dh.usdk.function.webview.interfaces.IWebViewMessage
import com.dh.usdk.function.webview.manager.DhWebViewHelper
import com.dh.usdk.support.ualbum.R
import com.dh.usdk.support.ualbum.UAlbum
import com.dh.usdk.support.ualbum.UAlbumConfig
import com.dh.usdk.support.ualbum.loader.AlbumLoaderManager
import com.dh.usdk.support.ualbum.loader.data.SourceData
import com.dh.usdk.support.ualbum.loader.diskcache.AlbumLoadUtils
import com.dh.usdk.support.ualbum.view.UAlbumCameraActivity
import com.dh.usdk.support.ualbum.view.UAlbumDialog
import com.dh.usdk.support.ualbum.view.UAlbumPreviewActivity
import com.dh.usdk.support.upermission.UPermission
import com.dradarex.u3dcore.U3DActivity
import com.unity3d.player.UnityPlayer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * Plays the game's part for the in-game web view, the permission helper and the album picker, and
 * prints what the game's callbacks and the page receive. Not a test.
 */
@RunWith(RobolectricTestRunner::class)
class UsdkExample {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: Activity

    /**
     * Idles the album loader's worker looper, then the main looper, three times over, so work
     * handed from one to the other and back within three rounds is done before the next step.
     */
    private fun idle() = repeat(3) {
        shadowOf(AlbumLoaderManager.instance.mWorkHandler.looper).idle()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** What the gallery and camera apps do: a row in the media store, its picture, and when it was added (seconds). */
    private fun media(table: Uri, name: String, mime: String, width: Int, added: Long, duration: Long = 0) {
        val resolver = app.contentResolver
        val uri = resolver.insert(table, ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
            put(MediaStore.MediaColumns.DATE_MODIFIED, added)
            // DURATION is stored only when positive, so the two pictures get none and the clip
            // gets 95,000.
            if (duration > 0) put(MediaStore.MediaColumns.DURATION, duration)
        })!!
        resolver.openOutputStream(uri)!!.use { Bitmap.createBitmap(width, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        resolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.DATE_ADDED, added) }, null, null)
    }

    /**
     * Turns each picked item into "TYPE path"; a null list stays null, so the callback prints
     * null.
     */
    private fun names(data: List<SourceData>?) = data?.map { it.type.name + " " + it.originPath }

    @Test
    fun play() {
        activity = Robolectric.buildActivity(U3DActivity::class.java).setup().get()

        println("== permission")
        // On this platform a permission request is an activity started for a result, so it shows
        // up below as the next intent started for a result.
        UPermission().request(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) { println("  UPermission result: $it") }
        idle()
        val asked = shadowOf(activity).nextStartedActivityForResult.intent
        println("  the system asks: " + asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!.toList() + "; the user allows")
        // The grant is recorded before the result is delivered, so a later permission check agrees
        // with the PERMISSION_GRANTED result.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE))
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(PackageManager.PERMISSION_GRANTED)))
        idle()

        println("== album")
        // Three media rows with different DATE_ADDED seconds: beach at 1,700,000,000, clip 200 s
        // later and forest 500 s later.
        media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "beach.png", "image/png", 300, 1_700_000_000)
        media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "forest.png", "image/png", 240, 1_700_000_500)
        media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "clip.mp4", "video/mp4", 10, 1_700_000_200, 95_000)
        val album = UAlbum()
        album.init(activity, UAlbumConfig(0x111)) { println("  init callback: $it") }
        idle()
        val onPicked = { data: List<SourceData>?, isOrigin: Boolean -> println("  open callback: ${names(data)}, origin=$isOrigin") }
        // Opens the picker dialog and idles so the loader can fill its grid; position 0 is the
        // camera cell, so media start at child 1.
        fun open(): RecyclerView {
            album.open(activity, onPicked)
            idle()
            val grid = (ShadowDialog.getLatestDialog() as UAlbumDialog).findViewById<RecyclerView>(R.id.control_grid)
            println("  grid shows ${grid.adapter!!.itemCount} cells, the camera first")
            return grid
        }
        var grid = open()
        // getChildAt counts laid-out children, which here start at adapter position 0, so children
        // 1 and 3 are two media cells.
        grid.getChildAt(1).findViewById<CheckBox>(R.id.grid_checkbox).isChecked = true
        grid.getChildAt(3).findViewById<CheckBox>(R.id.grid_checkbox).isChecked = true
        println("  two items checked, finish pressed")
        (ShadowDialog.getLatestDialog() as UAlbumDialog).findViewById<View>(R.id.tip_text).performClick()

        grid = open()
        // Tapping a picture starts the preview for a result; the preview is built from that
        // intent, checked and closed with back, and its result code and intent are handed back to
        // the host activity.
        grid.getChildAt(1).findViewById<View>(R.id.grid_img).performClick()
        val previewAsked = shadowOf(activity).nextStartedActivityForResult.intent
        val preview = Robolectric.buildActivity(UAlbumPreviewActivity::class.java, previewAsked).setup().get()
        preview.findViewById<CheckBox>(R.id.preview_checkbox).isChecked = true
        preview.findViewById<View>(R.id.preview_back).performClick()
        shadowOf(activity).receiveResult(previewAsked, shadowOf(preview).resultCode, shadowOf(preview).resultIntent)
        println("  preview of " + previewAsked.getStringExtra("img_path") + " came back checked: " +
                grid.getChildAt(1).findViewById<CheckBox>(R.id.grid_checkbox).isChecked)

        // The camera cell starts UAlbumCameraActivity, which in turn asks a capture app to write
        // into the uri it puts in EXTRA_OUTPUT.
        grid.getChildAt(0).performClick()
        val cameraAsked = shadowOf(activity).nextStartedActivityForResult.intent
        val camera = Robolectric.buildActivity(UAlbumCameraActivity::class.java, cameraAsked).setup().get()
        val capture = shadowOf(camera).nextStartedActivityForResult.intent
        @Suppress("DEPRECATION")
        val photo = capture.getParcelableExtra<android.net.Uri>(MediaStore.EXTRA_OUTPUT)!!
        println("  the camera app is asked to write into $photo")
        // Writing a 64×48 PNG to that uri and returning RESULT_OK with no data is what a capture
        // app does when given EXTRA_OUTPUT.
        app.contentResolver.openOutputStream(photo)!!.use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null)
        idle()
        // The camera activity's own result is passed up to the host activity, as the system would
        // do.
        shadowOf(activity).receiveResult(cameraAsked, shadowOf(camera).resultCode, shadowOf(camera).resultIntent)

        open()
        println("  quit pressed")
        (ShadowDialog.getLatestDialog() as UAlbumDialog).findViewById<View>(R.id.quit).performClick()
        // The cache is fetched before onPause and onDestroy, so the output shows which of the two
        // closes it.
        val cache = AlbumLoadUtils.getDiskLruCache(app)!!
        album.onPause()
        print("  onPause: disk cache closed=" + cache.isClosed)
        album.onDestroy()
        println(", onDestroy: closed=" + cache.isClosed)

        println("== web view")
        // A local file serves as the page, so loading needs no network.
        val page = File(app.filesDir, "notice.html").apply { writeText("<html><body>活动公告</body></html>") }
        val helper = DhWebViewHelper()
        helper.setMessageObserver(object : IWebViewMessage {
            override fun onWebMessage(method: String, message: String?) {
                println("  game <- page $method($message)")
            }
        })
        // Order as the game calls it: create the views, load the url, show, then size, point and
        // theme colour, then idle so posted work has run.
        helper.create()
        helper.load("file://" + page.absolutePath)
        helper.show()
        helper.setSize(800, 600)
        helper.setPoint(40f, 60f)
        helper.setThemeColor("#ff2e7d32")
        idle()
        val container = helper.webView!!
        println("  showing " + shadowOf(container.webView).lastLoadedUrl + " over " + UnityPlayer.currentActivity.javaClass.simpleName +
                ", size " + container.rootView.layoutParams.width + "x" + container.rootView.layoutParams.height)
        // The bridge is fetched by the same name the page uses to reach it.
        val bridge = shadowOf(container.webView).getJavascriptInterface("DhWebViewBridge") as DhWebViewBridge
        // getGameData reaches the observer above, which prints it; getScreenRect returns the JSON
        // rectangle that is printed.
        println("  page calls getGameData and getScreenRect: " + bridge.also { it.getGameData("{\"need\":\"gold\"}") }.getScreenRect())
        // The game's answer is a script; lastEvaluatedJavascript shows what the page was asked to
        // run.
        helper.callJsFunc("onGameData({\"gold\":120})")
        idle()
        println("  page runs " + shadowOf(container.webView).lastEvaluatedJavascript)
        // The bridge's view calls are posted to the main thread, so idle() has to run before
        // visibility is read.
        bridge.hide()
        idle()
        println("  page called hide: visible=" + (container.rootView.visibility == View.VISIBLE))
        // Lets the web view report history to go back to, then starts a download the way the page
        // would; goBackInvocations counts the goBack calls that follow.
        shadowOf(container.webView).setCanGoBack(true)
        shadowOf(container.webView).getDownloadListener().onDownloadStart("https://example.com/pack.zip", "", "attachment; filename=pack.zip", "application/zip", 2048)
        println("  download handed to DownloadManager; the page went back " + shadowOf(container.webView).goBackInvocations + " time")
        bridge.callShare("https://example.com/invite")
        idle()
        println("  share opens " + shadowOf(activity).nextStartedActivity.action)
        // With a landscape orientation set, show() opens another activity, and its short class
        // name is printed.
        helper.setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
        helper.show()
        idle()
        println("  landscape page opens " + shadowOf(activity).nextStartedActivity.component!!.shortClassName)
        helper.destroy()
        idle()
        // After destroy the container's root view should have no parent left on screen.
        println("  destroyed: on screen=" + (container.rootView.parent != null))
    }
}
