/*
 * Activity callbacks that SDKManager forwards; every method has an empty default, so a plugin
 * overrides only what it needs.
 */
package com.dradarex.u3dcore.interfaces;

import android.app.Activity;
import android.content.Intent;

public interface IActivityLifecycle {
    default void onCreate(Activity activity) {
    }

    default void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    default void onDestroy(Activity activity) {
    }
}
