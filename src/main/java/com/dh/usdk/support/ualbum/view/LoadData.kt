/*
 * Carries one thumbnail request from the grid to the loader threads and back through onLoad.
 */
package com.dh.usdk.support.ualbum.view

import android.content.Context
import android.graphics.Bitmap
import com.dh.usdk.support.ualbum.loader.data.SourceData

/**
 * One thumbnail request: the origin path, the grid position it was made for and the cell width.
 * The dialog sets interrupt when the cell leaves the window; the loaders read isInterrupt.
 */
class LoadData(
    val path: String,
    val position: Int,
    val context: Context,
    val width: Int,
    val sourceData: SourceData?,
    private val onLoad: (Bitmap?, LoadData) -> Unit
) {
    /**
     * Volatile so a loader thread sees an interrupt set from the UI thread.
     */
    @Volatile
    var interrupt = false

    val isInterrupt: Boolean
        get() = interrupt

    /**
     * Hands this request back with the bitmap, so onLoad knows which request it answers.
     */
    val callback: ((Bitmap?) -> Unit)? = { bitmap -> onLoad(bitmap, this) }
}
