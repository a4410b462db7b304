/*
 * Before each test, startApp blanks the statics kept by the plugin singletons and the stubbed
 * SDKs, and only then launches U3DActivity. The order matters because the launch runs the plugins,
 * which write into those statics. Subclasses then drive activity and controller, and read what the
 * game received through lastMessage.
 */
package com.dradarex.u3dcore;

import static org.junit.Assert.assertEquals;

import com.dradarex.plugin_channel_yyb.ChannelPlugin;
import com.dradarex.plugin_shumei.ShuMeiPlugin;
import com.ishumei.smantifraud.SmAntiFraud;
import com.tencent.ysdk.api.YSDKApi;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

/**
 * Starts the app as Android does, after clearing what the plugin singletons and the stand-ins
 * kept from an earlier test in the same sandbox.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
    protected ActivityController<U3DActivity> controller;
    protected U3DActivity activity;
    /**
     * Set when JUnit creates the test object, before startApp runs; startApp resets nothing on it.
     */
    protected SDKManager sdk = SDKManager.getInstance();

    @Before
    public void startApp() throws Exception {
        setField(ChannelPlugin.getInstance(), "inited", false);
        setField(ShuMeiPlugin.getInstance(), "inited", false);
        setField(ShuMeiPlugin.getInstance(), "SMID", "");
        ChannelPlugin.mAntiAddictExecuteState = false;
        // Blanks each public field of the YSDKApi stub according to its type; a public field of
        // any other primitive type would make set(null, null) throw.
        for (Field f : YSDKApi.class.getFields()) {
            if (f.getType() == boolean.class) f.set(null, false);
            else if (f.getType() == int.class) f.set(null, 0);
            else if (java.util.List.class.isAssignableFrom(f.getType())) ((java.util.List<?>) f.get(null)).clear();
            else f.set(null, null);
        }
        SmAntiFraud.option = null;
        SmAntiFraud.createCount = 0;
        UnityPlayer.messages.clear();
        // setup() runs create, start, postCreate, resume and visible, so every test begins on a
        // resumed activity.
        controller = Robolectric.buildActivity(U3DActivity.class).setup();
        activity = controller.get();
    }

    private static void setField(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /** The last message the game received, as "method:message". */
    protected static String lastMessage() {
        // Fails on an empty list, or when the last receiver is not UNITY_RECEIVER; for example,
        // {receiver, "onInitPluginFinished", "YYB_PLUGIN"} gives
        // "onInitPluginFinished:YYB_PLUGIN".
        String[] m = UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
        assertEquals(SDKManager.UNITY_RECEIVER, m[0]);
        return m[1] + ":" + m[2];
    }
}
