/*
 * The earliest hook into the process: plugins load and receive the base context here.
 */
package com.dradarex.u3dcore;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application: hands the base context to the IAppLifecycle plugins.
 */
public class U3DApplication extends Application {
    @Override
    protected void attachBaseContext(Context base) {
        // Called after super, so the base context is already attached.
        super.attachBaseContext(base);
        SDKManager.getInstance().attachBaseContext(base);
    }
}
