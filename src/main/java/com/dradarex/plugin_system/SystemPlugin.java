/*
 * Gives the game host device and environment queries through one shared instance: locale, IMEI,
 * Android ID, internal storage sizes and clipboard text. onCreate must run first for the
 * Activity-based calls. Before it runs, IMEI, Android ID and both clipboard methods return an
 * empty string or do nothing. The locale and storage methods use system-wide sources and work
 * without it.
 */
package com.dradarex.plugin_system;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.dradarex.u3dcore.interfaces.IActivityLifecycle;
import com.dradarex.u3dcore.interfaces.IAppLifecycle;
import com.dradarex.u3dcore.interfaces.IPlugin;
import com.dradarex.u3dcore.utils.LogUtils;

import java.util.Locale;

public class SystemPlugin implements IPlugin, IAppLifecycle, IActivityLifecycle {
    static final String TAG = "SYSTEM_PLUGIN";
    private static final SystemPlugin instance = new SystemPlugin();

    private SystemPlugin() {
    }

    public static final SystemPlugin getInstance() {
        return instance;
    }

    /**
     * Used by every Activity-based query; each onCreate call replaces it.
     */
    private Activity mActivity;


    @Override
    public void onCreate(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void attachBaseContextApp(Context context) {
        WebUtil.handleWebViewDir(context);
    }

    public String getLocaleCountry() {
        return Locale.getDefault().getCountry();
    }

    public String getLocaleLang() {
        // Reads the system configuration, not the app's resources; API 24 and above takes the
        // first locale in the list, older versions read the single locale field.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Resources.getSystem().getConfiguration().getLocales().get(0).getLanguage() : Resources.getSystem().getConfiguration().locale.getLanguage();
    }

    public String getIMEI() {

        try {
            if (mActivity != null) {
                TelephonyManager tm = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);

                // API 29 and above always yields an empty string. API 23 to 28 needs
                // READ_PHONE_STATE granted at runtime and uses getImei from 26 and getDeviceId
                // below it. Below 23, getDeviceId is called with no runtime check.
                if (Build.VERSION.SDK_INT >= 29) {
                    LogUtils.w(TAG, ">=AndroidQ:不获取IMEI");
                } else if (Build.VERSION.SDK_INT >= 23 ) {
                    if (mActivity.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
                        return  Build.VERSION.SDK_INT >= 26 && Build.VERSION.SDK_INT < 29? tm.getImei() : tm.getDeviceId();
                    else
                        LogUtils.w(TAG, "没有权限:不获取IMEI");
                } else {
                    return tm.getDeviceId();
                }

            }
        } catch (SecurityException e) {
            e.printStackTrace();
            LogUtils.e(TAG, "getIMEI SecurityException:"+Build.VERSION.SDK_INT);
        } catch (Throwable e) {
        }
        return "";
    }

    public String getAndroidID() {
        if (mActivity != null)
            return Settings.Secure.getString(mActivity.getContentResolver(), Settings.System.ANDROID_ID);
        return "";
    }

    private boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        // Read-only mounts also count as mounted.
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    public int getStorageAvaiableSpace() {
        try {
            // Measures the internal data partition; shifting right by 20 divides by 1,048,576 and
            // truncates, so 5,368,709,120 bytes gives 5120.
            StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
            // Size in MB
            return (int) (stat.getAvailableBytes() >> 20);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            // 1111 is the fixed fallback when StatFs rejects the path.
            return 1111;
        }
    }

    public int getStorageTotalSpace() {
        try {
            StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
            // Size in MB
            return (int) (stat.getTotalBytes() >> 20);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return 1111;
        }
    }

    public void copyText2Clipboard(String text) {
        if (mActivity != null) {
            ClipboardManager cm = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
            // The clip has a null label and replaces the current primary clip.
            ClipData mClipData = ClipData.newPlainText(null, text);
            cm.setPrimaryClip(mClipData);
        }
    }

    public String getTextFromClipboard() {
        if (mActivity != null) {
            ClipboardManager cm = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
            // Each check guards the next access against a missing or empty clip.
            if (cm != null && cm.hasPrimaryClip() && cm.getPrimaryClip().getItemCount() > 0) {
                // A first item with no text, such as a URI or intent clip, yields "".
                CharSequence text = cm.getPrimaryClip().getItemAt(0).getText();
                return text == null ? "" : text.toString();
            }
        }
        return "";
    }

    @Override
    public String getPluginName() {
        return TAG;
    }

    @Override
    public String getPluginVersion() {
        return "1.8.1";
    }
}
