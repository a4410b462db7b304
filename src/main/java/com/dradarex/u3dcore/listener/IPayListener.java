/*
 * Pay outcomes that a pay plugin reports; DefaultPayListener sends them on.
 */
package com.dradarex.u3dcore.listener;

public interface IPayListener {
    void onPaySuccess(String msg);

    void onPayFailed(int code, String msg);

    void onPayCancel(String msg);
}
