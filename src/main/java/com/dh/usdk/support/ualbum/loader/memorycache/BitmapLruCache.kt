/*
 * Keeps decoded thumbnails by origin path; android.util.LruCache evicts the least recently used
 * once the summed byteCount passes the limit.
 */
package com.dh.usdk.support.ualbum.loader.memorycache

import android.util.LruCache

/**
 * The thumbnails in memory, by origin path, bounded by their bitmaps' bytes.
 */
class BitmapLruCache private constructor(maxBytes: Int) {
    /**
     * Sizes are in bytes to match the limit; a 200x200 ARGB_8888 bitmap counts 160000.
     */
    private val cache = object : LruCache<String, LruCacheData>(maxBytes) {
        override fun sizeOf(key: String, value: LruCacheData): Int = value.bitmap.byteCount
    }

    fun getCache(path: String): LruCacheData? = cache.get(path)

    fun add(path: String, data: LruCacheData) {
        cache.put(path, data)
    }

    companion object {
        /**
         * An eighth of the memory the VM may use.
         */
        fun create(): BitmapLruCache = BitmapLruCache((Runtime.getRuntime().maxMemory() / 8).toInt())
    }
}
