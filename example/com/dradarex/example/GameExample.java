/*
 * Starts the game's launcher activity under Robolectric, then drives SDKManager and its plugins in
 * the order the game would: system queries, privacy consent, logins, logout, payments, role
 * reports and anti-addiction notices. After each step, received() prints and empties
 * UnityPlayer.messages, so every block of output holds only that step's replies. Where a reply is
 * posted to the main thread instead of sent inline, idle() runs it first. The ShuMei id is printed
 * right after consent and again at the end.
 */
package com.dradarex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.dradarex.plugin_channel_yyb.R;
import com.dradarex.plugin_shumei.ShuMeiPlugin;
import com.dradarex.plugin_system.SystemPlugin;
import com.dradarex.u3dcore.SDKManager;
import com.dradarex.u3dcore.U3DActivity;
import com.tencent.ysdk.api.YSDKApi;
import com.tencent.ysdk.module.antiaddiction.model.AntiAddictRet;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Plays the game's part: Android (Robolectric) starts the app, then the example makes the calls
 * the game's C# side makes and prints what the game receives. Not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    static void print(String line) {
        System.out.println(line);
    }

    /** Prints and forgets what reached the game since the last call. */
    static void received() {
        // Element 1 of each message is printed as the call name and element 2 as its argument;
        // element 0 is not shown.
        for (String[] m : UnityPlayer.messages) {
            print("  game <- " + m[1] + "(" + m[2] + ")");
        }
        // Clearing the list means the next call shows only what arrived after this one.
        UnityPlayer.messages.clear();
    }

    static void idle() {
        // Runs every task queued on the main looper so far, so work the SDK posted, rather than
        // ran at once, has reached UnityPlayer.messages before received() reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void play() throws Exception {
        // A fixed ANDROID_ID in Settings.Secure makes getAndroidID below print a known value.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        print("== start: Application and launcher Activity");
        // setup() takes the activity through create, start, post-create, resume and visible, as a
        // real launch would.
        U3DActivity activity = Robolectric.buildActivity(U3DActivity.class).setup().get();
        received();
        SDKManager sdk = SDKManager.getInstance();

        print("== SystemPlugin");
        SystemPlugin system = SystemPlugin.getInstance();
        // a 64 GB data partition with 12 GB free, as the device reports it
        int blocksPerMb = (1 << 20) / ShadowStatFs.BLOCK_SIZE;
        // registerStats takes block counts, not megabytes, so each megabyte figure is scaled by
        // blocksPerMb; with 4096-byte blocks that is 256, giving 16,777,216 blocks in all and
        // 3,145,728 free and available.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 65536 * blocksPerMb, 12288 * blocksPerMb, 12288 * blocksPerMb);
        print("  country=" + system.getLocaleCountry() + " language=" + system.getLocaleLang());
        print("  IMEI='" + system.getIMEI() + "' AndroidID=" + system.getAndroidID());
        print("  storage available=" + system.getStorageAvaiableSpace() + "MB total=" + system.getStorageTotalSpace() + "MB");
        // Round trip through the clipboard: what getTextFromClipboard prints is what the plugin
        // wrote.
        system.copyText2Clipboard("invite code 8K2Q");
        print("  clipboard=" + system.getTextFromClipboard());

        print("== privacy consent");
        sdk.agreePrivacy(true);
        idle();
        received();
        print("  agreed kept: " + sdk.isAgreePrivacy() + ", ShuMei id: " + ShuMeiPlugin.getInstance().getSmID());

        print("== login");
        // Each login is drained on its own, so the reply to each platform value prints under it.
        sdk.login("{\"platform\":\"qq\"}");
        received();
        sdk.login("{\"platform\":\"wx\"}");
        received();
        sdk.login("{\"platform\":\"steam\"}");
        received();
        print("== logout");
        sdk.logout("");
        received();

        print("== pay");
        sdk.pay("{\"zoneId\":\"1\",\"money\":\"600\",\"developerPayload\":\"order-1001\"}");
        received();
        // The same payment without developerPayload, to show what the game receives when that key
        // is missing.
        sdk.pay("{\"zoneId\":\"1\",\"money\":\"600\"}");
        received();

        print("== role reports");
        // One role template for all four reports; %d is the level, 1 for createRole and
        // changeName, and 2 for levelUp and enterGame. changeName swaps the role name from Ann to
        // Bea by plain string replace.
        String role = "{\"zoneId\":\"1\",\"zoneName\":\"S1\",\"roleId\":\"r42\",\"roleName\":\"Ann\",\"roleCTime\":1700000000,\"level\":%d}";
        sdk.createRole(String.format(role, 1));
        sdk.changeName(String.format(role, 1).replace("Ann", "Bea"));
        sdk.levelUp(String.format(role, 2));
        sdk.enterGame(String.format(role, 2));
        // YSDKApi.roleReports keeps every report in call order, so this prints all four.
        for (String report : YSDKApi.roleReports) {
            print("  YSDK reportGameRoleInfo " + report);
        }

        print("== anti-addiction notices");
        // One notice object is reused for all three calls, so title and content carry over; only
        // type, modal and, for type 3, url change between calls.
        AntiAddictRet notice = new AntiAddictRet();
        notice.type = 1;
        notice.modal = 1;
        notice.title = "健康游戏提示";
        notice.content = "今日游戏时间已用完";
        YSDKApi.antiAddictListener.onTimeLimitNotify(notice);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        print("  type 1 dialog: " + dialog.isShowing() + ", pressing its button");
        // The button's reply reaches the game through the main looper, hence idle() before
        // received().
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        received();
        notice.type = 2;
        notice.modal = 0;
        YSDKApi.antiAddictListener.onTimeLimitNotify(notice);
        received();
        notice.type = 3;
        notice.url = "https://example.com/notice";
        YSDKApi.antiAddictListener.onLoginLimitNotify(notice);
        // The type 3 notice opens a popup window, not a dialog; the application shadow hands back
        // the latest one so its web view and close button can be found.
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        print("  type 3 popup shows " + popup.findViewById(R.id.pop_window_webview).getClass().getName() + ", pressing close");
        popup.findViewById(R.id.pop_window_close).performClick();
        received();

        print("== ShuMei device id: " + ShuMeiPlugin.getInstance().getSmID());
    }
}
