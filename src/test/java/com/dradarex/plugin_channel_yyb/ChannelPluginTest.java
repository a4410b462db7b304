/*
 * Tests for the YSDK channel plugin, driven through GameTestBase's sdk and the messages it sends
 * to Unity, read back with lastMessage(). YSDKApi and SmAntiFraud expose fields such as
 * nextLoginRet, nextPayRet and call counters, which the tests use to script answers and count
 * calls. Nothing starts before privacy consent is given, so most tests call agree() first. The
 * tests then check login token choice, how each login and pay flag is turned into a code, role
 * reports, and the anti-addiction dialog and web popup, which only one notice at a time can open.
 */
package com.dradarex.plugin_channel_yyb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;

import com.dradarex.plugin_shumei.ShuMeiPlugin;
import com.dradarex.u3dcore.GameTestBase;
import com.ishumei.smantifraud.SmAntiFraud;
import com.tencent.smtt.sdk.WebView;
import com.tencent.ysdk.api.YSDKApi;
import com.tencent.ysdk.module.antiaddiction.model.AntiAddictRet;
import com.tencent.ysdk.module.pay.PayRet;
import com.tencent.ysdk.module.user.UserLoginRet;
import com.tencent.ysdk.module.user.UserToken;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class ChannelPluginTest extends GameTestBase {
    /**
     * The role report joins zoneId, zoneName, roleId, roleName, roleCTime and level with slashes,
     * in that order.
     */
    private static final String ROLE = "{\"zoneId\":\"1\",\"zoneName\":\"S1\",\"roleId\":\"r9\",\"roleName\":\"Ann\",\"roleCTime\":1700000000,\"level\":3}";

    private void agree() {
        sdk.agreePrivacy(true);
        // Consent handling posts its start-up work to the main looper, so the looper is drained
        // before any assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void consentStartsYsdkAndShuMeiOnceAndIsKept() {
        sdk.agreePrivacy(false);
        // Refusing consent starts neither SDK, and the device id stays empty.
        assertFalse(YSDKApi.inited);
        assertEquals(0, SmAntiFraud.createCount);
        assertEquals("", ShuMeiPlugin.getInstance().getSmID());
        agree();
        assertEquals("onAgreePrivacyCallback:", lastMessage());
        assertTrue(YSDKApi.inited && YSDKApi.sensitivePermissionSwitch);
        agree();
        // Agreeing a second time does not create the anti-fraud client again.
        assertEquals(1, SmAntiFraud.createCount);
        // "com.dradarex.u3dcore" has three segments: the channel is the third
        assertEquals("u3dcore", SmAntiFraud.option.channel);
        assertTrue(ShuMeiPlugin.getInstance().getSmID().startsWith("Sm"));
        assertTrue(sdk.isAgreePrivacy());
    }

    @Test
    public void keptConsentStartsYsdkOnTheNextStart() throws Exception {
        sdk.agreePrivacy(true);
        // Consent is kept, so the next start initialises YSDK by itself, without another agree().
        startApp();
        assertTrue(YSDKApi.inited);
    }

    @Test
    public void loginAnswersWithTheChosenToken() throws Exception {
        agree();
        sdk.login("{\"platform\":\"wx\"}");
        JSONObject message = new JSONObject(lastMessage().substring("onLoginInSuccess:".length()));
        JSONObject extend = new JSONObject(message.getString("extend"));
        assertEquals("wx", extend.getString("platform"));
        // The extend JSON repeats the platform and carries openid with the same value as the
        // message's openId.
        assertEquals(message.getString("openId"), extend.getString("openid"));
        assertEquals(1, YSDKApi.gameStartCount);
        // the first token of type 3 or 1 wins, in list order
        UserLoginRet ret = new UserLoginRet();
        ret.token.add(new UserToken(2, "pay"));
        ret.token.add(new UserToken(1, "qq-token"));
        ret.token.add(new UserToken(3, "wx-token"));
        YSDKApi.nextLoginRet = ret;
        // Types 2, 1 and 3 in that order give qq-token, because the type-1 token comes before the
        // type-3 one.
        sdk.login("{\"platform\":\"qq\"}");
        assertEquals("qq-token", new JSONObject(lastMessage().substring("onLoginInSuccess:".length())).getString("token"));
    }

    @Test
    public void loginFailuresAndCancels() {
        agree();
        sdk.login("{\"platform\":\"steam\"}");
        // An unknown platform or input that is not JSON fails with 1008, and the raw input is sent
        // back as msg.
        assertEquals("onLoginInFailed:{\"code\":1008,\"msg\":\"{\\\"platform\\\":\\\"steam\\\"}\"}", lastMessage());
        sdk.login("not json");
        assertEquals("onLoginInFailed:{\"code\":1008,\"msg\":\"not json\"}", lastMessage());
        UserLoginRet noToken = new UserLoginRet();
        // Only a type-2 token is given, so even flag 0 finds no usable token and fails with 1003.
        noToken.token.add(new UserToken(2, "pay"));
        String[][] cases = {{"0", "onLoginInFailed:{\"code\":1003,\"msg\":\"\"}"}, {"3103", "onLoginInCancel:"},
                {"3101", "onLoginInFailed:{\"code\":1005,\"msg\":\"\"}"}, {"2001", "onLoginInFailed:{\"code\":1004,\"msg\":\"\"}"},
                {"7777", "onLoginInFailed:{\"code\":1002,\"msg\":\"{\\\"code\\\":7777}\"}"}};
        for (String[] c : cases) {
            int logouts = YSDKApi.logoutCount;
            noToken.flag = Integer.parseInt(c[0]);
            YSDKApi.nextLoginRet = noToken;
            sdk.login("{\"platform\":\"qq\"}");
            assertEquals(c[1], lastMessage());
            // Every outcome in the table, cancel included, logs out exactly once.
            assertEquals(logouts + 1, YSDKApi.logoutCount);
        }
    }

    @Test
    public void logoutAnswersAtOnce() {
        agree();
        sdk.logout("");
        assertEquals("onLoginoutSuccess:", lastMessage());
        // Logout does not wait for YSDK. It sends the success message straight away.
        assertEquals(1, YSDKApi.logoutCount);
    }

    @Test
    public void payTakesTheAppIconAndAnswers() {
        agree();
        PayRet paid = new PayRet();
        paid.ysdkExtInfo = "order-7";
        YSDKApi.nextPayRet = paid;
        sdk.pay("{\"zoneId\":\"1\",\"money\":\"600\",\"developerPayload\":\"order-7\"}");
        assertEquals("onPaySuccess:{\"developerPayload\":\"order-7\"}", lastMessage());
        // The icon handed to YSDK for payment is the app icon, encoded as an image 48 pixels wide.
        assertEquals(48, BitmapFactory.decodeByteArray(YSDKApi.lastPayIcon, 0, YSDKApi.lastPayIcon.length).getWidth());
        sdk.pay("{\"zoneId\":\"1\",\"money\":\"600\",\"developerPayload\":\"order-8\"}");
        // A second order, with no new result scripted, comes back as onPayCancel.
        assertEquals("onPayCancel:", lastMessage());
        sdk.pay("{\"zoneId\":\"1\",\"money\":\"600\"}");
        // A request that has no developerPayload fails with 2005.
        assertEquals("onPayFailed:{\"code\":2005,\"msg\":\"\"}", lastMessage());
    }

    @Test
    public void payNotifyBranches() {
        agree();
        // Each case holds ret, payState and flag, and is paired by index with the message expected
        // for it.
        int[][] cases = {{0, 2, 4003}, {0, -1, 0}, {1, 0, 4001}, {1, 0, 3100}, {1, 0, 4002}, {1, 0, 9}};
        String[] expected = {"onPayFailed:{\"code\":2004,\"msg\":\"{\\\"code\\\":4003}\"}", "onPayFailed:{\"code\":2002,\"msg\":\"\"}",
                "onPayCancel:", "onPayFailed:{\"code\":2003,\"msg\":\"\"}", "onPayFailed:{\"code\":2005,\"msg\":\"\"}",
                "onPayFailed:{\"code\":2004,\"msg\":\"{\\\"code\\\":9}\"}"};
        for (int i = 0; i < cases.length; i++) {
            PayRet ret = new PayRet();
            ret.ret = cases[i][0];
            ret.payState = cases[i][1];
            ret.flag = cases[i][2];
            YSDKApi.nextPayRet = ret;
            sdk.pay("{\"zoneId\":\"1\",\"money\":\"6\",\"developerPayload\":\"p\"}");
            assertEquals(expected[i], lastMessage());
        }
        // Of the six branches, exactly one logs out.
        assertEquals(1, YSDKApi.logoutCount);
    }

    @Test
    public void roleReportsReachYsdk() {
        agree();
        sdk.createRole(ROLE);
        sdk.changeName(ROLE);
        sdk.levelUp(ROLE);
        sdk.enterGame(ROLE);
        sdk.enterGame("{\"zoneId\":\"1\"}");
        // Five report calls give four reports, so one of the calls is not passed on to YSDK.
        assertEquals(4, YSDKApi.roleReports.size());
        assertEquals("1/S1/r9/Ann/1700000000/3", YSDKApi.roleReports.get(0));
    }

    private static AntiAddictRet notice(int type, int modal) {
        AntiAddictRet ret = new AntiAddictRet();
        ret.type = type;
        ret.modal = modal;
        ret.title = "提示";
        ret.content = "休息一下";
        ret.url = "https://example.com/notice";
        return ret;
    }

    @Test
    public void antiAddictDialogGuardsAndEndsTheGame() {
        agree();
        // A type 1 notice with modal 1 shows an AlertDialog. While that notice is being handled, a
        // second notice opens nothing.
        YSDKApi.antiAddictListener.onTimeLimitNotify(notice(1, 1));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        YSDKApi.antiAddictListener.onLoginLimitNotify(notice(1, 0));
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the dialog ends the game with onExitFinished:0 and clears
        // mAntiAddictExecuteState, so later notices are handled again.
        assertEquals("onExitFinished:0", lastMessage());
        assertFalse(ChannelPlugin.mAntiAddictExecuteState);
        YSDKApi.antiAddictListener.onTimeLimitNotify(notice(2, 0));
        // A type 2 notice is sent on to Unity as JSON, with the type given as status.
        assertEquals("onAntiAddictNotify:{\"status\":2,\"title\":\"提示\",\"content\":\"休息一下\",\"modal\":0}", lastMessage());
    }

    @Test
    public void antiAddictWebPopupOpensOnceAndCloses() {
        agree();
        YSDKApi.antiAddictListener.onLoginLimitNotify(notice(3, 0));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        YSDKApi.antiAddictListener.onTimeLimitNotify(notice(3, 0));
        // A type 3 notice opens a popup showing the notice's url in a WebView. A second notice
        // while it is open opens no new popup.
        assertEquals(popup, shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        View content = popup.getContentView();
        assertEquals("https://example.com/notice", ((WebView) content.findViewById(R.id.pop_window_webview)).getUrl());
        int sent = UnityPlayer.messages.size();
        content.findViewById(R.id.pop_window_close).performClick();
        assertFalse(popup.isShowing());
        assertFalse(ChannelPlugin.mAntiAddictExecuteState);
        // Closing the popup dismisses it and clears the state flag. It sends no message to Unity
        // and shows no dialog.
        assertEquals(sent, UnityPlayer.messages.size());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
