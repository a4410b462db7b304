/*
 * A request-code counter shared by all permission requests in the process, and the fragment tag
 * derived from it.
 */
package com.dh.usdk.support.upermission

internal var globalRequestCode = 0x5A00

/**
 * Each UPermission takes the current code, then moves it on, so its fragment tag is its own too.
 */
internal val globalFragmentTag: String
    get() = "dh_upermission_fragment_$globalRequestCode"
