/*
 * The logout outcome that a login plugin reports to the game.
 */
package com.dradarex.u3dcore.listener;

public interface ILoginOutListener {
    void onLoginoutSuccess(String msg);
}
