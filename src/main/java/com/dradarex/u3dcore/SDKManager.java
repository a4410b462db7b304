/*
 * Plugins are loaded on the first lifecycle call, either attachBaseContext from the Application or
 * onCreate from the activity. Each call is then fanned out, in load order, to every plugin
 * implementing the matching interface, so one plugin can receive several kinds of call. The
 * manager keeps the latest context for the privacy flag in SharedPreferences and the live activity
 * for IGameLogic plugins. Answers travel back through the static sendToGame, which listeners and
 * plugins call directly.
 */
package com.dradarex.u3dcore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.dradarex.u3dcore.interfaces.IActivityLifecycle;
import com.dradarex.u3dcore.interfaces.IAppLifecycle;
import com.dradarex.u3dcore.interfaces.IGameLogic;
import com.dradarex.u3dcore.interfaces.ILogin;
import com.dradarex.u3dcore.interfaces.IPay;
import com.dradarex.u3dcore.interfaces.IPlugin;
import com.dradarex.u3dcore.utils.LogUtils;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The game SDK core. It loads the plugins named in R.array.u3dcore_plugins, hands the app's and
 * the game's calls to the plugins that implement the matching interface, and sends every answer to
 * the game through UnityPlayer.UnitySendMessage.
 */
public class SDKManager {
    static final String TAG = "U3DCORE";
    /**
     * The game object that receives every message.
     */
    public static final String UNITY_RECEIVER = "SDKManager";
    private static final String PREFS_NAME = "u3dcore";
    private static final String KEY_AGREE_PRIVACY = "agree_privacy";
    /**
     * Created eagerly with the class, so getInstance never returns null.
     */
    private static final SDKManager instance = new SDKManager();

    private final List<IPlugin> plugins = new ArrayList<>();
    /**
     * Holds the context from the latest loadPlugins call. It is null until then, so isAgreePrivacy
     * answers false, and agreePrivacy needs a lifecycle call to have run first.
     */
    private Context mContext;
    /**
     * Null before the first onCreate and after that activity's onDestroy; IGameLogic plugins
     * receive it as it is.
     */
    private Activity mActivity;

    private SDKManager() {
    }

    public static SDKManager getInstance() {
        return instance;
    }

    public static void sendToGame(String method, String message) {
        LogUtils.i(TAG, method + ": " + message);
        // method must name a method on the UNITY_RECEIVER game object; message arrives there as
        // its single string argument.
        UnityPlayer.UnitySendMessage(UNITY_RECEIVER, method, message);
    }

    /**
     * For example, (1001, "fail") gives {"code":1001,"msg":"fail"}. A null msg leaves the msg key
     * out, because org.json removes a key that is put with null.
     */
    public static String codeMessage(int code, String msg) {
        JSONObject message = new JSONObject();
        try {
            message.put("code", code);
            message.put("msg", msg);
        } catch (JSONException e) {
        }
        return message.toString();
    }

    /**
     * Loads the plugin list once; a name that has no static getInstance() is skipped.
     */
    private void loadPlugins(Context context) {
        // Set before the empty check, so every call replaces the context; onCreate therefore swaps
        // the base context for the application context.
        mContext = context;
        // If every name failed to load, the list stays empty and the next lifecycle call tries
        // again.
        if (!plugins.isEmpty()) {
            return;
        }
        for (String name : context.getResources().getStringArray(R.array.u3dcore_plugins)) {
            try {
                // getMethod finds only a public method, and invoke(null) calls it as static; a
                // missing class or method lands in the catch below.
                Object plugin = Class.forName(name).getMethod("getInstance").invoke(null);
                if (plugin instanceof IPlugin) {
                    plugins.add((IPlugin) plugin);
                    LogUtils.i(TAG, "plugin " + ((IPlugin) plugin).getPluginName() + " " + ((IPlugin) plugin).getPluginVersion());
                }
            } catch (ReflectiveOperationException e) {
                LogUtils.e(TAG, "could not load plugin " + name + ": " + e);
            }
        }
    }

    private <T> List<T> pluginsOf(Class<T> type) {
        List<T> result = new ArrayList<>();
        for (IPlugin plugin : plugins) {
            if (type.isInstance(plugin)) {
                result.add(type.cast(plugin));
            }
        }
        return result;
    }

    // region app and activity lifecycle
    public void attachBaseContext(Context base) {
        loadPlugins(base);
        for (IAppLifecycle plugin : pluginsOf(IAppLifecycle.class)) {
            plugin.attachBaseContextApp(base);
        }
    }

    public void onCreate(Activity activity) {
        // Loading here as well covers an app whose Application never called attachBaseContext.
        loadPlugins(activity.getApplicationContext());
        mActivity = activity;
        for (IActivityLifecycle plugin : pluginsOf(IActivityLifecycle.class)) {
            plugin.onCreate(activity);
        }
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (IActivityLifecycle plugin : pluginsOf(IActivityLifecycle.class)) {
            plugin.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    public void onDestroy(Activity activity) {
        for (IActivityLifecycle plugin : pluginsOf(IActivityLifecycle.class)) {
            plugin.onDestroy(activity);
        }
        // Cleared only when it is the same activity, so a newer activity created before the old
        // one is destroyed stays current.
        if (mActivity == activity) {
            mActivity = null;
        }
    }
    // endregion

    // region calls from the game
    public boolean isAgreePrivacy() {
        return mContext != null && mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(KEY_AGREE_PRIVACY, false);
    }

    public void agreePrivacy(boolean isAgree) {
        // apply updates the in-memory value at once and writes to disk in the background, so
        // isAgreePrivacy sees the new value immediately.
        mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_AGREE_PRIVACY, isAgree).apply();
        for (IGameLogic plugin : pluginsOf(IGameLogic.class)) {
            plugin.onAgreePrivacy(mActivity, isAgree);
        }
    }

    public void login(String message) {
        // Every login plugin gets the same message; with none loaded, the call does nothing.
        for (ILogin plugin : pluginsOf(ILogin.class)) {
            plugin.doLoginIn(message);
        }
    }

    public void logout(String message) {
        for (ILogin plugin : pluginsOf(ILogin.class)) {
            plugin.doLoginOut(message);
        }
    }

    public void pay(String message) {
        for (IPay plugin : pluginsOf(IPay.class)) {
            plugin.doPay(message);
        }
    }

    public void createRole(String userData) {
        for (IGameLogic plugin : pluginsOf(IGameLogic.class)) {
            plugin.onCreateRole(mActivity, userData);
        }
    }

    public void changeName(String userData) {
        for (IGameLogic plugin : pluginsOf(IGameLogic.class)) {
            plugin.onChangeName(mActivity, userData);
        }
    }

    public void levelUp(String userData) {
        for (IGameLogic plugin : pluginsOf(IGameLogic.class)) {
            plugin.onPlayerLevelUp(mActivity, userData);
        }
    }

    public void enterGame(String userData) {
        for (IGameLogic plugin : pluginsOf(IGameLogic.class)) {
            plugin.onEnterGame(mActivity, userData);
        }
    }
    // endregion

    // region answers to the game
    public void onInitPluginFinished(String pluginName) {
        sendToGame("onInitPluginFinished", pluginName);
    }

    public void onAgreePrivacyCallback(String msg) {
        sendToGame("onAgreePrivacyCallback", msg);
    }

    public void onExitFinished(int code) {
        // The code reaches the game as decimal text, so 0 becomes "0".
        sendToGame("onExitFinished", String.valueOf(code));
    }

    public void onAntiAddictNotify(String message) {
        sendToGame("onAntiAddictNotify", message);
    }
    // endregion
}
