/*
 * Carries the type flags that UAlbum passes to the loader and bit-tests for camera.
 */
package com.dh.usdk.support.ualbum

data class UAlbumConfig(
    /**
     * 获取资源的类型
     */
    val type: Int,
)
