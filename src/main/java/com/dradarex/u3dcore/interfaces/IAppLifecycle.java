/*
 * The application-level callback forwarded from U3DApplication, with an empty default.
 */
package com.dradarex.u3dcore.interfaces;

import android.content.Context;

public interface IAppLifecycle {
    default void attachBaseContextApp(Context context) {
    }
}
