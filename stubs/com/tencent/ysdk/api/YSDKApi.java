// Stand-in for YSDK (see README, "Stand-ins").
package com.tencent.ysdk.api;

import android.content.Intent;

import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.module.antiaddiction.listener.AntiAddictListener;
import com.tencent.ysdk.module.antiaddiction.listener.AntiRegisterWindowCloseListener;
import com.tencent.ysdk.module.antiaddiction.model.AntiAddictRet;
import com.tencent.ysdk.module.bugly.BuglyListener;
import com.tencent.ysdk.module.pay.PayListener;
import com.tencent.ysdk.module.pay.PayRet;
import com.tencent.ysdk.module.user.UserListener;
import com.tencent.ysdk.module.user.UserLoginRet;
import com.tencent.ysdk.module.user.UserToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for YSDK (a sign-in, billing and anti-addiction service that no registry serves). It
 * keeps the listeners it is given. A login signs in a user of the asked platform, unless a test
 * set nextLoginRet; a recharge answers unpaid, unless a test set nextPayRet. Anti-addiction
 * notices are delivered through the kept antiAddictListener. Reports, logouts and the game's start
 * and end are kept for the example and the tests to read.
 */
public class YSDKApi {
    public static boolean inited;
    public static boolean sensitivePermissionSwitch;
    public static AntiAddictListener antiAddictListener;
    public static AntiRegisterWindowCloseListener antiRegisterWindowCloseListener;
    public static BuglyListener buglyListener;
    public static UserListener userListener;

    /**
     * Answers the next login or recharge instead of the stand-in's own result, then is cleared.
     */
    public static UserLoginRet nextLoginRet;
    public static PayRet nextPayRet;

    public static final List<String> roleReports = new ArrayList<>();
    public static final List<AntiAddictRet> antiAddictExecuted = new ArrayList<>();
    public static int logoutCount;
    public static int gameStartCount;
    public static int gameEndCount;
    public static byte[] lastPayIcon;

    public static void init(boolean debug) {
        inited = true;
    }

    public static void setAntiAddictListener(AntiAddictListener listener) {
        antiAddictListener = listener;
    }

    public static void setAntiRegisterWindowCloseListener(AntiRegisterWindowCloseListener listener) {
        antiRegisterWindowCloseListener = listener;
    }

    public static void setBuglyListener(BuglyListener listener) {
        buglyListener = listener;
    }

    public static void setUserListener(UserListener listener) {
        userListener = listener;
    }

    public static void setSensitivePermissionSwitchStatus(boolean on) {
        sensitivePermissionSwitch = on;
    }

    /**
     * Ignores the result; YSDK needs it passed on to finish a QQ sign-in.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Unlike YSDK, which hands the sign-in to the QQ or WeChat app and answers later, this stub
     * answers at once on the calling thread, and the answer is lost when no userListener is set.
     */
    public static void login(ePlatform platform) {
        UserLoginRet ret = nextLoginRet;
        nextLoginRet = null;
        if (ret == null) {
            ret = new UserLoginRet();
            ret.open_id = UUID.randomUUID().toString().replace("-", "").toUpperCase();
            ret.pf = platform == ePlatform.QQ ? "qq_m_qq" : "wechat_wx";
            ret.pf_key = UUID.randomUUID().toString().replace("-", "");
            ret.token.add(new UserToken(platform == ePlatform.QQ ? 1 : 3, UUID.randomUUID().toString().replace("-", "")));
        }
        if (userListener != null) {
            userListener.OnLoginNotify(ret);
        }
    }

    public static void logout() {
        logoutCount++;
    }

    /**
     * Unlike YSDK, which first shows its own payment screen, this stub calls the listener at once.
     */
    public static void recharge(String zoneId, String saveValue, boolean isCanChange, byte[] appResData,
                                String ysdkExtInfo, PayListener listener) {
        lastPayIcon = appResData;
        PayRet ret = nextPayRet;
        nextPayRet = null;
        if (ret == null) {
            ret = new PayRet();
            ret.payState = 1;
            ret.ysdkExtInfo = ysdkExtInfo;
        }
        listener.OnPayNotify(ret);
    }

    public static void reportGameRoleInfo(String zoneId, String zoneName, String roleId, String roleName,
                                          long roleCreateTime, long level, long gameCoin,
                                          HashMap<String, String> ext) {
        roleReports.add(zoneId + "/" + zoneName + "/" + roleId + "/" + roleName + "/" + roleCreateTime + "/" + level);
    }

    public static void reportAntiAddictExecute(AntiAddictRet ret, long time) {
        antiAddictExecuted.add(ret);
    }

    public static void setAntiAddictGameStart() {
        gameStartCount++;
    }

    public static void setAntiAddictGameEnd() {
        gameEndCount++;
    }
}
