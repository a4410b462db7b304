/*
 * Login outcomes that a login plugin reports; DefaultLoginInListener sends them to the game.
 */
package com.dradarex.u3dcore.listener;

public interface ILoginInListener {
    void onLoginInSuccess(String openId, String token, String extend);

    void onLoginInFailed(int code, String msg);

    void onLoginInCancel(String msg);
}
