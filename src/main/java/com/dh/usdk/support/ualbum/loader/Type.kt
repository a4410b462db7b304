/*
 * Grid item kinds; each value is a single distinct bit, so kinds can be combined into one mask.
 */
package com.dh.usdk.support.ualbum.loader

/**
 * The kind of a grid item; value is its view type and its bit in UAlbumConfig.type.
 */
enum class Type(val value: Int) {
    CAMERA(0x100),
    PIC(0x1),
    AUDIO(0x10)
}
