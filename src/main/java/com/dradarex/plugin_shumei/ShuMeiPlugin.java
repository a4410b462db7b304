/*
 * Starts the SmAntiFraud anti-fraud SDK once, after the user agrees to the privacy terms, and
 * keeps the device ID it reports. onAgreePrivacy must run first: it checks that this is the app's
 * main process, takes a channel from the package name, builds the SDK options and registers a
 * callback that stores the ID in SMID. getSmID returns an empty string until initialization has
 * happened and that callback has supplied an ID.
 */
package com.dradarex.plugin_shumei;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

import com.dradarex.u3dcore.interfaces.IGameLogic;
import com.dradarex.u3dcore.interfaces.IPlugin;
import com.dradarex.u3dcore.utils.LogUtils;
import com.ishumei.smantifraud.SmAntiFraud;

public class ShuMeiPlugin implements IPlugin, IGameLogic {
    static final String TAG = "SHUMEI_PLUGIN";
    /**
     * Passed unchanged to the SDK options as the public key.
     */
    static String PUBLIC_KEY = "MIIDOzCCAiOgAwIBAgIBMDANBgkqhkiG9w0BAQUFADA4MQswCQYDVQQGEwJDTjENMAsGA1UECwwEQ05DQjEaMBgGA1UEAwwRZS5iYW5rLmVjaXRpYy5jb20wHhcNMTgwMjExMDg0NTIyWhcNMzgwMjA2MDg0NTIyWjA4MQswCQYDVQQGEwJDTjENMAsGA1UECwwEQ05DQjEaMBgGA1UEAwwRZS5iYW5rLmVjaXRpYy5jb20wggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQCkF+2AicVKj7SaHw3dbJt3i6fkL1WfLw1WRqe8r8Cc7qJOshaqNvCzW1qRX6E5H/umtl1Uj99V07uewUFk96xY/+s/GuBnbGoSrcu3OAHDgEGuY5atZo+umIk7LufAif2VUcNGY3nWxGcig20ExO/6nAf/G3Xxo4QL8fBdPG/prOXxSvtJiPls1Qg9zzSgAH+HMCAINMsuJmzDQiTt6Me8k7YHts+jWQF7KF25plITcW1Qmy3Aw8qYjVhbHn8KTAEeuQhmM5RS6KP1Hu71q4DYOWcx44QThSbiAYwG1JQBBwM8XnBfVYMpr6Qi0owibNYoZ/S6xwfRFGB0W1HeG9WfAgMBAAGjUDBOMB0GA1UdDgQWBBT0iLEXY9HIKNy5DG4d72l+R7Nf1zAfBgNVHSMEGDAWgBT0iLEXY9HIKNy5DG4d72l+R7Nf1zAMBgNVHRMEBTADAQH/MA0GCSqGSIb3DQEBBQUAA4IBAQB5MWz1RGFG537rJCtHp+LqxR9iJSFsHiW3ZoLIAeyD0oJ69RcL2gE/TNWmE9zYUkd9TdNtXqxlNPpj1P1/+x781neWnGou/n/XFS82T5S339X3DIjHc/IqOzwnxEOKH2V0NmK9iKgx6H05Q9MMvUXFsL3QK2hDMAVY28roRiC4S1yfJJaA08DfvXZf6cVx1xfWl+ks57+3knkoWap1rjwh1RdGk5ChPbzD0AnAcWTMWRCbjuJnttlmWZnI1I6mhcQUKUEMoj8sR8m11YJ5woscYPsIle/rJOOosuMghczD1vRcg3eLUaWn1A5rsBa82RyxhiuYocEQVX59Hy6v3npT";
    static String ORG_KEY = "YOUR_SHUMEI_ORG_KEY";


    private static final ShuMeiPlugin instance = new ShuMeiPlugin();
    /**
     * Set only after the SDK is set up in the main process; it blocks a second initialization and
     * gates getSmID.
     */
    boolean inited = false;

    /**
     * Remains empty until the SDK's device-ID callback overwrites it.
     */
    private String SMID="";

    private ShuMeiPlugin() {
    }

    public static final ShuMeiPlugin getInstance() {
        return instance;
    }

    public  String getSmID(){
        if (!inited) return "";
        // Covers a callback that delivered null.
        return  SMID!=null?SMID:"";
    }

    @Override
    public void onAgreePrivacy(Activity activity, boolean isAgree) {
        // Only an agreement starts the SDK; a refusal and calls after initialization do nothing.
        if (isAgree && !inited) {
            int pid = android.os.Process.myPid();
            ActivityManager mActivityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
            // Only the entry whose pid matches this process is used, and only if its name equals
            // the package name, so secondary processes with other names skip setup and leave
            // inited false.
            for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager.getRunningAppProcesses()) {
                if (appProcess.pid == pid) {
                    String processName = activity.getPackageName();
                    if (!appProcess.processName.equals(processName))
                        continue;

                    // Channel is taken from the 4th (or 3rd) segment of the package name
                    String channel = processName;
                    // For example, segments a.b.c.d give channel d, a.b.c gives c, and a.b keeps
                    // the full name a.b.
                    String[] arr = channel.split("\\.");
                    if (arr.length >= 4) {
                        channel = arr[3];
                    } else if (arr.length >= 3) {
                        channel = arr[2];
                    }
                    LogUtils.w(TAG, "初始化数美SDK:" + channel);
                    SmAntiFraud.SmOption option = new SmAntiFraud.SmOption();

                    option.setOrganization(ORG_KEY);//组织标识
                    option.setAppId("default");//应用标识
                    option.setChannel(channel);
                    option.setPublicKey(PUBLIC_KEY);//Android平台需要设置公钥
                    // The SDK gets the application context, and the device ID is requested only
                    // after create has run.
                    SmAntiFraud.create(activity.getApplication(), option);
                    SmAntiFraud.getDeviceId(new SmAntiFraud.IDeviceIdCallback() {
                        @Override
                        public void onResult(String deviceId) {
                            SMID = deviceId;
                        }
                    });
                    // Set right after the request rather than inside the callback, so inited can
                    // be true while SMID is still empty.
                    inited = true;
                }
            }
        }
    }

    @Override
    public String getPluginName() {
        return TAG;
    }

    @Override
    public String getPluginVersion() {
        return "1.1.0";
    }

}
