/*
 * Adapts the game core's plugin calls (lifecycle, privacy consent, login, logout, payment and role
 * reporting) to YSDKApi, and turns YSDK's asynchronous login, pay and anti-addiction callbacks
 * back into calls on the core's listeners and SDKManager. One shared instance keeps the current
 * Activity, an init-once flag and the listener objects that initSDK registers with YSDK. The SDK
 * is initialised in onCreate if privacy was already agreed, or later from onAgreePrivacy.
 * doLoginIn and doPay only start a request, and the result arrives through yybUserListener or
 * yybPayListener. The static mAntiAddictExecuteState flag lets at most one anti-addiction dialog
 * or web popup be on screen at a time.
 */
package com.dradarex.plugin_channel_yyb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;

import com.dradarex.u3dcore.SDKManager;
import com.dradarex.u3dcore.interfaces.IActivityLifecycle;
import com.dradarex.u3dcore.interfaces.IChannel;
import com.dradarex.u3dcore.interfaces.IGameLogic;
import com.dradarex.u3dcore.interfaces.ILogin;
import com.dradarex.u3dcore.interfaces.IPay;
import com.dradarex.u3dcore.interfaces.IPlugin;
import com.dradarex.u3dcore.listener.DefaultLoginInListener;
import com.dradarex.u3dcore.listener.DefaultLoginOutListener;
import com.dradarex.u3dcore.listener.DefaultPayListener;
import com.dradarex.u3dcore.listener.ILoginInListener;
import com.dradarex.u3dcore.listener.ILoginOutListener;
import com.dradarex.u3dcore.listener.IPayListener;
import com.dradarex.u3dcore.utils.LogUtils;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.tencent.ysdk.api.YSDKApi;
import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.module.antiaddiction.listener.AntiAddictListener;
import com.tencent.ysdk.module.antiaddiction.listener.AntiRegisterWindowCloseListener;
import com.tencent.ysdk.module.antiaddiction.model.AntiAddictRet;
import com.tencent.ysdk.module.bugly.BuglyListener;
import com.tencent.ysdk.module.pay.PayListener;
import com.tencent.ysdk.module.pay.PayRet;
import com.tencent.ysdk.module.user.UserListener;
import com.tencent.ysdk.module.user.UserLoginRet;
import com.tencent.ysdk.module.user.UserRelationRet;
import com.tencent.ysdk.module.user.UserToken;
import com.tencent.ysdk.module.user.WakeupRet;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class ChannelPlugin implements IPlugin, IActivityLifecycle, IGameLogic, IChannel, IPay, ILogin {

    /**
     * Also returned by getPluginName, so this string is the name passed to onInitPluginFinished as
     * well as the log tag.
     */
    static final String TAG = "YYB_PLUGIN";
    /**
     * 疲劳提示开关，防止弹框独占
     */
    public static Boolean mAntiAddictExecuteState = false;
    /**
     * Eagerly built single instance; the private constructor below means getInstance always hands
     * out this one object.
     */
    private static final ChannelPlugin instance = new ChannelPlugin();
    /**
     * Set in onCreate and nulled in onDestroy; doPay and the type 1 and 3 anti-addiction prompts
     * dereference it, so they need onCreate to have run first.
     */
    private Activity mActivity = null;
    /**
     * Every login result produced by this class, success or failure, goes to this listener.
     */
    private ILoginInListener loginInListener = new DefaultLoginInListener();
    private ILoginOutListener loginOutListener = new DefaultLoginOutListener();
    private IPayListener payListener = new DefaultPayListener();

    /**
     * Guards initSDK so YSDKApi.init and the listener registrations run once per process,
     * whichever of onCreate or onAgreePrivacy gets there first.
     */
    private boolean inited = false;

    private ChannelPlugin() {

    }

    public final static ChannelPlugin getInstance() {
        return instance;
    }

    /**
     * Field initialisers run in the constructor, so the yyb listener fields declared further down
     * are already non-null when they are registered here.
     */
    private void initSDK(Activity activity) {

        if (!inited) {
            // Set before the SDK calls, so a second call entering while these run is skipped
            // rather than initialising twice.
            inited = true;
            YSDKApi.init(true);
            // From here on YSDK delivers its anti-addiction, bugly and user callbacks to the
            // anonymous listener fields of this instance.
            YSDKApi.setAntiAddictListener(yybAntiAddictListener);
            YSDKApi.setAntiRegisterWindowCloseListener(new AntiRegisterWindowCloseListener() {
                @Override
                public void onWindowClose() {
                    LogUtils.e(TAG, "onWindowClose");
                }
            });
            YSDKApi.setBuglyListener(yybBuglyListener);
            YSDKApi.setUserListener(yybUserListener);
        }
    }

    /**
     * The core is told that this plugin finished initialising whether or not the SDK was started,
     * so startup never waits on privacy consent.
     */
    @Override
    public void onCreate(Activity activity) {
        mActivity = activity;
        if (SDKManager.getInstance().isAgreePrivacy()) {
            LogUtils.i(TAG, "Vivo SDK Init in OnCreate");
            initSDK(activity);
        }
        SDKManager.getInstance().onInitPluginFinished(getPluginName());
    }

    /**
     * A refusal (isAgree false) produces no callback at all; an agreement always ends in
     * onAgreePrivacyCallback, either after init or at once if init already ran.
     */
    @Override
    public void onAgreePrivacy(Activity activity, boolean isAgree) {
        if (isAgree) {
            if (!inited) {
                // The inited check runs on the caller's thread, but init, the permission switch
                // and the callback run together on the UI thread, so the callback comes after
                // init.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LogUtils.i(TAG, "同意隐私政策");
                        initSDK(activity);
                        //敏感权限申请这里默认进行申请，由用户去选择
                        YSDKApi.setSensitivePermissionSwitchStatus(true);
                        SDKManager.getInstance().onAgreePrivacyCallback("");
                    }
                });
            } else {
                // Already initialised, for example from onCreate, so only the acknowledgement is
                // needed.
                SDKManager.getInstance().onAgreePrivacyCallback("");
            }
        }

    }

    /**
     * Every result is forwarded to YSDK unfiltered; the activity argument is not used.
     */
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode,
                                 Intent data) {
        YSDKApi.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Expects JSON with string-readable zoneId, money and developerPayload, e.g.
     * {"zoneId":"1","money":"60","developerPayload":"abc"}; a parse error or any missing key fails
     * with 2005 and nothing is sent to YSDK.
     */
    @Override
    public void doPay(String message) {
        String zoneId;
        String money;
        String developerPayload;

        try {
            JSONObject jsonObject = new JSONObject(message);
            zoneId = jsonObject.getString("zoneId");
            money = jsonObject.getString("money");
            developerPayload = jsonObject.getString("developerPayload");
        } catch (JSONException e) {
            payListener.onPayFailed(2005, "");
            return;
        }

        // 使用默认的app icon作为应用宝米大师支付的图标
        int iconResId = mActivity.getApplicationContext().getResources()
                .getIdentifier("icon", "drawable", mActivity.getPackageName());
        // getIdentifier returns 0 when the package has no drawable named "icon"; in that case the
        // payment fails with 2005 before any charge starts.
        if (iconResId == 0) {
            LogUtils.e(TAG, "could not found pay pic");
            payListener.onPayFailed(2005, "");
            return;
        }

        // The icon is decoded and re-encoded as PNG bytes, which recharge takes as the image shown
        // in its payment UI; PNG ignores the quality value of 100.
        Bitmap bt = BitmapFactory.decodeResource(mActivity.getResources(), iconResId);
        // 得到bitmap的字节流
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bt.compress(Bitmap.CompressFormat.PNG, 100, baos);
        // Only starts the charge; the outcome reaches the game later through yybPayListener, with
        // developerPayload echoed back as ysdkExtInfo.
        YSDKApi.recharge(zoneId, money, false, baos.toByteArray()
                , developerPayload, yybPayListener);
    }

    /**
     * Maps a PayRet to one payListener call. When ret.ret is 0 the payState decides the callback;
     * otherwise the error flag does.
     */
    private PayListener yybPayListener = new PayListener() {
        @Override
        public void OnPayNotify(PayRet ret) {
            LogUtils.i(TAG, ret.toString());
            JSONObject errorMessage = new JSONObject();
            if (ret.ret == 0) {
                switch (ret.payState) {
                    // Success echoes the payload, e.g. ysdkExtInfo "abc" becomes
                    // {"developerPayload":"abc"} passed to onPaySuccess.
                    case 0:
                        // 支付成功
                        JSONObject message = new JSONObject();
                        try {
                            message.put("developerPayload", ret.ysdkExtInfo);
                        } catch (JSONException e) {
                        }
                        payListener.onPaySuccess(message.toString());
                        break;
                    // Fails with 2004 and the raw flag, e.g. flag 1018 gives {"code":1018}.
                    case 2:
                        // 支付失败
                        try {
                            errorMessage.put("code", ret.flag);
                        } catch (Exception e1) {
                        }
                        payListener.onPayFailed(2004,
                                errorMessage.toString());
                        break;
                    case 1:
                        // 支付取消
                        payListener.onPayCancel("");
                        break;
                    // Other payState values fall through to default and make no listener call, so
                    // the game hears nothing for them.
                    case -1:
                        payListener.onPayFailed(2002, "");
                        break;
                    default:
                        break;
                }
            } else {
                switch (ret.flag) {
                    case 4001: // 用户取消
                        payListener.onPayCancel("");
                        break;
                    case 4002: // 未获取到用户信息
                        payListener.onPayFailed(2005,
                                "");
                        break;
                    // The YSDK session is ended before the 2003 failure is reported, so the next
                    // attempt starts from a fresh login.
                    case 3100:
                        //用户token失效
                        YSDKApi.logout();
                        payListener.onPayFailed(2003,
                                "");
                        break;
                    // Any other flag, e.g. 5000, is reported as 2004 with {"code":5000}.
                    default:
                        // 其他错误
                        try {
                            errorMessage.put("code", ret.flag);
                        } catch (Exception e) {
                        }
                        payListener.onPayFailed(2004,
                                errorMessage.toString());
                        break;
                }
            }
        }
    };

    /**
     * Only login results are handled; wakeup and relation notifications are accepted and ignored.
     */
    private UserListener yybUserListener = new UserListener() {
        @Override
        public void OnLoginNotify(UserLoginRet ret) {
            JSONObject errorMsg = new JSONObject();
            LogUtils.i(TAG, "OnLoginNotify:" + ret.flag);
            switch (ret.flag) {
                case 0:
                    //登陆成功
                    if (ret.ret == 0) {
                        // 取第一个QQ(type 1)或微信(type 3)票据
                        UserToken token = null;
                        String platform = "";
                        // Tokens are scanned in list order and the first of type 3 or type 1 wins,
                        // e.g. types [2, 1, 3] pick the type 1 token with platform "qq".
                        for (UserToken t : ret.token) {
                            if (t.type == 3) {
                                token = t;
                                platform = "wx";
                                break;
                            } else if (t.type == 1) {
                                token = t;
                                platform = "qq";
                                break;
                            }
                        }
                        // A successful login with neither token type counts as failure 1003, after
                        // a logout so no half-open session is left.
                        if (token == null) {
                            YSDKApi.logout();
                            loginInListener.onLoginInFailed(1003, "");
                            return;
                        }
                        // Extra login data for the game; age is always written as 18 here, and a
                        // failed put leaves that key out silently.
                        JSONObject extend = new JSONObject();
                        try {
                            extend.put("platform", platform);
                            extend.put("openid", ret.open_id);
                            extend.put("openkey", ret.getAccessToken());
                            extend.put("pf", ret.pf);
                            extend.put("pfkey", ret.pf_key);
                            extend.put("paytoken", ret.getPayToken());
                            extend.put("age",18);
                        } catch (JSONException e) {
                        }
                        // The user id is open_id and the token is the chosen ticket's value.
                        // Anti-addiction timing starts only after success, paired with
                        // setAntiAddictGameEnd in onDestroy.
                        loginInListener.onLoginInSuccess(ret.open_id, token.value, extend.toString());
                        YSDKApi.setAntiAddictGameStart();
                    } else {
                        LogUtils.e(TAG, "UserLogin error!!!");
                        YSDKApi.logout();
                    }
                    break;
                // Every branch below logs out first. Flags 3103, 1001 and 2002 to 2004 are
                // reported as cancels, and the rest as failures with the code chosen here.
                case 3103:
                    YSDKApi.logout();
                    loginInListener.onLoginInCancel("");
                    break;
                case 3101:
                    YSDKApi.logout();
                    loginInListener.onLoginInFailed(1005,
                            "");
                    break;
                case 3100:
                    YSDKApi.logout();
                    loginInListener.onLoginInFailed(1006,
                            "");
                    break;
                case 1001:
                    YSDKApi.logout();
                    loginInListener.onLoginInCancel("");
                    break;
                case 1002:
                    YSDKApi.logout();
                    loginInListener.onLoginInFailed(1002, "");
                    break;
                case 1003:
                    YSDKApi.logout();
                    loginInListener.onLoginInFailed(1009, "");
                    break;
                case 1004:
                case 1005:
                case 2000:
                case 2001:
                    YSDKApi.logout();
                    loginInListener.onLoginInFailed(1004, "");
                    break;
                case 2002:
                case 2003:
                case 2004:
                    YSDKApi.logout();
                    loginInListener.onLoginInCancel("");
                    break;
                // Unlisted flags fail with 1002 and the raw flag, e.g. flag 9999 gives
                // onLoginInFailed(1002, "{\"code\":9999}").
                default:
                    // 其余错误码带上原始code上报
                    try {
                        errorMsg.put("code", ret.flag);
                    } catch (Exception e) {
                    }
                    YSDKApi.logout();
                    loginInListener.onLoginInFailed(1002,
                            errorMsg.toString());
            }
        }

        @Override
        public void OnWakeupNotify(WakeupRet ret) {

        }

        @Override
        public void OnRelationNotify(UserRelationRet ret) {

        }
    };


    /**
     * Both callbacks share one scheme once ret.ret is 0: type 1 shows a native dialog, type 2 is
     * forwarded to the game, type 3 shows a web popup. Notifications with a non-zero ret are only
     * logged.
     */
    private AntiAddictListener yybAntiAddictListener = new AntiAddictListener() {
        @Override
        public void onLoginLimitNotify(final AntiAddictRet ret) {
            LogUtils.w(TAG, "防沉迷回调 ret: " + ret.ret + " type: " + ret.type + " ruleFamily: " + ret.ruleFamily);
            // 对玩家开始游戏，游戏退出等操作监听如下三种类型
            if (ret.ret == 0)           // 1. ret Code 为0时，业务直接使用
            {
                switch (ret.type) {
                    case 1: {
                        /**
                         * 类型1，防沉迷弹窗处理，根据ret.content(提示文案) 提示内容，
                         * 对玩家进行弹窗，如果 ret.modal(是否关闭游戏的强制提示) 字段为1的标识强制退出游戏
                         */
                        if (!mAntiAddictExecuteState) {
                            // The flag is claimed before the dialog is built, so a notification
                            // arriving while it is up is dropped and, because the report below
                            // sits inside this if, not reported either.
                            mAntiAddictExecuteState = true;
                            AlertDialog.Builder builder = new AlertDialog.Builder(
                                    mActivity);
                            builder.setTitle(ret.title);
                            builder.setMessage(ret.content);
                            builder.setPositiveButton("知道了",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface,
                                                            int i) {
                                            // A modal prompt (modal 1) ends the game through
                                            // onExitFinished(0) once acknowledged; the flag is
                                            // cleared either way.
                                            if (ret.modal == 1) {
                                                SDKManager.getInstance().onExitFinished(0);
                                            }
                                            mAntiAddictExecuteState = false;
                                        }
                                    });
                            // Without a cancel, only the button closes the dialog, and the button
                            // is the one place that clears the flag.
                            builder.setCancelable(false);
                            builder.show();
                            // Execution is reported only when the prompt was actually shown.
                            YSDKApi.reportAntiAddictExecute(ret,System.currentTimeMillis());
                        }
                    }
                    break;
                    case 2: {
                        /**
                         * 类型2，将标题、内容和 ret.modal 交给游戏侧处理提示
                         */
                        onAntiAddictNotify(2,ret.title,ret.content,ret.modal);
                        // Type 2 ignores the one-prompt flag, because showing the prompt is left
                        // to the game, and it is always reported.
                        YSDKApi.reportAntiAddictExecute(ret,System.currentTimeMillis());
                    }
                    break;
                    case 3:
                        // 类型3，以网页弹窗展示，ret.modal 为1时关闭后退出游戏
                        if (!mAntiAddictExecuteState) {
                            mAntiAddictExecuteState = true;
                            // The close button's handler is the only place this branch clears the
                            // flag and applies the modal exit.
                            View contentView = View.inflate(mActivity, R.layout.pop_window_web_layout, null);
                            WebView xml_web = contentView.findViewById(R.id.pop_window_webview);
                            Button xml_close = contentView.findViewById(R.id.pop_window_close);
                            xml_web.getSettings().setJavaScriptEnabled(true);
                            xml_web.setWebViewClient(new WebViewClient());
                            xml_web.loadUrl(ret.url);
                            //创建并显示popWindow
                            final PopupWindow popupWindow = new PopupWindow(contentView, 1000, 1000);
                            popupWindow.setTouchable(true);
                            // Outside touches do not dismiss the popup, so it stays until the
                            // close button clears the flag.
                            popupWindow.setOutsideTouchable(false);
                            popupWindow.setBackgroundDrawable(new BitmapDrawable());
                            xml_close.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (ret.modal == 1) {
                                        SDKManager.getInstance().onExitFinished(0);
                                    }
                                    popupWindow.dismiss();
                                    mAntiAddictExecuteState = false;
                                }
                            });
                            popupWindow.showAtLocation(contentView, Gravity.CENTER, 0, 0);
                            // As with type 1, only a popup that was shown is reported.
                            YSDKApi.reportAntiAddictExecute(ret,System.currentTimeMillis());
                        }
                        break;
                    default:
                        // Unhandled types are still reported as executed without any UI; the
                        // time-limit callback below differs only in skipping this report.
                        YSDKApi.reportAntiAddictExecute(ret,System.currentTimeMillis());
                        break;
                }
            }
        }

        // Same handling as onLoginLimitNotify for types 1 to 3, using the same shared flag, so a
        // login prompt and a time prompt never show together.
        @Override
        public void onTimeLimitNotify(final AntiAddictRet ret) {
            LogUtils.w(TAG, "防沉迷回调 ret: " + ret.ret + " type: " + ret.type + " ruleFamily: " + ret.ruleFamily);
            // 对玩家开始游戏，游戏退出等操作监听如下三种类型
            if (ret.ret == 0)           // 1. ret Code 为0时，业务直接使用
            {
                switch (ret.type) {
                    case 1: {
                        /**
                         * 类型1，防沉迷弹窗处理，根据ret.content(提示文案) 提示内容，
                         * 对玩家进行弹窗，如果 ret.modal(是否关闭游戏的强制提示) 字段为1的标识强制退出游戏
                         */
                        if (!mAntiAddictExecuteState) {
                            mAntiAddictExecuteState = true;
                            AlertDialog.Builder builder = new AlertDialog.Builder(
                                    mActivity);
                            builder.setTitle(ret.title);
                            builder.setMessage(ret.content);
                            builder.setPositiveButton("知道了",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface,
                                                            int i) {
                                            if (ret.modal == 1) {
                                                SDKManager.getInstance().onExitFinished(0);
                                            }
                                            mAntiAddictExecuteState = false;
                                        }
                                    });
                            builder.setCancelable(false);
                            builder.show();
                            YSDKApi.reportAntiAddictExecute(ret,System.currentTimeMillis());
                        }
                    }
                    break;
                    case 2: {
                        /**
                         * 类型2，将标题、内容和 ret.modal 交给游戏侧处理提示
                         */
                        onAntiAddictNotify(2,ret.title,ret.content,ret.modal);
                        YSDKApi.reportAntiAddictExecute(ret,System.currentTimeMillis());
                    }
                    break;
                    case 3:
                        // 类型3，以网页弹窗展示，ret.modal 为1时关闭后退出游戏
                        if (!mAntiAddictExecuteState) {
                            mAntiAddictExecuteState = true;
                            View contentView = View.inflate(mActivity, R.layout.pop_window_web_layout, null);
                            WebView xml_web = contentView.findViewById(R.id.pop_window_webview);
                            Button xml_close = contentView.findViewById(R.id.pop_window_close);
                            xml_web.getSettings().setJavaScriptEnabled(true);
                            xml_web.setWebViewClient(new WebViewClient());
                            xml_web.loadUrl(ret.url);
                            //创建并显示popWindow
                            final PopupWindow popupWindow = new PopupWindow(contentView, 1000, 1000);
                            popupWindow.setTouchable(true);
                            popupWindow.setOutsideTouchable(false);
                            popupWindow.setBackgroundDrawable(new BitmapDrawable());
                            xml_close.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (ret.modal == 1) {
                                        SDKManager.getInstance().onExitFinished(0);
                                    }
                                    popupWindow.dismiss();
                                    mAntiAddictExecuteState = false;
                                }
                            });
                            popupWindow.showAtLocation(contentView, Gravity.CENTER, 0, 0);
                            YSDKApi.reportAntiAddictExecute(ret,System.currentTimeMillis());
                        }
                        break;
                    // Unlike the login-limit callback, unknown types here are neither shown nor
                    // reported.
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Adds nothing to crash reports: no extra bytes and an empty message.
     */
    private BuglyListener yybBuglyListener = new BuglyListener() {

        @Override
        public byte[] OnCrashExtDataNotify() {
            return null;
        }

        @Override
        public String OnCrashExtMessageNotify() {
            return "";
        }
    };

    /**
     * Accepts {"platform":"qq"} or {"platform":"wx"}; a parse error or any other value fails at
     * once with 1008 and the original message, otherwise the result comes later via
     * yybUserListener.
     */
    @Override
    public void doLoginIn(String message) {
        String platform;
        try {
            JSONObject jsonObject = new JSONObject(message);
            platform = jsonObject.getString("platform");
        } catch (JSONException e) {
            loginInListener.onLoginInFailed(1008, message);
            return;
        }
        boolean result = false;
        if (platform.equals("qq")) {
            YSDKApi.login(ePlatform.QQ);
            result = true;
        } else if (platform.equals("wx")) {
            YSDKApi.login(ePlatform.WX);
            result = true;
        }
        if (!result) {
            loginInListener.onLoginInFailed(1008, message);
        }
    }

    @Override
    public void doLoginOut(String message) {
        // Success is reported right after asking YSDK to log out, without waiting for any
        // confirmation.
        YSDKApi.logout();
        loginOutListener.onLoginoutSuccess("");
    }

    /**
     * Needs zoneId, zoneName, roleId, roleName, roleCTime and level; if any is missing or not
     * convertible, the report is skipped silently. The activity argument is not used.
     */
    public void doUserInfoReport(Activity activity, String message) {
        JSONObject jsonObject = null;
        String zoneId;
        String zoneName;
        String roleId;
        String roleName;
        long roleCreateTime;
        long level;
        try {
            jsonObject = new JSONObject(message);
            zoneId = jsonObject.getString("zoneId");
            zoneName = jsonObject.getString("zoneName");
            roleId = jsonObject.getString("roleId");
            roleName = jsonObject.getString("roleName");
            roleCreateTime = jsonObject.getLong("roleCTime");
            level = jsonObject.getLong("level");
        } catch (JSONException e) {
            return;
        }
        // roleCTime and level are read as longs, so "level":"12" passes as 12, while a non-numeric
        // value drops the whole report.
        YSDKApi.reportGameRoleInfo(zoneId, zoneName, roleId, roleName, roleCreateTime, level, -1L, null);
    }

    /**
     * The role creation, rename, level-up and enter-game hooks all send the same full role report.
     */
    @Override
    public void onCreateRole(Activity activity, String userData) {
        doUserInfoReport(activity, userData);
    }

    @Override
    public void onChangeName(Activity activity, String userData) {
        doUserInfoReport(activity, userData);
    }

    @Override
    public void onPlayerLevelUp(Activity activity, String userData) {
        doUserInfoReport(activity, userData);
    }

    @Override
    public void onEnterGame(Activity activity, String userData) {
        doUserInfoReport(activity, userData);
    }

    /**
     * Builds the message for the game, e.g. status 2, title "T", content "C", modal 1 gives
     * {"status":2,"title":"T","content":"C","modal":1}; putOpt leaves content out when it is null.
     */
    private void onAntiAddictNotify(int status, String title, String content, int modal) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("status", status);
            jsonObject.put("title", title);
            jsonObject.putOpt("content", content);
            jsonObject.putOpt("modal", modal);
            SDKManager.getInstance().onAntiAddictNotify(jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the anti-addiction timing started after login and drops the Activity, so prompts and
     * payments need a new onCreate.
     */
    @Override
    public void onDestroy(Activity activity) {
        YSDKApi.setAntiAddictGameEnd();
        mActivity = null;
    }

    @Override
    public String getPluginName() {
        return TAG;
    }

    @Override
    public String getPluginVersion() {
        return "1.2.2";
    }
}
