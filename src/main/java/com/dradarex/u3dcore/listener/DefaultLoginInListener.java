/*
 * Turns each login outcome into a UnitySendMessage call to the game object named by
 * SDKManager.UNITY_RECEIVER.
 */
package com.dradarex.u3dcore.listener;

import com.dradarex.u3dcore.SDKManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hands login results to the game.
 */
public class DefaultLoginInListener implements ILoginInListener {
    @Override
    public void onLoginInSuccess(String openId, String token, String extend) {
        // Success is sent as JSON, for example {"openId":"a","token":"t","extend":"x"}; a null
        // field is left out, because org.json removes a key that is put with null.
        JSONObject message = new JSONObject();
        try {
            message.put("openId", openId);
            message.put("token", token);
            message.put("extend", extend);
        } catch (JSONException e) {
        }
        SDKManager.sendToGame("onLoginInSuccess", message.toString());
    }

    @Override
    public void onLoginInFailed(int code, String msg) {
        SDKManager.sendToGame("onLoginInFailed", SDKManager.codeMessage(code, msg));
    }

    @Override
    public void onLoginInCancel(String msg) {
        // Cancel passes msg as plain text, not as JSON.
        SDKManager.sendToGame("onLoginInCancel", msg);
    }
}
