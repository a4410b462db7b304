package com.dh.usdk.support.upermission

private var globalRequestCode = 0x5A00

/**
 * Each UPermission takes the current code, then moves it on, so its fragment tag is its own too.
 */
fun getGlobalFragmentTag(): String = "dh_upermission_fragment_$globalRequestCode"

fun getGlobalRequestCode(): Int = globalRequestCode

fun setGlobalRequestCode(code: Int) {
    globalRequestCode = code
}
