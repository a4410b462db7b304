/*
 * Runs album loading off the main thread through one shared singleton. A work handler thread lists
 * media for a type and answers LoadData messages from the caches, while a second handler thread
 * only appends LoadData to OriginTasksQueue. Three runs of one runnable on a fixed pool of three
 * threads poll that queue, decode each item, save the decoded bitmap to the disk cache, record the
 * saved path, and post a resized bitmap or a failure bitmap to the main thread. Each run resubmits
 * itself, so the pool keeps polling even when the queue is empty.
 */
package com.dh.usdk.support.ualbum.loader

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.util.Log
import com.dh.usdk.support.ualbum.common.OriginTasksQueue
import com.dh.usdk.support.ualbum.common.getFailedBitmap
import com.dh.usdk.support.ualbum.common.mainHandler
import com.dh.usdk.support.ualbum.common.zoomImage
import com.dh.usdk.support.ualbum.loader.data.SourceData
import com.dh.usdk.support.ualbum.loader.diskcache.AlbumLoadUtils
import com.dh.usdk.support.ualbum.loader.memorycache.LruCacheData
import com.dh.usdk.support.ualbum.view.LoadData
import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class AlbumLoaderManager private constructor() {

    companion object {
        const val WORK_THREAD_NAME = "ualbum_work_thread"
        const val ORIGIN_WORK_THREAD_NAME = "ualbum_origin_work_thread"

        // 异步查询调用以及查询后的转码只支持3个
        val LOAD_DISK_IMAGE_EXECUTOR: ExecutorService = ThreadPoolExecutor(
            3, 3, 0, TimeUnit.MILLISECONDS, LinkedBlockingQueue()
        )
        /**
         * Fixed at three threads with an unbounded queue, the same shape as
         * LOAD_DISK_IMAGE_EXECUTOR.
         */
        val CACHE_DISK_IMAGE_EXECUTOR: ExecutorService = ThreadPoolExecutor(
            3, 3,
            0, TimeUnit.MILLISECONDS, LinkedBlockingQueue()
        )

        /**
         * Creating the instance starts two handler threads and queues three polling tasks, so the
         * first access carries those side effects.
         */
        val instance: AlbumLoaderManager = Holder.holder
    }

    object Holder {
        val holder = AlbumLoaderManager()
    }

    val mWorkHandler: Handler
    val originTasksQueue: OriginTasksQueue
    val mLoadOriginWorkHandler: Handler
    private val originWorkRunnable: Runnable

    init {
        // A Message whose obj is LoadData is looked up in the caches, and its callback gets the
        // result on the main thread. Runnables posted to this handler run as they are.
        mWorkHandler = Handler(HandlerThread(WORK_THREAD_NAME).also { it.start() }.looper,
            Handler.Callback { msg ->
                (msg.obj as? LoadData)?.let { data ->
                    val bitmap = AlbumLoadUtils.loadBitmap(data)
                    mainHandler.post { data.callback?.invoke(bitmap) }
                }
                // Returning true marks every message as handled, including messages whose obj is
                // not LoadData.
                true
            })

        originTasksQueue = OriginTasksQueue()
        mLoadOriginWorkHandler = Handler(HandlerThread(ORIGIN_WORK_THREAD_NAME).also { it.start() }.looper,
            object :Handler.Callback {
                override fun handleMessage(msg: Message): Boolean {
                    val obj = msg.obj
                    if (obj is LoadData) {
                        // This thread only enqueues; decoding happens in originWorkRunnable on the
                        // executor threads.
                        originTasksQueue.add(obj)
                    }
                    return true
                }
            })

        originWorkRunnable = object :Runnable {
            override fun run() {
                val data = originTasksQueue.poll()

                // An empty queue still resubmits the task, so the three polling loops never stop;
                // with nothing queued they keep cycling.
                if (data == null) {
                    addNextTask()
                    return
                }
                // Items marked interrupted are dropped without any callback.
                if (data.isInterrupt) {
                    addNextTask()
                    return
                }

                //region 获取图片并转码
                var bitmap: Bitmap? = null
                // Only PIC and AUDIO produce a bitmap here; any other or null type falls through
                // to the failure bitmap below.
                when(data.sourceData?.type) {
                    Type.PIC -> {
                        bitmap = AlbumLoadUtils.imageCompress(data)
                    }
                    Type.AUDIO -> {
                        bitmap = AlbumLoadUtils.videoThumbBitmap(data)
                    }
                    else -> {

                    }
                }

                if (bitmap != null) {
                    // zoomImage takes data.width as its target, then scaleBitmap gets the shorter
                    // side for both sizes, e.g. a 200x300 result is passed 200 and 200.
                    val zoomBitmap = zoomImage(bitmap, data.width)
                    var cropBitmap: Bitmap? = AlbumLoadUtils.scaleBitmap(zoomBitmap,
                        zoomBitmap.width.coerceAtMost(zoomBitmap.height),
                        zoomBitmap.width.coerceAtMost(zoomBitmap.height),
                        true)
                    val startSaveTime = System.currentTimeMillis()

                    Log.d("ualbum7", "开始存 disk $bitmap")
                    // 将图片存到本地之前，先判断这个bitmap是否回收了
                    if (!bitmap.isRecycled) {
                        // The full decoded bitmap, not the resized one, is written to disk under
                        // data.path.
                        AlbumLoadUtils.saveBitmapByDiskLruCache(data.context,
                            data.path,
                            bitmap
                        )
                        val diskLruCache =
                            AlbumLoadUtils.getDiskLruCache(data.context)
                        if (diskLruCache != null) {
                            // The saved path is written to this item's SourceData and, when an
                            // entry exists, to the memory-cache entry's SourceData, so both point
                            // at the saved file.
                            val fileSavePath =
                                diskLruCache.getFileSavePathByOriginPath(data.path)
                            if (fileSavePath != null) {
                                data.sourceData?.compressPath = fileSavePath
                                val cache = AlbumLoadUtils.lruCache.getCache(data.path)
                                if (cache != null) {
                                    cache.sourceData?.compressPath = fileSavePath
                                }
                            }
                        }
                    }

                    Log.d(
                        "ualbum7",
                        "存本地结束了，费时：" + (System.currentTimeMillis() - startSaveTime)
                    )

                    // A null result falls back to the failure bitmap and is not added to the
                    // memory cache.
                    if (cropBitmap == null) {
                        // 加载失败了，使用默认返回值
                        cropBitmap = getFailedBitmap(data.context)
                        mainHandler.post { data.callback?.invoke(cropBitmap) }
                    }
                    else {
                        Log.d("ualbum", "开始回调 " + data.path + " , " + System.currentTimeMillis())
                        // The result is posted to the main thread, then kept in the LRU cache
                        // under data.path.
                        mainHandler.post { data.callback?.invoke(cropBitmap) }
                        AlbumLoadUtils.lruCache.add(data.path, LruCacheData(cropBitmap!!, data.sourceData))
                        Log.d(
                            "ualbum7",
                            "lrucache 添加成功 " + data.path + " , " + System.currentTimeMillis() + " , " + bitmap
                        )
                    }
                } else {
                    // 加载失败吧
                    val failedBitmap = getFailedBitmap(data.context)
                    mainHandler.post { data.callback?.invoke(failedBitmap) }
                }
                //endregion

                addNextTask()
            }
        }
        // 一开始先给三个任务
        addNextTask()
        // One call per pool thread, so all three threads start polling at once.
        addNextTask()
        addNextTask()
    }

    private fun addNextTask() {
        // The same runnable is reused; each submit queues another pass of it on the pool's
        // unbounded queue.
        LOAD_DISK_IMAGE_EXECUTOR.submit(originWorkRunnable)
    }

    fun getAllImagePath(context: Context, type: Int, callback: (data: List<SourceData>)->Unit) {
        // 异步处理获取所有的图片路径
        val handler = Handler(Looper.myLooper() ?: Looper.getMainLooper())
        mWorkHandler.post(object :Runnable {
            override fun run() {
                // startLoad runs on the work handler thread, so list loads run one after another
                // with the LoadData cache lookups.
                val allImagePath = AlbumLoadUtils.startLoad(context, type)
                handler.post(object :Runnable {
                    override fun run() {
                        callback(allImagePath)
                    }
                })
            }
        })
    }

}
