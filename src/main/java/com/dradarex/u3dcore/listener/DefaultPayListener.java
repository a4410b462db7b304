/*
 * Forwards each pay outcome to the game method of the same name. Only failure is wrapped as
 * code-and-msg JSON; success and cancel pass msg unchanged.
 */
package com.dradarex.u3dcore.listener;

import com.dradarex.u3dcore.SDKManager;

/**
 * Hands pay results to the game.
 */
public class DefaultPayListener implements IPayListener {
    @Override
    public void onPaySuccess(String msg) {
        SDKManager.sendToGame("onPaySuccess", msg);
    }

    @Override
    public void onPayFailed(int code, String msg) {
        SDKManager.sendToGame("onPayFailed", SDKManager.codeMessage(code, msg));
    }

    @Override
    public void onPayCancel(String msg) {
        SDKManager.sendToGame("onPayCancel", msg);
    }
}
