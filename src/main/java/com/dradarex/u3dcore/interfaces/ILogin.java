/*
 * Login and logout requests from the game, passed on with the message unchanged.
 */
package com.dradarex.u3dcore.interfaces;

public interface ILogin {
    default void doLoginIn(String message) {
    }

    default void doLoginOut(String message) {
    }
}
