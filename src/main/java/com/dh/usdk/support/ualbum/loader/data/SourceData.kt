/*
 * Holds one album entry: its media type and origin path, plus the sort time, playback length,
 * compressed-thumbnail path and size, and selection state, all of which loaders fill in after
 * construction.
 */
package com.dh.usdk.support.ualbum.loader.data

import com.dh.usdk.support.ualbum.loader.Type

class SourceData(val type: Type, val originPath: String) {

    //用于排序
    var modifyTime = 0L

    //视频、音频的播放长度
    var during = 0L

    //压缩图路径
    @Volatile
    var compressPath = ""

    //压缩图宽
    var compressWidth = 0

    //压缩图高
    var compressHeight = 0

    //被选中
    var isChecked = false

    var onDataChangeListener: (SourceData) -> Unit = {}

    override fun toString(): String {
        return "SourceData(type=$type, originPath='$originPath', modifyTime=$modifyTime, during=$during, compressPath='$compressPath', compressWidth=$compressWidth, compressHeight=$compressHeight, isChecked=$isChecked, onDataChangeListener=$onDataChangeListener)"
    }

    /**
     * Takes only the three compressed-thumbnail fields from the other entry; type, path, times and
     * selection stay as they are.
     */
    fun copy(sourceData: SourceData) {
        compressPath = sourceData.compressPath
        compressWidth = sourceData.compressWidth
        compressHeight = sourceData.compressHeight
    }

    companion object {

        fun createCameraData(): SourceData {
            return SourceData(Type.CAMERA, "")
        }
    }
}
