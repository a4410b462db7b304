/*
 * A cached thumbnail together with the source data it came from, which may be null.
 */
package com.dh.usdk.support.ualbum.loader.memorycache

import android.graphics.Bitmap
import com.dh.usdk.support.ualbum.loader.data.SourceData

class LruCacheData(val bitmap: Bitmap, val sourceData: SourceData?)
