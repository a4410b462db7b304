// Stand-in for YSDK (see README, "Stand-ins").
package com.tencent.ysdk.module.pay;

/**
 * Stand-in for YSDK (a sign-in, billing and anti-addiction service that no registry serves).
 */
public interface PayListener {
    void OnPayNotify(PayRet ret);
}
