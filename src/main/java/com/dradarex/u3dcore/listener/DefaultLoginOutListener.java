/*
 * Forwards logout success to the game's onLoginoutSuccess, with the message as plain text.
 */
package com.dradarex.u3dcore.listener;

import com.dradarex.u3dcore.SDKManager;

/**
 * Hands logout results to the game.
 */
public class DefaultLoginOutListener implements ILoginOutListener {
    @Override
    public void onLoginoutSuccess(String msg) {
        SDKManager.sendToGame("onLoginoutSuccess", msg);
    }
}
