package com.dh.usdk.support.ualbum.common

import android.os.Binder

/**
 * Carries an object (a callback or a data object) through a Bundle within the process.
 */
class ObjectWrapperForBinder(val data: Any?) : Binder()
