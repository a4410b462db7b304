/*
 * Stores thumbnail bytes as plain files named by key, using each file's last-modified time as its
 * last use. getFile touches that time on every read, and flush, which close also runs, trims the
 * directory down to maxBytes.
 */
package com.dh.usdk.support.ualbum.loader.diskcache

import android.content.Context
import com.dh.usdk.support.ualbum.common.md5
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream

/**
 * The thumbnails on disk, one file a key under the app's cache directory. A read marks a file as
 * recently used; flush drops the least recently used files past maxBytes.
 */
class DiskLruCache private constructor(private val directory: File, private val maxBytes: Long) {

    var isClosed = false
        private set

    fun saveFile(key: String, bytes: ByteArray) {
        File(directory, key).writeBytes(bytes)
    }

    fun getFile(key: String): InputStream? {
        val file = File(directory, key)
        if (!file.exists()) {
            return null
        }
        // Touching the time is what lets flush keep this file ahead of files not read lately.
        file.setLastModified(System.currentTimeMillis())
        // The caller owns the stream and must close it.
        return FileInputStream(file)
    }

    /**
     * The same origin path always maps to the same md5-named file.
     */
    fun getFileSavePathByOriginPath(originPath: String): String? =
        if (isClosed) null else File(directory, md5(originPath)).absolutePath

    fun flush() {
        // Files are walked newest first, so the limit is reached on the oldest ones, and once the
        // total is over, every older file goes. For example, with 50 MB allowed and files of 30,
        // 15 and 10 MB from newest to oldest, 30 + 15 stays within the limit but adding 10 passes
        // it, so only the 10 MB file is deleted.
        val files = directory.listFiles()?.sortedByDescending { it.lastModified() } ?: return
        var total = 0L
        for (file in files) {
            total += file.length()
            if (total > maxBytes) {
                file.delete()
            }
        }
    }

    fun close() {
        if (!isClosed) {
            flush()
            isClosed = true
        }
    }

    companion object {
        const val DIR_NAME = "ualbum"
        const val MAX_BYTES = 50L * 1024 * 1024

        fun open(context: Context): DiskLruCache {
            val directory = File(context.cacheDir, DIR_NAME)
            if (!directory.exists() && !directory.mkdirs()) {
                throw IOException("could not create $directory")
            }
            return DiskLruCache(directory, MAX_BYTES)
        }
    }
}
