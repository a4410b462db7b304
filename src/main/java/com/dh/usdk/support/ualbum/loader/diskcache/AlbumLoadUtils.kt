/*
 * Queries MediaStore for images and videos into SourceData lists, and serves thumbnails through an
 * in-memory BitmapLruCache and a lazily opened DiskLruCache keyed by md5 of the source path.
 * startLoad builds the sorted list; loadBitmap looks in memory and then on disk, and never decodes
 * the source itself. imageCompress and videoThumbBitmap decode from the source, and
 * saveBitmapByDiskLruCache writes the WEBP copy that loadBitmap's disk step reads back. On SDK
 * above 28 paths are content URIs built from _ID and opened through file descriptors; otherwise
 * they are file paths. onPause flushes the shared disk cache and onDestroy closes it, after which
 * the next getDiskLruCache call reopens it.
 */
package com.dh.usdk.support.ualbum.loader.diskcache

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Log

import com.dh.usdk.support.ualbum.common.fileExist
import com.dh.usdk.support.ualbum.common.md5
import com.dh.usdk.support.ualbum.loader.Type
import com.dh.usdk.support.ualbum.loader.data.SourceData
import com.dh.usdk.support.ualbum.loader.memorycache.BitmapLruCache
import com.dh.usdk.support.ualbum.view.LoadData

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Collections

/**
 * 描述  : 相册数据库查询工具类
 **/
object AlbumLoadUtils {

    private const val TAG = "ualbum"

    /**
     * Null until DiskLruCache.open first succeeds; it is replaced whenever it is found closed.
     */
    private var diskLruCache: DiskLruCache? = null

    /**
     * Shared memory cache keyed by source path; in this object only loadBitmap reads it and
     * nothing here writes to it.
     */
    val lruCache = BitmapLruCache.create()

    /**
     * Bit 1 of type adds images and bit 0x10 adds the video query in videoLoad, so 0x11 loads
     * both. Each query is ordered on its own, so the merged list is sorted again here, newest
     * modifyTime first.
     */
    fun startLoad(context: Context, type: Int): MutableList<SourceData> {
        val sourceDataList = mutableListOf<SourceData>()
        if ((type and Type.PIC.value) == Type.PIC.value) {
            picLoad(context, sourceDataList)
        }
        if ((type and Type.AUDIO.value) == Type.AUDIO.value) {
            videoLoad(context, sourceDataList)
        }
        Collections.sort(sourceDataList) { o1, o2 -> o2.modifyTime.compareTo(o1.modifyTime) }
        return sourceDataList
    }

    /**
     * Adds matching videos as Type.AUDIO entries, with the length in during.
     */
    private fun videoLoad(context: Context, resultData: MutableList<SourceData>) {
        val uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.DURATION,
            MediaStore.Video.Media.SIZE,
            MediaStore.Video.Media.DATE_ADDED,
            MediaStore.Video.Media.DISPLAY_NAME,
            MediaStore.Video.Media.DATE_MODIFIED
        )
        // Ten "=?" placeholders joined by "or", one for each entry in selectionAry; the two counts
        // must stay equal or the query fails.
        val selection =
            MediaStore.Video.Media.MIME_TYPE + "=?" + " or " + MediaStore.Video.Media.MIME_TYPE + "=?" +
                    " or " + MediaStore.Video.Media.MIME_TYPE + "=?" +
                    " or " + MediaStore.Video.Media.MIME_TYPE + "=?" +
                    " or " + MediaStore.Video.Media.MIME_TYPE + "=?" +
                    " or " + MediaStore.Video.Media.MIME_TYPE + "=?" +
                    " or " + MediaStore.Video.Media.MIME_TYPE + "=?" +
                    " or " + MediaStore.Video.Media.MIME_TYPE + "=?" +
                    " or " + MediaStore.Video.Media.MIME_TYPE + "=?" +
                    " or " + MediaStore.Video.Media.MIME_TYPE + "=?"

        val selectionAry = arrayOf(
            "video/mp4",
            "video/3gp",
            "video/aiv",
            "video/rmvb",
            "video/vob",
            "video/flv",
            "video/mkv",
            "video/mov",
            "video/mpg",
            "video/webm"
        )

        val cursor = context.contentResolver.query(
            uri,
            projection, selection, selectionAry, MediaStore.Video.Media.DATE_MODIFIED + " DESC "
        )
        if (cursor != null) {
            while (cursor.moveToNext()) {
                val id = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID))
                // For example, _ID 42 becomes EXTERNAL_CONTENT_URI with "/42" appended; older
                // versions use the DATA file path instead.
                val path: String? = if (Build.VERSION.SDK_INT > 28) {
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI.buildUpon()
                        .appendPath(id.toString())
                        .build().toString()
                } else {
                    cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA))
                }
                //时长
                val duration =
                    cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DURATION)) / 1000
                // DATE_ADDED is in seconds and is turned into milliseconds. The query orders by
                // DATE_MODIFIED, but modifyTime holds the added time, so startLoad's re-sort uses
                // the added time.
                val modifyTime =
                    cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DATE_ADDED)) * 1000
                // On SDK above 28 every row is kept without a file check; otherwise a row is kept
                // only if its path is non-null and fileExist accepts it.
                if (Build.VERSION.SDK_INT > 28 || path?.run { fileExist(this) } == true) {
                    val imageData = SourceData(
                        Type.AUDIO, path ?: ""
                    )
                    imageData.modifyTime = modifyTime
                    imageData.during = duration
                    resultData.add(imageData)
                }
            }
            cursor.close()
        }
    }

    private fun picLoad(
        context: Context,
        resultData: MutableList<SourceData>
    ) {
        val uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.DATE_ADDED,
            MediaStore.Images.Media.DATA
        )
        val selection =
            MediaStore.Images.Media.MIME_TYPE + "=?" + " or " + MediaStore.Images.Media.MIME_TYPE + "=?" +
                    " or " + MediaStore.Images.Media.MIME_TYPE + "=?"
        // Three MIME types to match the three placeholders in selection.
        val selectionAry = arrayOf("image/jpeg", "image/jpg", "image/png")

        val cursor = context.contentResolver.query(
            uri, projection, selection, selectionAry, MediaStore.Images.Media.DATE_MODIFIED + " desc"
        )
        cursor?.apply {
            while (cursor.moveToNext()) {
                val indexPath = cursor.getColumnIndex(MediaStore.Images.Media.DATA)
                val indexID = cursor.getColumnIndex(MediaStore.Images.Media._ID)
                val modifyTime =
                    cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED)) * 1000

                // Same split as videoLoad: content URI from _ID without an existence check, or the
                // DATA path kept only when the file exists.
                if (Build.VERSION.SDK_INT > 28) {
                    val path =
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon()
                            .appendPath(cursor.getInt(indexID).toString())
                            .build().toString()
                    val imageData = SourceData(
                        Type.PIC, path
                    )
                    imageData.modifyTime = modifyTime
                    resultData.add(imageData)
                } else {
                    val path =
                        cursor.getString(indexPath)
                    if (fileExist(path)) {
                        val imageData = SourceData(
                            Type.PIC, path
                        )
                        imageData.modifyTime = modifyTime
                        resultData.add(imageData)
                    }
                }
            }
            cursor.close()
        }
    }

    /**
     * Returns the memory copy when it is present and not recycled, after copying its compressed
     * fields into loadData.sourceData. Otherwise it returns the disk copy, filling compressPath
     * with the cache file path and the size from the decoded bitmap. It returns null on a miss or
     * when the load is interrupted.
     */
    @JvmStatic
    fun loadBitmap(loadData: LoadData, byLruCache: Boolean = true): Bitmap? {
        if (byLruCache) {
            //先检测是否在内存内
            val cacheBitmapData = lruCache.getCache(loadData.path)
            if (cacheBitmapData != null && !cacheBitmapData.bitmap.isRecycled) {
                Log.d(
                    TAG,
                    "在 lruCacheBitmap 中找到了 " + loadData.path
                )
                cacheBitmapData.sourceData?.also {
                    loadData.sourceData?.copy(it)
                }
                return cacheBitmapData.bitmap
            }
        }
        // The interrupt is checked only after the memory lookup, so cheap memory hits are still
        // returned for interrupted loads.
        if (loadData.isInterrupt) {
            Log.d(TAG, "${loadData.path} 被拦截了")
            return null
        }
        //在读取本地缓存
        val diskCacheBitmapData = getDiskLruCacheData(loadData.context, loadData.path)
        if (diskCacheBitmapData != null) {
            Log.d(
                TAG,
                "在 DiskLruCacheBitmap 中找到了 " + loadData.path
            )
            loadData.sourceData?.also {
                it.compressPath =
                    getDiskLruCache(loadData.context)?.getFileSavePathByOriginPath(loadData.path)
                        ?: ""
                it.compressWidth = diskCacheBitmapData.width
                it.compressHeight = diskCacheBitmapData.height
            }
            return diskCacheBitmapData
        }
        return null
    }

    /**
     * Decodes twice with one Options object: first bounds only, to read the size, then with
     * inSampleSize from computeSize. It sets only compressWidth and compressHeight, not
     * compressPath, and returns null when interrupted or when decoding fails.
     */
    fun imageCompress(loadData: LoadData): Bitmap? {
        val option = BitmapFactory.Options()
        option.inJustDecodeBounds = true
        // Set on the bounds pass but kept in the same object, so the real decode also uses
        // RGB_565.
        option.inPreferredConfig = Bitmap.Config.RGB_565

        //第一次解析，获取宽高
        if (loadData.isInterrupt) {
            Log.d(TAG, "${loadData.path} 被拦截了")
            return null
        }
        val compressTime = System.currentTimeMillis()
        Log.d(
            TAG,
            "第一次 decode ${loadData} , ${loadData.path} , ${loadData.isInterrupt} ， ${System.currentTimeMillis()} ,${Thread.currentThread()}"
        )
        // With inJustDecodeBounds this returns no bitmap; it only fills outWidth and outHeight.
        decodeBitmapFromImagePath(loadData.context, loadData.path, option)
        Log.d(
            TAG,
            "第一次 decode 结束，需要压缩  ${loadData} , ${loadData.path} , ${loadData.isInterrupt} ， ${System.currentTimeMillis()} ,${Thread.currentThread()}"
        )
        // For example, 3000x4000 gives a scale of 0.75 and a long side of 4000, below 4990, so the
        // sample size is 4 and the decode is about 750x1000.
        val size = computeSize(option.outWidth, option.outHeight)
        Log.d(
            TAG,
            "option size $size"
        )
        option.inSampleSize = size
        option.inJustDecodeBounds = false

        //第二次解析 压缩数据
        if (loadData.isInterrupt) {
            Log.d(TAG, "${loadData.path} 被拦截了")
            return null
        }
        Log.d(
            TAG,
            "第二次 decode ${loadData} , ${loadData.path} , ${loadData.isInterrupt}" +
                    " , 费时 ${System.currentTimeMillis() - compressTime}" +
                    " , ${System.currentTimeMillis()}"
        )
        val bitmap = decodeBitmapFromImagePath(
            loadData.context,
            loadData.path,
            option
        )
        Log.d(
            TAG,
            "decode完了，费时 ${System.currentTimeMillis() - compressTime} " +
                    " ， ${System.currentTimeMillis()}"
        )
        bitmap?.apply {
            loadData.sourceData?.also {
                it.compressWidth = width
                it.compressHeight = height
            }
        }
        return bitmap
    }

    /**
     * Locks on the path String object, so calls that pass that same instance decode one at a time.
     */
    private fun decodeBitmapFromImagePath(
        context: Context,
        imagePath: String,
        option: BitmapFactory.Options
    ): Bitmap? {
        synchronized(imagePath) {
            // Any exception, including the NullPointerException from !! when no descriptor is
            // returned, is printed and turned into a null result.
            return if (Build.VERSION.SDK_INT > 28) {
                try {
                    val uri = Uri.parse(imagePath)
                    val parcelFileDescriptor =
                        context.contentResolver.openFileDescriptor(uri, "r")
                    val bitmap = BitmapFactory.decodeFileDescriptor(
                        parcelFileDescriptor!!.fileDescriptor, null, option
                    )
                    parcelFileDescriptor.close()
                    bitmap
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            } else {
                BitmapFactory.decodeFile(imagePath, option)
            }
        }
    }

    /**
     * Picks the BitmapFactory sample size. Odd sides are first rounded up to even. For example,
     * 1200x1600 (scale 0.75, long side below 1664) gives 2; 1080x1920 (scale 0.5625) gives
     * 1920/640 = 3; 1000x3000 (scale about 0.333) gives ceil(3000/1920) = 2. If both sizes are 0,
     * scale is NaN, so the last branch yields 0, which BitmapFactory treats as 1.
     */
    private fun computeSize(srcWidth: Int, srcHeight: Int): Int {
        val w = if (srcWidth % 2 == 1) srcWidth + 1 else srcWidth
        val h = if (srcHeight % 2 == 1) srcHeight + 1 else srcHeight
        val longSide = Math.max(w, h)
        val shortSide = Math.min(w, h)
        val scale = shortSide.toFloat() / longSide
        val size: Int = if (scale <= 1 && scale > 0.5625) {
            if (longSide < 1664) {
                2
            } else if (longSide < 4990) {
                4
            } else if (longSide in 4991..10239) {
                8
            } else {
                longSide / 640
            }
        } else if (scale <= 0.5625 && scale > 0.5) {
            val i = longSide / 640
            if (i == 0) 1 else i
        } else {
            Math.ceil(longSide / (640.0 / scale)).toInt()
        }
        return size
    }

    /**
     * 获取视频缩略图，不会进行文件缓存。
     */
    fun videoThumbBitmap(loadData: LoadData): Bitmap? {
        var bitmap: Bitmap? = null
        val media = MediaMetadataRetriever()
        Log.d(
            TAG,
            "第一次 decode 视频 ${loadData} , ${loadData.path} , ${loadData.isInterrupt}"
        )
        try {
            // Up to SDK 28 the path is a file path given straight to the retriever; above 28 it is
            // a content URI opened as a read-only descriptor.
            if (Build.VERSION.SDK_INT <= 28) {
                media.setDataSource(loadData.path)
                bitmap = if (Build.VERSION.SDK_INT >= 27) {
                    media.getScaledFrameAtTime(
                        0L,
                        MediaMetadataRetriever.OPTION_NEXT_SYNC,
                        loadData.width,
                        loadData.width
                    )
                } else {
                    media.getFrameAtTime()
                }
            } else {
                val uri = Uri.parse(loadData.path)
                val parcelFileDescriptor =
                    loadData.context.contentResolver?.openFileDescriptor(uri, "r")
                // use closes the descriptor also when the retriever throws.
                parcelFileDescriptor.use {
                    media.setDataSource(it?.fileDescriptor)
                    bitmap = media.getScaledFrameAtTime(
                        0L,
                        MediaMetadataRetriever.OPTION_NEXT_SYNC,
                        loadData.width,
                        loadData.width
                    )
                }
            }
            Log.d(
                TAG,
                "第二次 decode 视频 ${loadData} , ${loadData.path} , ${loadData.isInterrupt}"
            )
            if (bitmap == null) {
                return null
            }
            if (loadData.isInterrupt) {
                Log.d(TAG, "${loadData.path} 被拦截了")
                return null
            }
            // compressPath is set to the disk cache's save path for this origin path, even though
            // this method writes nothing to disk.
            bitmap.apply {
                loadData.sourceData?.also {
                    it.compressPath =
                        getDiskLruCache(loadData.context)?.getFileSavePathByOriginPath(loadData.path)
                            ?: ""
                    it.compressWidth = bitmap.width
                    it.compressHeight = bitmap.height
                }
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        } finally {
            media.release()
        }
        return bitmap
    }

    /**
     * 居中裁剪图片到指定的宽高
     *
     */
    fun scaleBitmap(
        source: Bitmap?,
        newWidth: Int,
        newHeight: Int,
        isRecycle: Boolean = true
    ): Bitmap? {
        if (source == null) {
            return null
        }
        val width: Int = source.width
        val height: Int = source.height
        if (width == newWidth && height == newHeight) {
            return source
        }
        val x = (width - newWidth) / 2
        val y = (height - newHeight) / 2
        // Integer halving can give 0 offsets while the sizes still differ; for example, width 301
        // to 300 gives x = 0, and the source is returned uncropped.
        if (x == 0 && y == 0) {
            return source
        }
        var bitmap: Bitmap?
        try {
            bitmap = Bitmap.createBitmap(source, x, y, newWidth, newHeight)
        } catch (e: OutOfMemoryError) {
            return source
        }
        // The source is recycled only after a distinct cropped copy exists, so callers must not
        // use source afterwards when isRecycle is true.
        if (isRecycle) {
            try {
                source.recycle()
            } catch (e: OutOfMemoryError) {
                return bitmap
            }
        }
        return bitmap
    }

    /**
     * Returns null when opening the cache fails.
     */
    fun getDiskLruCache(context: Context): DiskLruCache? {
        initDiskLruCacheIfNeeded(context)
        return diskLruCache
    }

    /**
     * Opens the cache when it is null or closed; a failed open is ignored and leaves the field
     * unchanged.
     */
    private fun initDiskLruCacheIfNeeded(context: Context) {
        if (diskLruCache != null && !diskLruCache!!.isClosed) {
            return
        }
        try {
            diskLruCache =
                DiskLruCache.open(context)
        } catch (ignored: Exception) {
        }
    }

    /**
     * Flushes only an open cache; errors are ignored.
     */
    fun onPause() {
        try {
            if (diskLruCache != null && !diskLruCache!!.isClosed) {
                diskLruCache?.flush()
            }
        } catch (ignored: Exception) {
        }
    }

    /**
     * Closing leaves the field set, and isClosed makes the next getDiskLruCache call open a new
     * cache.
     */
    fun onDestroy() {
        try {
            if (diskLruCache != null && !diskLruCache!!.isClosed) {
                diskLruCache?.close()
            }
        } catch (ignored: Exception) {
        }
    }

    /**
     * 将 bitmap 保存到文件中。
     */
    fun saveBitmapByDiskLruCache(context: Context, path: String, bitmap: Bitmap) {
        synchronized(path) {
            if (!bitmap.isRecycled) {
                val outputStream = ByteArrayOutputStream()
                bitmap.compress(Bitmap.CompressFormat.WEBP, 75, outputStream);
                getDiskLruCache(context)?.apply {
                    saveFile(md5(path), outputStream.toByteArray())
                }
            }
        }
    }

    /**
     * Reads from the cache only when the save path for this origin exists as a file, then decodes
     * the stream stored under md5(path); a null stream or a failed decode yields null.
     */
    private fun getDiskLruCacheData(context: Context, path: String): Bitmap? {
        val diskLruCache = getDiskLruCache(context)
        if (diskLruCache != null) {
            val file = diskLruCache.getFileSavePathByOriginPath(path)
            if (file != null && File(file).exists()) {
                val inputStream = diskLruCache.getFile(md5(path))
                val bitmap = BitmapFactory.decodeStream(inputStream
                )
                inputStream?.close()
                return bitmap
            }
        }
        return null
    }
}
