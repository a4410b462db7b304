/*
 * Requests the storage write permission through UPermission, then loads the media list for the
 * configured type and keeps it for a later album dialog. init must report true before open can
 * show anything, because open answers (null, false) while the cached list is null. The stored
 * config is replaced only when permission is granted, and its type decides in open whether a
 * camera entry goes first. onPause and onDestroy forward to AlbumLoadUtils.
 */
package com.dh.usdk.support.ualbum

import android.Manifest
import android.app.Activity
import com.dh.usdk.support.ualbum.common.getAppName
import com.dh.usdk.support.ualbum.loader.AlbumLoaderManager
import com.dh.usdk.support.ualbum.loader.Type
import com.dh.usdk.support.ualbum.loader.data.SourceData
import com.dh.usdk.support.ualbum.loader.diskcache.AlbumLoadUtils
import com.dh.usdk.support.ualbum.view.UAlbumDialog
import com.dh.usdk.support.upermission.UPermission

class UAlbum {

    /**
     * Used by the two-argument init, and by open until an init call gets permission; 273 is passed
     * as the type as it stands.
     */
    private var config: UAlbumConfig = UAlbumConfig(273)

    private var sourceData: List<SourceData>? = null

    fun init(activity: Activity, config: UAlbumConfig = this.config, callback: (Boolean) -> Unit) {
        val permission = UPermission()
        permission.title = activity.getString(R.string.dh_album_permission_title)
        permission.msg =
            String.format(
                activity.getString(R.string.dh_album_permission_prompt),
                activity.getAppName() ?: ""
            )
        permission.cancelText = activity.getString(R.string.dh_album_permission_cancel)
        permission.ensureText = activity.getString(R.string.dh_album_permission_ensure)
        permission.request(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) {
            if (it) {
                // Stored only after permission is granted, so a denied request leaves the earlier
                // config in place for open.
                this.config = config
                AlbumLoaderManager.instance.getAllImagePath(activity, config.type) { data ->
                    sourceData = data
                    // The loader posts this callback through a handler built on the caller's
                    // looper, or on the main looper when the caller has none.
                    callback(true)
                }
            } else {
                callback(false)
            }
        }
    }

    fun init(activity: Activity, callback: (Boolean) -> Unit) = init(activity, config, callback)

    fun open(activity: Activity, callback: (List<SourceData>?, Boolean) -> Unit) {
        if (sourceData == null) {
            callback(null, false)
        } else {
            // The copy lets a camera entry be inserted without changing the cached list, but the
            // SourceData items are shared, so clearing isChecked also clears it in the cache.
            sourceData?.toMutableList()?.also { datas ->
                // 取消所有的选中
                datas.forEach {
                    if (it.isChecked) {
                        it.isChecked = false
                    }
                }
                // 需要现实拍摄功能
                if (config.type and Type.CAMERA.value == Type.CAMERA.value) {
                    // An empty list gets no camera entry, and none is added when the first item
                    // already is one.
                    if (datas.size > 0 && datas[0].type != Type.CAMERA) {
                        datas.add(0, SourceData.createCameraData())
                    }
                }
                UAlbumDialog(datas, activity, callback).show()
            }
        }
    }

    fun onPause() {
        AlbumLoadUtils.onPause()
    }

    fun onDestroy() {
        AlbumLoadUtils.onDestroy()
    }

}
