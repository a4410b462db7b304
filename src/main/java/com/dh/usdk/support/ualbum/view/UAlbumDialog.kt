/*
 * Shows a full-screen grid dialog in which the user picks items from a list of SourceData and
 * returns the picks through callback. Each bind posts a numbered Message carrying a LoadData to
 * the AlbumLoaderManager work handler. When a load ends with no bitmap and the list is idle, the
 * same LoadData is sent again to the origin handler. A headless OpenActivityFragment is added when
 * the view is built and removed on dismiss; it opens the camera and preview screens and passes
 * their results to onActivityResultListener. Finishing returns the checked items and the origin
 * checkbox state, while quitting or Back returns null.
 */
package com.dh.usdk.support.ualbum.view

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.os.Message
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dh.usdk.support.ualbum.R
import com.dh.usdk.support.ualbum.common.IntentBundle
import com.dh.usdk.support.ualbum.common.ObjectWrapperForBinder
import com.dh.usdk.support.ualbum.common.SpaceItemDecoration
import com.dh.usdk.support.ualbum.common.dip2px
import com.dh.usdk.support.ualbum.common.formatTimeS
import com.dh.usdk.support.ualbum.common.getDefaultBitmap
import com.dh.usdk.support.ualbum.common.getMinScreenWidth
import com.dh.usdk.support.ualbum.common.getScreenWidth
import com.dh.usdk.support.ualbum.common.gone
import com.dh.usdk.support.ualbum.common.onClick
import com.dh.usdk.support.ualbum.common.show
import com.dh.usdk.support.ualbum.loader.AlbumLoaderManager
import com.dh.usdk.support.ualbum.loader.Type
import com.dh.usdk.support.ualbum.loader.data.SourceData

/**
 * data is handed to the adapter as the same list, so checks made in the grid or on the preview
 * screen are read back from these objects in finish.
 */
class UAlbumDialog(
    private val data: List<SourceData>,
    val activity: Activity,
    private val callback: (data: List<SourceData>?, isOrigin: Boolean) -> Unit
) : Dialog(activity, android.R.style.Theme_Light_NoTitleBar_Fullscreen) {

    /**
     * Counter for Message what values. It is incremented before each send, so every queued load
     * gets its own number, which a holder can later cancel.
     */
    var index = 0
    /**
     * Set true on DRAGGING and false on IDLE. SETTLING leaves it unchanged, so a fling still
     * counts as scrolling until the list stops.
     */
    var isScrolling = false
    private var isSelectOriginView: CheckBox? = null
    private var mAdapter: ContentAdapter? = null
    /**
     * Stays 0 until the first scroll-state change, and bind treats that as "nothing measured yet"
     * and loads every item.
     */
    private var lastShowPosition: Int = 0
    private var firstShowPosition: Int = 0
    private var openActivityFragment = OpenActivityFragment()
    private var recyclerView: RecyclerView? = null
    /**
     * Thumbnail side in px is a third of the smaller screen side minus padding on both sides. For
     * example, with a 1080 px minimum width and 5 dp = 15 px, this gives 360 - 30 = 330.
     */
    private val perWidth: Int = activity.getMinScreenWidth() / 3 - IMAGE_PADDING.dip2px(activity.applicationContext).times(2)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.ualbum_pop_grid_control)
        this.initView()
    }

    private fun initView() {
        // onActivityResultListener is declared further down but is already initialized here,
        // because onCreate runs only after construction has finished.
        this.openActivityFragment.arguments = IntentBundle.create("result_key", this.onActivityResultListener)
        this.isSelectOriginView = this.findViewById(R.id.cb_yt)
        // The fragment is added without a container, so it has no UI and only starts activities
        // and receives their results.
        this.activity.fragmentManager.beginTransaction().add(this.openActivityFragment, "camera_fragment").commitAllowingStateLoss()
        this.setOnDismissListener {
            this.activity.fragmentManager.beginTransaction().remove(this.openActivityFragment).commitAllowingStateLoss()
        }
        this.recyclerView = this.findViewById(R.id.control_grid)
        // The span count is the screen width divided by one cell including padding. For example,
        // 1080 / (330 + 30) = 3 columns in portrait, and 1920 / 360 = 5 in landscape.
        this.recyclerView?.layoutManager = GridLayoutManager(this.activity.applicationContext, this.activity.getScreenWidth() / (this.perWidth + IMAGE_PADDING.dip2px(this.activity.applicationContext) * 2))
        this.recyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // The cast holds because GridLayoutManager extends LinearLayoutManager.
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                firstShowPosition = layoutManager.findFirstVisibleItemPosition()
                lastShowPosition = layoutManager.findLastVisibleItemPosition()
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    isScrolling = false
                    Log.d("ualbum4", "开始同步 $firstShowPosition - $lastShowPosition")
                    // No override handles the payload "111", so the full onBindViewHolder runs,
                    // and only items whose holder.path was cleared during scrolling load again.
                    for (i in firstShowPosition..lastShowPosition) {
                        this@UAlbumDialog.mAdapter?.notifyItemChanged(i, "111")
                    }
                } else if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    isScrolling = true
                }
            }
        })
        this.recyclerView?.addItemDecoration(SpaceItemDecoration(IMAGE_PADDING.dip2px(this.activity.applicationContext)))
        this.mAdapter = ContentAdapter(this.data, this.perWidth, this.openActivityFragment)
        this.recyclerView?.adapter = this.mAdapter
        val quitView = this.findViewById<View>(R.id.quit)
        quitView.onClick {
            this.quit()
        }
        val finishView = this.findViewById<View>(R.id.tip_text)
        finishView.onClick {
            finish()
        }
    }

    /**
     * Dismisses first, which clears originTasksQueue, and then collects the checked items in data
     * order. An empty list means nothing was checked, and isOrigin falls back to false when the
     * checkbox view is missing.
     */
    private fun finish(){
        this.dismiss()
        val list = ArrayList<SourceData>()
        this.mAdapter?.data?.forEach {
            if (it.isChecked)
                list.add(it)
        }
        this.callback.invoke(list, this.isSelectOriginView?.isChecked ?: false)
    }

    /**
     * A null list tells the caller the selection was cancelled rather than empty.
     */
    private fun quit() {
        this.callback.invoke(null, false)
        this.dismiss()
    }

    /**
     * Runs on every closing path (finish, quit, Back, camera result), so the origin task queue is
     * emptied whichever way the dialog closes.
     */
    override fun dismiss() {
        super.dismiss()
        //清除一下队列
        AlbumLoaderManager.instance.originTasksQueue.clear()
    }

    /**
     * super already dismisses the dialog; quit then reports null and calls dismiss once more.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        this.quit()
    }

    /**
     * Camera results are unwrapped from the binder wrapper in the result bundle, while preview
     * results update check state in place.
     */
    private val onActivityResultListener : (requestCode: Int, resultCode: Int, data: Intent?) -> Unit = onActivityResult@ { requestCode: Int, resultCode: Int, data: Intent? ->
        if (resultCode == UAlbumCameraActivity.TAKE_PHOTO_CODE) {
            (data?.getBundleExtra(UAlbumCameraActivity.RESULT_DATA)
                ?.get(UAlbumCameraActivity.RESULT_KEY) as?ObjectWrapperForBinder)?.data?.let {
                // Any other wrapped type is ignored and the dialog stays open.
                if (it is SourceData) {
                    // fromCamera输出是List，所以转一下
                    this.callback.invoke(mutableListOf(it), true)
                    this.dismiss()
                }
            }
        } else if (resultCode == UAlbumPreviewActivity.RESULT_CODE) {
            //预览之后
            this.mAdapter?.dealPreviewData(data)
        }
    }

    companion object {
        const val IMAGE_PADDING: Int = 5
    }

    /**
     * Reads the dialog's scroll fields to decide whether a bind should start a load.
     */
    inner class ContentAdapter(
        val data: List<SourceData>,
        private val perWidth: Int,
        val openActivityFragment: OpenActivityFragment
    ) : RecyclerView.Adapter<ContentAdapter.ViewHolder>() {

        /**
         * path is the originPath last queued for this holder, loadData is its in-flight request,
         * and what is the number of its latest message, so onViewDetachedFromWindow can cancel it.
         */
        inner class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
            var path: String? = null
            var loadData: LoadData? = null
            var what: Int? = null
        }

        /**
         * Cancels any queued loads for this holder and marks its in-flight LoadData as
         * interrupted, so late results are not applied to a view that has left the window. The
         * path is cleared, so the next bind loads the thumbnail again.
         */
        override fun onViewDetachedFromWindow(holder: ViewHolder) {
            super.onViewDetachedFromWindow(holder)
            holder.what?.let {
                AlbumLoaderManager.instance.mWorkHandler.removeMessages(it)
                AlbumLoaderManager.instance.mLoadOriginWorkHandler.removeMessages(it)
            }
            holder.loadData?.interrupt = true
            holder.loadData = null
            holder.path = null
            holder.what = 0
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            // Camera tiles use their own layout and only get a click handler in bind.
            val layoutId =
                if (viewType == Type.CAMERA.value) R.layout.ualbum_pop_grid_item_photo else R.layout.ualbum_pop_grid_item
            val view = LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
            return ViewHolder(view)
        }

        override fun getItemViewType(position: Int): Int = this.data[position].type.value

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // Work happens only while scrolling, before the first scroll event, or when position
            // lies in the last recorded visible range. Otherwise the holder keeps what it showed
            // before.
            val it = data[position]
            // 判断是否在正在滚动
            if (this@UAlbumDialog.isScrolling || this@UAlbumDialog.lastShowPosition == 0 || (position in this@UAlbumDialog.firstShowPosition..this@UAlbumDialog.lastShowPosition)) {
                // A holder already loading or showing this path is not rebound. holder.path is
                // reset to null when a thumbnail cannot be loaded during scrolling or the holder
                // leaves the window, so the next bind retries.
                if (it.originPath != holder.path) {
                    // Clearing the item's listener first stops it from updating a checkbox of a
                    // holder bound to it earlier. Camera tiles keep this no-op.
                    it.onDataChangeListener = {}
                    when (it.type) {
                        Type.CAMERA -> {
                            holder.view.onClick {
                                openActivityFragment.openCamera(this@UAlbumDialog.activity)
                            }
                        }
                        Type.PIC, Type.AUDIO -> {
                            val img = holder.view.findViewById<ImageView>(R.id.grid_img)
                            img.onClick {
                                if (it.type == Type.AUDIO) {
                                    Toast.makeText(
                                        this@UAlbumDialog.context, R.string.dh_album_video_cannot_preview, Toast.LENGTH_LONG
                                    ).show()
                                    return@onClick
                                }
                                // The preview gets the current path and check state, and its
                                // answer returns through dealPreviewData.
                                openActivityFragment.openPreviewActivity(this@UAlbumDialog.activity, it.originPath, it.isChecked)
                            }
                            img.setImageBitmap(holder.view.context.getDefaultBitmap())
                            //check勾选
                            val check: CheckBox = holder.view.findViewById(R.id.grid_checkbox)
                            // Toggling the checkbox from the parent layout goes through the change
                            // listener below, so the item stays in step.
                            holder.view.findViewById<RelativeLayout>(R.id.rl_checkbox_parent).setOnClickListener {
                                check.isChecked = check.isChecked.not()
                            }
                            // A holder rebound to another position no longer shows this item.
                            it.onDataChangeListener = { newData ->
                                if (holder.absoluteAdapterPosition == position) check.isChecked = newData.isChecked
                            }
                            // The new listener is set before isChecked is assigned. Otherwise the
                            // recycled checkbox's old listener would write this item's state into
                            // the item it showed before.
                            check.setOnCheckedChangeListener { _, isChecked -> it.isChecked = isChecked }
                            check.isChecked = it.isChecked
                            when (it.type) {
                                Type.PIC -> {
                                    holder.view.findViewById<View>(R.id.time_text).gone()
                                }
                                else -> {
                                    holder.view.findViewById<TextView>(R.id.time_text).apply {
                                        show()
                                        text = formatTimeS(it.during)
                                    }
                                }
                            }
                            // holder.what records this message's number, and LoadData captures the
                            // holder's position at bind time for the later position check.
                            val message = Message.obtain(
                                AlbumLoaderManager.instance.mWorkHandler, ++this@UAlbumDialog.index,
                                LoadData(
                                    it.originPath,
                                    holder.absoluteAdapterPosition,
                                    holder.view.context,
                                    this@ContentAdapter.perWidth, it
                                ) { bitmap, loadData ->
                                    if (bitmap == null) {
                                        // A null bitmap while idle sends the same LoadData to the
                                        // origin handler under a fresh number. While scrolling,
                                        // path is cleared instead, so the IDLE refresh binds and
                                        // retries it.
                                        if (!this@UAlbumDialog.isScrolling) {
                                            AlbumLoaderManager.instance.mLoadOriginWorkHandler.sendMessage(
                                                Message.obtain(
                                                    AlbumLoaderManager.instance.mLoadOriginWorkHandler,
                                                    ++this@UAlbumDialog.index,
                                                    loadData
                                                ).apply { holder.what = what }
                                            )
                                        } else holder.path = null
                                    } else {
                                        // The bitmap is applied only if the holder still sits at
                                        // the position it was loaded for, so a recycled view never
                                        // gets another item's image.
                                        if (holder.absoluteAdapterPosition == loadData.position) img.setImageBitmap(
                                            bitmap
                                        )
                                    }
                                }.apply { holder.loadData = this; holder.path = it.originPath }
                            ).apply { holder.what = what }
                            // Loading starts only now, after holder.path, loadData and what are
                            // all set.
                            AlbumLoaderManager.instance.mWorkHandler.sendMessage(message)
                        }
                    }
                }
            }
        }

        /**
         * Matches the returned IMG_PATH against originPath. The CHECKED extra defaults to the
         * current value, so a missing extra leaves the state as it was, and the item's listener
         * then updates its visible checkbox.
         */
        fun dealPreviewData(data: Intent?) {
            data?.getStringExtra(UAlbumPreviewActivity.IMG_PATH)?.let {
                this.data.forEach { sourceData ->
                    if (sourceData.originPath == it) {
                        sourceData.isChecked = data.getBooleanExtra(UAlbumPreviewActivity.CHECKED, sourceData.isChecked)
                        sourceData.onDataChangeListener.invoke(sourceData)
                        // forEach is inline, so this return leaves dealPreviewData at the first
                        // matching path, and any later duplicates stay unchanged.
                        return
                    }
                }
            }
        }

        override fun getItemCount(): Int = data.size
    }
}
