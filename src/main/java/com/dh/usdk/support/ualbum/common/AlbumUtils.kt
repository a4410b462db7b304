/*
 * Helpers for the album screens: a main-thread Handler, placeholder bitmaps, thumbnail scaling, an
 * MD5 hex digest, dp and screen-size lookups, duration text and View shortcuts. Apart from the
 * lazily made Handler, nothing here keeps state.
 */
package com.dh.usdk.support.ualbum.common

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.dh.usdk.support.ualbum.R
import java.io.File
import java.math.BigInteger
import java.security.MessageDigest
import kotlin.math.max
import kotlin.math.min

/**
 * Made on first use and then reused; anything posted to it runs on the UI thread, whichever thread
 * posts it.
 */
val mainHandler: Handler by lazy { Handler(Looper.getMainLooper()) }

fun Activity.getAppName(): String? = applicationInfo?.loadLabel(packageManager)?.toString()

/**
 * Shown where a thumbnail could not be made.
 */
fun getFailedBitmap(context: Context): Bitmap =
    BitmapFactory.decodeResource(context.resources, R.drawable.ualbum_failed)

/**
 * Shown while a thumbnail loads.
 */
fun Context.getDefaultBitmap(): Bitmap = BitmapFactory.decodeResource(resources, R.drawable.ualbum_default)

/**
 * Scales the bitmap so that it covers a width by width square, keeping its aspect ratio.
 */
fun zoomImage(bitmap: Bitmap, width: Int): Bitmap {
    // Dividing by the shorter side makes that side exactly width. For example, a 400x300 bitmap
    // with width 150 gets scale 0.5 and becomes 200x150. The max(1, ...) keeps a very thin image
    // from getting a zero side, which createScaledBitmap rejects.
    val scale = width.toFloat() / min(bitmap.width, bitmap.height)
    return Bitmap.createScaledBitmap(
        bitmap,
        max(1, (bitmap.width * scale).toInt()),
        max(1, (bitmap.height * scale).toInt()),
        true
    )
}

fun fileExist(path: String): Boolean = File(path).exists()

/**
 * BigInteger(1, ...) reads the 16 digest bytes as a positive number, and %032x pads it back to 32
 * hex digits so leading zero bytes are kept.
 */
fun md5(text: String): String =
    String.format("%032x", BigInteger(1, MessageDigest.getInstance("MD5").digest(text.toByteArray())))

/**
 * Adding 0.5 before truncating rounds to the nearest pixel: 10 dp at density 2.75 gives 27.5 +
 * 0.5, so 28 px.
 */
fun Int.dip2px(context: Context): Int = (this * context.resources.displayMetrics.density + 0.5f).toInt()

fun Activity.getScreenWidth(): Int = resources.displayMetrics.widthPixels

fun Activity.getMinScreenWidth(): Int =
    min(resources.displayMetrics.widthPixels, resources.displayMetrics.heightPixels)

/**
 * Seconds as m:ss, or h:mm:ss from an hour on.
 */
fun formatTimeS(seconds: Long): String =
    if (seconds >= 3600) String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
    else String.format("%d:%02d", seconds / 60, seconds % 60)

fun View.gone() {
    visibility = View.GONE
}

fun View.show() {
    visibility = View.VISIBLE
}

fun View.onClick(action: () -> Unit) {
    setOnClickListener { action() }
}

/**
 * Keeps space pixels around every grid cell.
 */
class SpaceItemDecoration(private val space: Int) : RecyclerView.ItemDecoration() {
    /**
     * Every cell gets space on all four sides, so neighbouring cells sit 2 * space apart.
     */
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.set(space, space, space, space)
    }
}
