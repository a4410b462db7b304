/*
 * Pay requests from the game; the message reaches doPay unchanged.
 */
package com.dradarex.u3dcore.interfaces;

public interface IPay {
    default void doPay(String message) {
    }
}
