/*
 * Each test gets a freshly launched U3DActivity from GameTestBase. It then checks either what
 * launch and teardown handed to Unity and the YSDK stub, or what SystemPlugin reads from Android
 * services that Robolectric fakes. Every expected value comes from something the test plants in
 * the sandbox first.
 */
package com.dradarex.u3dcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.os.Environment;
import android.provider.Settings;
import android.webkit.WebViewFactory;

import com.dradarex.plugin_system.SystemPlugin;
import com.tencent.ysdk.api.YSDKApi;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

public class StartAndSystemTest extends GameTestBase {
    private final SystemPlugin system = SystemPlugin.getInstance();

    @Test
    public void startHandsTheLifecycleToThePlugins() {
        // The launch made this activity Unity's current one, and the last message of the launch is
        // the init notice carrying YYB_PLUGIN.
        assertSame(activity, UnityPlayer.currentActivity);
        assertEquals("onInitPluginFinished:YYB_PLUGIN", lastMessage());
        // The ID is planted after launch and still comes back, so getAndroidID reads it when
        // called instead of keeping a value from startup.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", system.getAndroidID());
        // ShuMeiPlugin is no IActivityLifecycle: only ChannelPlugin reports and ends the game
        controller.destroy();
        // startApp zeroed gameEndCount, so destroy reported exactly one end.
        assertEquals(1, YSDKApi.gameEndCount);
    }

    @Test
    public void otherProcessGetsItsOwnWebViewDirectory() {
        String process = activity.getPackageName() + ":push";
        // The expected suffix is the whole process name, package included, not just the part after
        // the colon.
        ShadowApplication.setProcessName(process);
        system.attachBaseContextApp(RuntimeEnvironment.getApplication());
        assertEquals(process, ReflectionHelpers.callStaticMethod(WebViewFactory.class, "getDataDirectorySuffix"));
    }

    @Test
    @Config(qualifiers = "fr-rCA")
    public void localeAndDeviceIds() {
        assertEquals("CA", system.getLocaleCountry());
        assertEquals("fr", system.getLocaleLang());
        // In this sandbox getIMEI answers an empty string, not null.
        assertEquals("", system.getIMEI());
    }

    @Test
    public void storageInMegabytes() {
        int blocksPerMb = (1 << 20) / ShadowStatFs.BLOCK_SIZE;
        // This plants 64, 10 and 5 MiB of blocks for total, free and available, provided
        // BLOCK_SIZE divides 1 MiB exactly; the answer 5, not 10, shows that available blocks are
        // read.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 64 * blocksPerMb, 10 * blocksPerMb, 5 * blocksPerMb);
        assertEquals(5, system.getStorageAvaiableSpace());
        assertEquals(64, system.getStorageTotalSpace());
    }

    @Test
    public void clipboardCopiesAndReads() {
        // With nothing copied yet in this test, the read gives an empty string rather than null.
        assertEquals("", system.getTextFromClipboard());
        system.copyText2Clipboard("invite 8K2Q");
        assertEquals("invite 8K2Q", system.getTextFromClipboard());
    }
}
