/*
 * Gives every secondary process its own WebView data directory, keyed by the process name.
 */
package com.dradarex.plugin_system;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.webkit.WebView;

import com.dradarex.u3dcore.utils.LogUtils;

public class WebUtil {
    /**
     * From API 28 WebView refuses to share its data directory between processes, so every process
     * but the app's main one gets a directory suffix of its own.
     */
    public static void handleWebViewDir(Context context) {
        // Application.getProcessName is also only available from API 28.
        if (Build.VERSION.SDK_INT >= 28) {
            String processName = Application.getProcessName();
            if (processName != null && !processName.equals(context.getPackageName())) {
                LogUtils.i(SystemPlugin.TAG, "WebView data directory suffix: " + processName);
                // This takes effect only if it is called before the process first uses WebView, so
                // it belongs early in start-up.
                WebView.setDataDirectorySuffix(processName);
            }
        }
    }
}
