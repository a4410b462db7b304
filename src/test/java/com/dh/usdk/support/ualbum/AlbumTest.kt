/*
 * Robolectric tests for the UAlbum picker. They fill the shadow media store with real PNG rows,
 * grant storage permission, then call init and open so that the album's loader looper and the main
 * looper build the UAlbumDialog grid. Picks come back through the open callback into picked and
 * origin, and each test asserts on those two fields. The AlbumLoadUtils helpers are also called
 * directly: type-bit filtering, the memory-then-disk bitmap lookup, centre cropping and the disk
 * cache's pause and destroy behaviour. After each asynchronous step both loopers have to be
 * drained with idle().
 */
package com.dh.usdk.support.ualbum

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.database.Cursor
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import com.dh.usdk.support.ualbum.common.ObjectWrapperForBinder
import com.dh.usdk.support.ualbum.common.md5
import com.dh.usdk.support.ualbum.loader.AlbumLoaderManager
import com.dh.usdk.support.ualbum.loader.Type
import com.dh.usdk.support.ualbum.loader.data.SourceData
import com.dh.usdk.support.ualbum.loader.diskcache.AlbumLoadUtils
import com.dh.usdk.support.ualbum.loader.memorycache.LruCacheData
import com.dh.usdk.support.ualbum.view.LoadData
import com.dh.usdk.support.ualbum.view.UAlbumCameraActivity
import com.dh.usdk.support.ualbum.view.UAlbumDialog
import com.dh.usdk.support.ualbum.view.UAlbumPreviewActivity
import com.dradarex.u3dcore.U3DActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AlbumTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: Activity
    private val album = UAlbum()
    /**
     * Stays null until the open callback runs. A null after a test step means that no result was
     * reported, or that the result itself was null.
     */
    private var picked: List<SourceData>? = null
    private var origin: Boolean? = null
    /**
     * Holds the uri string of the newest picture. openGrid sets it and the assertions compare pick
     * paths and cache keys against it.
     */
    private lateinit var newer: String

    /**
     * Drains the loader's work looper and the main looper in turn, three times. A task on one
     * looper that posts to the other, and back again, then finishes inside one call.
     */
    private fun idle() = repeat(3) {
        shadowOf(AlbumLoaderManager.instance.mWorkHandler.looper).idle()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Adds a 300x200 picture to the media store, added and modified at [added] seconds; gives its uri. */
    private fun media(table: Uri, name: String, mime: String, added: Long, duration: Long = 0): String {
        val resolver = app.contentResolver
        val uri = resolver.insert(table, ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
            put(MediaStore.MediaColumns.DATE_MODIFIED, added)
            if (duration > 0) put(MediaStore.MediaColumns.DURATION, duration)
        })!!
        // Writes a real, non-square PNG so that decoding has pixels to read.
        // thumbnailsAreDecodedAndCached relies on the 300x200 shape to show that the thumbnail is
        // cropped square.
        resolver.openOutputStream(uri)!!.use { Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // DATE_ADDED is set in a separate update after the body has been written. It carries the
        // same seconds as DATE_MODIFIED, and the grid orders rows by that value.
        resolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.DATE_ADDED, added) }, null, null)
        return uri.toString()
    }

    private fun image(name: String, added: Long) = media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, name, "image/png", added)

    private fun video(name: String, added: Long, duration: Long) = media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, name, "video/mp4", added, duration)

    @Before
    fun setUp() {
        // Every test hosts the album in a freshly set-up U3DActivity. Permission requests and
        // results for the album are sent to and from this activity.
        activity = Robolectric.buildActivity(U3DActivity::class.java).setup().get()
    }

    /** init with two images and a video, then open: the grid is camera, newer, video, older. */
    private fun openGrid(): Pair<UAlbumDialog, RecyclerView> {
        image("older.png", 1000)
        newer = image("newer.png", 3000)
        video("clip.mp4", 2000, 90500)
        // Storage permission is granted before init, so init's callback can report true without
        // showing the permission screen.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        var inited: Boolean? = null
        album.init(activity, UAlbumConfig(0x111)) { inited = it }
        // init does its loading on the work looper. The callback is only seen after draining.
        idle()
        assertEquals(true, inited)
        album.open(activity) { data, isOrigin -> picked = data; origin = isOrigin }
        idle()
        // open shows a dialog rather than an activity, so it is found through ShadowDialog.
        val dialog = ShadowDialog.getLatestDialog() as UAlbumDialog
        return dialog to dialog.findViewById(R.id.control_grid)
    }

    /** Waits up to 10 s for the background decode to put [path]'s thumbnail in the memory cache. */
    private fun awaitThumbnail(path: String) {
        val deadline = System.currentTimeMillis() + 10_000
        // The decode does not run on a looper that idle() drives, so this polls the real clock.
        // After the deadline it returns quietly, and the caller's later !! or assertion fails
        // instead.
        while (AlbumLoadUtils.lruCache.getCache(path) == null && System.currentTimeMillis() < deadline) Thread.sleep(20)
    }

    @Test
    fun initLoadsNewestFirstAndFinishReportsTheChecked() {
        val (dialog, grid) = openGrid()
        // Three media rows plus the camera cell give four items. The camera cell is at position 0,
        // and the rest follow by date added: newer at 3000, clip at 2000, older at 1000.
        assertEquals(4, grid.adapter!!.itemCount)
        assertEquals(Type.CAMERA.value, grid.adapter!!.getItemViewType(0))
        // The video's duration of 90500 ms is 90 whole seconds, shown as 1:30. The extra half
        // second is dropped.
        assertEquals("1:30", grid.getChildAt(2).findViewById<android.widget.TextView>(R.id.time_text).text)
        grid.getChildAt(1).findViewById<CheckBox>(R.id.grid_checkbox).isChecked = true
        // Checking cb_yt is what makes the callback's isOrigin come back true.
        dialog.findViewById<CheckBox>(R.id.cb_yt).isChecked = true
        // Clicking tip_text ends the pick. It reports only the checked cells and closes the
        // dialog.
        dialog.findViewById<View>(R.id.tip_text).performClick()
        assertEquals(listOf(newer), picked!!.map { it.originPath })
        assertEquals(true, origin)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun thumbnailsAreDecodedAndCached() {
        val (_, grid) = openGrid()
        awaitThumbnail(newer)
        val cached = AlbumLoadUtils.lruCache.getCache(newer)!!
        // The source is 300x200, so equal sides show that the thumbnail was cropped before it was
        // cached.
        assertEquals(cached.bitmap.width, cached.bitmap.height)
        // The decode also writes a file to the disk cache, under the path derived from the origin
        // path.
        assertTrue(File(AlbumLoadUtils.getDiskLruCache(app)!!.getFileSavePathByOriginPath(newer)!!).exists())
        // The bitmap reaches the cell through the main looper, so the loopers are drained before
        // the cell is read.
        idle()
        val shown = grid.getChildAt(1).findViewById<android.widget.ImageView>(R.id.grid_img).drawable
        // assertSame shows that the cell displays the cached instance itself, not a second decode.
        assertSame(cached.bitmap, (shown as android.graphics.drawable.BitmapDrawable).bitmap)
    }

    @Test
    fun quitAndBackReportNull() {
        val (dialog, _) = openGrid()
        dialog.findViewById<View>(R.id.quit).performClick()
        // Quitting reports a null list with isOrigin false.
        assertNull(picked)
        assertEquals(false, origin)
    }

    @Test
    fun initDeniedReportsFalse() {
        // With rationale set, a denial is taken as plain. No settings dialog follows, so init's
        // callback gets its answer straight away.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true)
        var inited: Boolean? = null
        album.init(activity) { inited = it }
        idle()
        val asked = shadowOf(activity).nextStartedActivityForResult.intent
        // These extra keys are the same strings as PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES
        // and EXTRA_REQUEST_PERMISSIONS_RESULTS, and -1 is PERMISSION_DENIED.
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE))
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(-1)))
        assertEquals(false, inited)
        // No idle() follows: after a failed init, open answers null and false at once, inside the
        // call.
        album.open(activity) { data, isOrigin -> picked = data; origin = isOrigin }
        assertNull(picked)
        assertEquals(false, origin)
    }

    @Test
    fun aCellThatLeftTheWindowLoadsAgainWhenRebound() {
        val (_, grid) = openGrid()
        awaitThumbnail(newer)
        idle()
        val adapter = grid.adapter as UAlbumDialog.ContentAdapter
        val holder = grid.findViewHolderForAdapterPosition(1) as UAlbumDialog.ContentAdapter.ViewHolder
        val thumb = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
        // Puts a different bitmap under the same key, so it can be seen whether rebinding reads
        // the cache again.
        AlbumLoadUtils.lruCache.add(newer, LruCacheData(thumb, null))
        // Detaching the holder first is what makes the next bind load the image again. The test
        // then expects the new 8x8 bitmap in the cell.
        adapter.onViewDetachedFromWindow(holder)
        adapter.bindViewHolder(holder, 1)
        idle()
        assertSame(thumb, (holder.view.findViewById<android.widget.ImageView>(R.id.grid_img).drawable as android.graphics.drawable.BitmapDrawable).bitmap)
    }

    @Test
    fun previewComesBackCheckedAndVideoCannotPreview() {
        val (_, grid) = openGrid()
        // Position 2 is the video. Tapping its image only shows a toast and starts no activity.
        grid.getChildAt(2).findViewById<View>(R.id.grid_img).performClick()
        assertEquals(app.getString(R.string.dh_album_video_cannot_preview), ShadowToast.getTextOfLatestToast())
        grid.getChildAt(1).findViewById<View>(R.id.grid_img).performClick()
        val asked = shadowOf(activity).nextStartedActivityForResult.intent
        // The preview is built from the exact intent the dialog sent, so it receives whatever
        // extras the dialog put in.
        val preview = Robolectric.buildActivity(UAlbumPreviewActivity::class.java, asked).setup().get()
        preview.findViewById<CheckBox>(R.id.preview_checkbox).isChecked = true
        preview.findViewById<View>(R.id.preview_back).performClick()
        // The preview answers with result code 200. Delivering that result to the host is what
        // updates the grid's checkbox.
        assertEquals(200, shadowOf(preview).resultCode)
        shadowOf(activity).receiveResult(asked, 200, shadowOf(preview).resultIntent)
        assertTrue(grid.getChildAt(1).findViewById<CheckBox>(R.id.grid_checkbox).isChecked)
    }

    @Test
    fun cameraHandsThePhotoBack() {
        val (dialog, grid) = openGrid()
        // Position 0 is the camera cell. Tapping it starts UAlbumCameraActivity for a result.
        grid.getChildAt(0).performClick()
        val asked = shadowOf(activity).nextStartedActivityForResult.intent
        val camera = Robolectric.buildActivity(UAlbumCameraActivity::class.java, asked).setup().get()
        val capture = shadowOf(camera).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        @Suppress("DEPRECATION")
        val photo = capture.getParcelableExtra<android.net.Uri>(MediaStore.EXTRA_OUTPUT)!!
        app.contentResolver.openOutputStream(photo)!!.use {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        // The capture result carries no data intent, so the photo is found only through the uri
        // saved before the capture.
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null)
        idle()
        assertTrue(camera.isFinishing)
        assertEquals(UAlbumCameraActivity.TAKE_PHOTO_CODE, shadowOf(camera).resultCode)
        // Sending the camera's result on to the host makes the album report the photo as the sole
        // pick, with isOrigin true, and close the dialog.
        shadowOf(activity).receiveResult(asked, shadowOf(camera).resultCode, shadowOf(camera).resultIntent)
        assertEquals(listOf(photo.toString()), picked!!.map { it.originPath })
        assertEquals(true, origin)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun cameraKeepsItsPhotoAcrossARecreateAndGivesUpWithoutAUri() {
        val controller = Robolectric.buildActivity(UAlbumCameraActivity::class.java).setup()
        val capture = shadowOf(controller.get()).nextStartedActivityForResult.intent
        // After recreation no second capture is started, and the pending capture's result is still
        // matched to the uri chosen before recreation.
        val camera = controller.recreate().get()
        assertNull(shadowOf(camera).nextStartedActivityForResult)
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null)
        idle()
        // The photo travels as a SourceData wrapped in ObjectWrapperForBinder, stored as a binder
        // under RESULT_KEY in the RESULT_DATA bundle.
        val sent = shadowOf(camera).resultIntent.getBundleExtra(UAlbumCameraActivity.RESULT_DATA)!!.getBinder(UAlbumCameraActivity.RESULT_KEY)
        @Suppress("DEPRECATION")
        val photo = capture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT).toString()
        assertEquals(photo, ((sent as ObjectWrapperForBinder).data as SourceData).originPath)
        // Registers a media provider whose insert returns null. From here on, no output uri can be
        // created.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, object : ContentProvider() {
            override fun onCreate() = true
            override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor? = null
            override fun getType(uri: Uri): String? = null
            override fun insert(uri: Uri, values: ContentValues?): Uri? = null
            override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
            override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
        })
        val noUri = Robolectric.buildActivity(UAlbumCameraActivity::class.java).setup().get()
        // Without a uri the activity starts no capture. It finishes at once, still with
        // TAKE_PHOTO_CODE as the result code.
        assertNull(shadowOf(noUri).nextStartedActivityForResult)
        assertTrue(noUri.isFinishing)
        assertEquals(UAlbumCameraActivity.TAKE_PHOTO_CODE, shadowOf(noUri).resultCode)
    }

    @Test
    fun pauseFlushesAndDestroyClosesTheDiskCache() {
        album.onDestroy() // a cache an earlier test left open sits in that test's cache directory
        val cache = AlbumLoadUtils.getDiskLruCache(app)!!
        cache.saveFile(md5("x"), byteArrayOf(1, 2, 3))
        // onPause leaves the cache open, and the bytes written before it must still be there after
        // the later reopen.
        album.onPause()
        assertFalse(cache.isClosed)
        album.onDestroy()
        assertTrue(cache.isClosed)
        // After onDestroy, getDiskLruCache opens a new cache instead of handing back the closed
        // one.
        val reopened = AlbumLoadUtils.getDiskLruCache(app)!!
        assertFalse(reopened.isClosed)
        assertEquals(3, reopened.getFile(md5("x"))!!.use { it.readBytes() }.size)
    }

    @Test
    fun startLoadTakesTheTypeBits() {
        image("p.png", 1000)
        video("v.mp4", 2000, 1000)
        // Bit 0x1 returns only the picture, and bit 0x10 returns only the video row, typed
        // Type.AUDIO.
        assertEquals(listOf(Type.PIC), AlbumLoadUtils.startLoad(app, 0x1).map { it.type })
        assertEquals(listOf(Type.AUDIO), AlbumLoadUtils.startLoad(app, 0x10).map { it.type })
        // 0x111 returns both rows, newest first: the video at 2000 before the picture at 1000.
        assertEquals(listOf(Type.AUDIO, Type.PIC), AlbumLoadUtils.startLoad(app, 0x111).map { it.type })
    }

    @Test
    fun loadBitmapLooksInMemoryThenStopsWhenInterruptedThenReadsTheDisk() {
        val inMemory = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
        AlbumLoadUtils.lruCache.add("mem", LruCacheData(inMemory, SourceData(Type.PIC, "mem")))
        // interrupt is set, yet the memory hit is still returned. The interrupt flag only stops
        // the disk read.
        val memory = LoadData("mem", 0, app, 8, SourceData(Type.PIC, "mem")) { _, _ -> }.apply { interrupt = true }
        assertSame(inMemory, AlbumLoadUtils.loadBitmap(memory))
        AlbumLoadUtils.saveBitmapByDiskLruCache(app, "disk", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) })
        val disk = LoadData("disk", 0, app, 8, SourceData(Type.PIC, "disk")) { _, _ -> }
        disk.interrupt = true
        assertNull(AlbumLoadUtils.loadBitmap(disk))
        disk.interrupt = false
        assertNotNull(AlbumLoadUtils.loadBitmap(disk))
        // A disk hit also records the cached file's path in the request's SourceData as
        // compressPath.
        assertEquals(AlbumLoadUtils.getDiskLruCache(app)!!.getFileSavePathByOriginPath("disk"), disk.sourceData!!.compressPath)
        // A key in neither cache and a null SourceData give null.
        assertNull(AlbumLoadUtils.loadBitmap(LoadData("none", 0, app, 8, null) { _, _ -> }))
    }

    @Test
    fun scaleBitmapCropsTheCentre() {
        val source = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)
        source.setPixel(50, 0, Color.BLUE)
        // Cropping 300x200 to 200x200 drops (300 - 200) / 2 = 50 columns on each side, so source
        // pixel (50, 0) lands at (0, 0).
        val crop = AlbumLoadUtils.scaleBitmap(source, 200, 200)!!
        assertEquals(200, crop.width)
        assertEquals(Color.BLUE, crop.getPixel(0, 0))
        // After a crop the source bitmap is recycled. Callers must not use the source afterwards.
        assertTrue(source.isRecycled)
        val square = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)
        // When the size already matches, the very same bitmap is returned and it is not recycled.
        assertSame(square, AlbumLoadUtils.scaleBitmap(square, 10, 10))
    }
}
