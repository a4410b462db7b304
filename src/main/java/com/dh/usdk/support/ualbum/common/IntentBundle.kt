/*
 * Wraps any object in a Binder so it can travel in a Bundle within the process.
 */
package com.dh.usdk.support.ualbum.common

import android.os.Bundle

object IntentBundle {
    /**
     * A Bundle holding value under key, wrapped in an ObjectWrapperForBinder.
     */
    fun create(key: String, value: Any?): Bundle {
        val bundle = Bundle()
        bundle.putBinder(key, ObjectWrapperForBinder(value))
        return bundle
    }
}
